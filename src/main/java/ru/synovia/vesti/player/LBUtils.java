/*
 * Static, stateless helpers for the player that read from the Context passed in: a network check,
 * display size, orientation and aspect ratio, a tablet test and dp-to-pixel conversion. They also
 * post and cancel an ongoing player notification under one fixed id, and format second counts as
 * clock strings such as 1:02:05 or 04:05.
 */
package ru.synovia.vesti.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import ru.synovia.vesti.R;

import trikita.log.Log;

/**
 * Вспомогательные методы плеера.
 *
 * <h2>Список методов</h2>
 * <p>isInternetOn()</p>
 * <p>getOrientation()</p>
 * <p>getRatioScreen()</p>
 * <p>getWidthScreen()</p>
 * <p>getHeightScreen()</p>
 * <p>sendNotification()</p>
 * <p>cancelNotification()</p>
 * <p>parseDuration()</p>
 * <p>parseProgress()</p>
 * <p>dptopx()</p>
 * <p>isTablet()</p>
 */
@SuppressWarnings("WeakerAccess")
public class LBUtils {

  /**
   * Проверка наличия интернет-соединения.
   */
  @SuppressWarnings("deprecation")
  public static boolean isInternetOn(Context context) {
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
    // A null NetworkInfo means there is no active network, so the result is false; a network that
    // is still connecting counts as online.
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }


  /**
   * Текущая ориентация экрана устройства.
   */
  public static int getOrientation(Context context) {
    // Display.getOrientation returns the display rotation (a Surface.ROTATION_* value), not the
    // Configuration orientation constants.
    return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
  }

  /**
   * @return float Соотношение при котором возвращаем больший показатель ширины/высоты экрана разделенный на меньший.
   */
  public static float getRatioScreen(Context mContext) {
    Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    float width, height;
    // The larger side always goes on top, so the ratio is at least 1 in either orientation; for
    // example, 1080x1920 gives 1920 / 1080, about 1.78.
    if (size.x > size.y) {
      width = size.x;
      height = size.y;
    } else {
      width = size.y;
      height = size.x;
    }

    return width / height;
  }

  public static float getWidthScreen(Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    // getSize returns pixels for the area apps can use, which excludes system decorations such as
    // the navigation bar.
    return size.x;
  }

  public static float getHeightScreen(Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    return size.y;
  }

  /**
   * Отправка уведомления плеера.
   *
   * @param context Контекст.
   * @param message Текст уведомления.
   */
  public static void sendNotification(Context context, String message) {
    Intent intent = new Intent(context, VideoPlayerActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round);

    Notification notification = new Notification.Builder(context)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setSmallIcon(R.drawable.exo_notification_small_icon)
            .setLargeIcon(icon)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .getNotification();

    // Together with setOngoing, FLAG_NO_CLEAR keeps the user from clearing the notification, so
    // only cancelNotification removes it, through the same id.
    notification.flags |= Notification.FLAG_NO_CLEAR;

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(6611153, notification);

  }

  /**
   * Закрыть уведомление плеера.
   *
   * @param context Контекст.
   */
  public static void cancelNotification(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(6611153);
  }

  /**
   * Форматирование времени.
   *
   * @param seconds Время в секундах.
   * @return Возвращает время в виде строки.
   */
  public static String parseDuration(long seconds) {
    // Example: 3725 gives hours 1 and minutes 62, then seconds 5 and minutes 2, so the result is
    // "1:02:05". 245 has no hour part and gives "04:05".
    long hours = seconds / 60 / 60;
    long minutes = seconds / 60;
    seconds = seconds - minutes * 60;
    minutes = minutes - hours * 60;

    return ((hours > 0 ? hours + ":" : "")
            + (minutes > 9 ? minutes : "0" + minutes)) + ":"
            + (seconds > 9 ? seconds : "0" + seconds);
  }

  /**
   * Same arithmetic and format as the long overload, in int.
   */
  public static String parseDuration(int seconds) {
    int hours = seconds / 60 / 60;
    int minutes = seconds / 60;
    seconds = seconds - minutes * 60;
    minutes = minutes - hours * 60;

    return ((hours > 0 ? hours + ":" : "")
            + (minutes > 9 ? minutes : "0" + minutes)) + ":"
            + (seconds > 9 ? seconds : "0" + seconds);
  }

  /**
   * Whether the hour field appears depends on the total duration, not on the position. For 125 s,
   * a duration of 4000 gives "0:02:05", and a duration of 3000 gives "02:05". Unboxing a null
   * argument throws NullPointerException.
   */
  public static String parseProgress(Long seconds, Long durationSeconds) {
    long hours = seconds / 60 / 60;
    long minutes = seconds / 60;
    seconds = seconds - minutes * 60;
    minutes = minutes - hours * 60;

    return ((durationSeconds > 60 * 60 ? hours > 0 ? hours + ":" : "0:" + "" : "")
            + (minutes > 9 ? minutes : "0" + minutes)) + ":"
            + (seconds > 9 ? seconds : "0" + seconds);
  }

  /**
   * Same rule as the Long overload, in int.
   */
  public static String parseProgress(int seconds, int durationSeconds) {
    int hours = seconds / 60 / 60;
    int minutes = seconds / 60;
    seconds = seconds - minutes * 60;
    minutes = minutes - hours * 60;

    return ((durationSeconds > 60 * 60 ? hours > 0 ? hours + ":" : "0:" + "" : "")
            + (minutes > 9 ? minutes : "0" + minutes)) + ":"
            + (seconds > 9 ? seconds : "0" + seconds);
  }

  /**
   * @param context Контекст.
   * @param dp      Значение в dp.
   * @return Значение в пикселях, рассчитанное по <code>xdpi</code>.
   */
  public static int dptopx(Context context, int dp) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    // Uses the physical horizontal density xdpi, not the density bucket, and DENSITY_DEFAULT is
    // 160, so with an xdpi of 320, 10 dp becomes 20 px.
    return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  /**
   * @return <code>true</code> – если меньшая сторона экрана не менее 600dp (Планшет).
   */
  public static boolean isTablet(Context context) {
    int orientation = context.getResources().getConfiguration().orientation;
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    int width;
    int height;
    // From API 17 the real size is used, which includes system bars; from API 13 getSize is used,
    // and older levels use the deprecated getWidth and getHeight.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Point dimensions = new Point();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        display.getRealSize(dimensions);
        width = dimensions.x;
        height = dimensions.y;
      } else {
        display.getSize(dimensions);
        width = dimensions.x;
        height = dimensions.y;
      }
    } else {
      width = display.getWidth();
      height = display.getHeight();
    }

    // In landscape these calls swap the two sides, but only their minimum is used below, so the
    // swap does not change the result.
    int screenWidth = getWidth(width, height, orientation);
    int screenHeight = getHeight(width, height, orientation);

    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    float widthInDp = screenWidth / metrics.density;
    float heightInDp = screenHeight / metrics.density;

    Log.d("isPhone", widthInDp, heightInDp);
    // Example: a 1200x1920 px screen at density 2.0 is 600x960 dp, and its smaller side of 600
    // counts as a tablet.
    return Math.min(widthInDp, heightInDp) >= 600;
  }

  private static int getHeight(int width, int height, int orientation) {
    // Portrait keeps the height; any other orientation returns the width in its place.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      return height;
    } else {
      return width;
    }
  }

  private static int getWidth(int width, int height, int orientation) {
    if (orientation != Configuration.ORIENTATION_PORTRAIT) {
      return height;
    } else {
      return width;
    }
  }
}
