/*
 * Fades views in and out with 150 ms alpha animations and schedules delayed fade-outs. The
 * Handlers that hold pending hides are kept in the view's tags under R.integer.handlerIn and
 * R.integer.handlerOut, so a later fade-in can find and cancel them. Every animation start, and
 * the end of each fade-out, reapplies the sticky immersive system UI flags.
 */
package ru.synovia.vesti.player;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;

import ru.synovia.vesti.R;

import trikita.log.Log;

/**
 * Плавное появление и пропадание view.
 */
public class LBAnimation {
  private View view;
  /**
   * Length of each fade in milliseconds.
   */
  private static final int durationAnim = 150;

  // Полноэкранный режим с липким погружением
  static final int immersiveFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  public static boolean checkVisibleView(@NonNull View view) {
    return view.getVisibility() == View.VISIBLE;
  }

  /**
   * Плавное появление view.
   */
  public static void animFadeIn(@NonNull View view) {
    Log.d("animFadeIn");

    // This tag is null until a delayed fade-out has been scheduled on the view.
    Handler handlerOut = (Handler) view.getTag(R.integer.handlerOut);

    if (handlerOut != null) {
      // Отмена отложенного скрытия
      handlerOut.removeCallbacksAndMessages(null);
    }

    Handler handlerIn = (Handler) view.getTag(R.integer.handlerIn);
    if (handlerIn != null) {
      // Отмена отложенного скрытия
      handlerIn.removeCallbacksAndMessages(null);
    }

    // An already visible view is not re-animated, but the pending hides above are still cancelled.
    // A view still fading out is VISIBLE too; starting the fade-in replaces that fade, whose end
    // would hide the view.
    if (view.getVisibility() == View.VISIBLE && view.getAnimation() == null) return;

    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(durationAnim);
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        // The view becomes VISIBLE when the fade starts, and onAnimationEnd leaves it visible.
        view.setVisibility(View.VISIBLE);
        view.setSystemUiVisibility(immersiveFlags);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }
    });
    view.startAnimation(animation);
  }

  /**
   * Show view and fade it out after 5 seconds.
   */
  public static void animFadeInAndOutWithDelay(@NonNull View view) {
    Log.d("animFadeInAndOutWithDelay");
    // The fade-in first cancels every pending hide, then a new hide is queued 5000 ms later.
    // Repeated calls therefore move the hide to 5 s after the latest call.
    animFadeIn(view);
    Handler handler = (Handler) view.getTag(R.integer.handlerIn);
    if (handler == null) {
      handler = new Handler();
    }

    handler.postDelayed(new FadeOutRunnable(view), 5000);
    // The handler is stored so the next animFadeIn can cancel this hide.
    view.setTag(R.integer.handlerIn, handler);
  }

  /**
   * Плавное пропадание view.
   */
  public static void animFadeOut(@NonNull View view) {
    Log.d("animFadeOut");
    // Only GONE views are skipped; an INVISIBLE view still runs the fade and ends GONE.
    if (view.getVisibility() == View.GONE) return;

    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
    animation.setDuration(durationAnim);
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
        view.setSystemUiVisibility(immersiveFlags);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // GONE frees the view's layout space, and it is the state the early return above tests
        // for.
        view.setVisibility(View.GONE);
        view.setSystemUiVisibility(immersiveFlags);
      }
    });
    view.startAnimation(animation);
  }

  /**
   * Пропадание view через 1,5 секунды.
   */
  public static void animFadeOutWithDelayShort(@NonNull View view) {
    Log.d("animFadeOutWithDelayShort");
    animFadeOutWithDelayCustom(view, 1500);
  }

  /**
   * Пропадание view через 3 секунды.
   */
  public static void animFadeOutWithDelayLong(@NonNull View view) {
    Log.d("animFadeOutWithDelayLong");
    animFadeOutWithDelayCustom(view, 3000);
  }

  /**
   * Пропадание view через заданную задержку в миллисекундах.
   */
  public static void animFadeOutWithDelayCustom(@NonNull View view, int delay) {
    Log.d("animFadeOutWithDelayCustom");
    Handler handler = (Handler) view.getTag(R.integer.handlerOut);

    if (handler == null) {
      handler = new Handler();
    }

    // Earlier posts on this handler are not cancelled, so repeated calls queue several fade-outs,
    // and each of them runs animFadeOut.
    handler.postDelayed(new FadeOutRunnable(view), delay);
    view.setTag(R.integer.handlerOut, handler);
  }

  /**
   * The runnable is static, so it keeps only the view and no outer instance.
   */
  static class FadeOutRunnable implements Runnable {

    private final View view;

    FadeOutRunnable(@NonNull View view) {
      this.view = view;
    }

    @Override
    public void run() {
      LBAnimation.animFadeOut(view);
    }
  }
}
