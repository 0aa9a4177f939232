/*
 * Plays an HLS stream as audio in a foreground service that is driven by start intents whose
 * extras carry the stream address, title, live flag and start position. Each play command releases
 * and replaces the player, seeks to the given position, requests audio focus, posts an ongoing
 * notification and registers a receiver that pauses playback when audio becomes noisy. Once the
 * player reaches READY, a handler loop writes the position to shared preferences every second.
 * Reaching the end of the stream, or the notification's Stop action, resets that saved position to
 * 0 and tears the service down. Tapping the notification reopens VideoPlayerActivity with the same
 * extras.
 */
package ru.synovia.vesti.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;

import ru.synovia.vesti.R;
import ru.synovia.vesti.core.Utils;

import trikita.log.Log;

public class BackgroundAudioService extends Service implements AudioManager.OnAudioFocusChangeListener{

  /**
   * The channel created in createChannel and the builder in showPlayingNotification both use this
   * id, so on API 26+ the notification lands in that channel.
   */
  private String CHANNEL_ID = "vesti";
  /**
   * startForeground and both cancel calls use this id, so the cancels remove the notification that
   * was posted.
   */
  private int NOTIFICATION_ID = 45288;

  /**
   * This is null until the first play command. preparePlay replaces it on each play command, and
   * only onDestroy releases the last one.
   */
  public SimpleExoPlayer player;

  private String urlVideo;
  private String urlShare;
  private String titleVideo;
  private String url;
  /**
   * Playback never reads this value; it is only handed back to VideoPlayerActivity through
   * createContentIntent.
   */
  private int requestPeriod;
  /**
   * Start position in milliseconds, the unit ExoPlayer's seekTo expects.
   */
  private long positionPlayer;
  private boolean isLive;
  /**
   * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, and
   * both closeNotification and onDestroy try to unregister, so this flag lets only the first of
   * them do it.
   */
  private boolean isNoisyReceiverRegistered;

  public BackgroundAudioService() {
    super();
  }

  private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
    //Handles headphones coming unplugged. cannot be done through a manifest receiver
    @Override
    public void onReceive(Context context, Intent intent) {
      // This only pauses playback; the prepared media stays loaded, so setting playWhenReady back
      // to true resumes from the same point.
      if (player != null && player.getPlayWhenReady()) {
        player.setPlayWhenReady(false);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("onCreate");

    // Sets the shared manager as the JVM-wide CookieHandler, so HttpURLConnection-based loading in
    // this process stores and sends cookies through it. The identity check skips the call when it
    // is already installed.
    if (CookieHandler.getDefault() != APlayerActivity.DEFAULT_COOKIE_MANAGER) {
      CookieHandler.setDefault(APlayerActivity.DEFAULT_COOKIE_MANAGER);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    Log.d("onStartCommand");

    // A restart after the system killed the service brings no intent, so nothing to play.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    //An audio file is passed to the service through putExtra();
    if (intent.getAction() != null && intent.getAction().equals("action_delete")) {
      // Resets the saved position so the next opening starts from the beginning. commit writes
      // synchronously before the service is torn down.
      Utils.getSharedPreferencesEditor(getApplicationContext()).putLong("playerPosition", 0).commit();

      closeNotification();
      return START_STICKY;
    }

    urlVideo = intent.getStringExtra("urlVideo");
    if (intent.hasExtra("urlShare"))
      urlShare = intent.getStringExtra("urlShare");
    else
      urlShare = "";

    if (intent.hasExtra("titleVideo"))
      titleVideo = intent.getStringExtra("titleVideo");
    else
      titleVideo = "";

    // Chooses the notification title: the fixed live title when true, titleVideo otherwise.
    isLive = intent.getBooleanExtra("isLive", false);
    // The live refresh's address and period, handed back to the player as it received them.
    url = intent.getStringExtra("url");
    // When the extra is absent this defaults to -900 (-60 * 15), and the value is passed on
    // unchanged.
    requestPeriod = intent.getIntExtra("request_period", -60 * 15);
    // A missing extra gives 0, so playback starts at the beginning of the stream.
    positionPlayer = intent.getLongExtra("positionPlayer", 0L);

    Log.d("urlVideo", urlVideo);
    Log.d("positionPlayer", positionPlayer);
    preparePlay();
    initNoisyReceiver();
    return START_STICKY;
  }

  /**
   * Builds a fresh player each time, after releasing the one it replaces, starts it at positionPlayer, then requests audio focus and
   * moves the service to the foreground.
   */
  private void preparePlay() {

    Log.d("play", urlVideo);
    // 1. Create a default TrackSelector
    BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    TrackSelection.Factory videoTrackSelectionFactory =
        new AdaptiveTrackSelection.Factory(bandwidthMeter);
    TrackSelector trackSelector =
        new DefaultTrackSelector(videoTrackSelectionFactory);

    // 2. Create a default LoadControl
    LoadControl loadControl = new DefaultLoadControl();

    // 3. Create the player
    if (player != null) player.release();
    // The previous player was released just above, so only one player holds decoders and network
    // loaders at a time.
    player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);
    player.addListener(new Player.DefaultEventListener() {
      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        super.onPlayerStateChanged(playWhenReady, playbackState);

        Log.d("onPlayerStateChanged", playbackState);

        String stateString;
        // Only READY and ENDED change behaviour; the other states are only logged.
        switch (playbackState) {
          case ExoPlayer.STATE_IDLE:
            stateString = "ExoPlayer.STATE_IDLE      -" + player.isLoading();
            break;
          case ExoPlayer.STATE_BUFFERING:
            stateString = "ExoPlayer.STATE_BUFFERING -" + player.isLoading();
            break;
          case ExoPlayer.STATE_READY:
            stateString = "ExoPlayer.STATE_READY     -" + player.isLoading();
            // mStatusChecker runs at once and then reposts itself every second, so the saved
            // position follows playback.
            startRepeatingTask();
            break;
          case ExoPlayer.STATE_ENDED:
            stateString = "ExoPlayer.STATE_ENDED     -" + player.isLoading();
            // A stream that plays to its end is saved as position 0, then the service closes and
            // so stops the position loop.
            Utils.getSharedPreferencesEditor(getApplicationContext()).putLong("playerPosition", 0).commit();
            closeNotification();
            break;
          default:
            stateString = "UNKNOWN_STATE             -";
            break;
        }

        Log.d("changed state to " + stateString);

      }

      @Override
      public void onPlayerError(ExoPlaybackException error) {
        super.onPlayerError(error);

      }

    });

    // Set before prepare so playback begins as soon as buffering reaches READY, without a second
    // call.
    player.setPlayWhenReady(true);

    Log.d("play");
    String userAgent = Util.getUserAgent(this, "PlaybackFragment");
    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
        userAgent);
    // The address must point to an HLS playlist, because only the HLS factory is used.
    MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(urlVideo));

    player.prepare(mediaSource);
    // The seek comes after prepare; for example, a saved 90000 starts playback at 1:30.
    player.seekTo(positionPlayer);

    successfullyRetrievedAudioFocus();
    // Runs on every play command; the notification is reposted under the same id, so it replaces
    // the previous one.
    showPlayingNotification();
  }

  /**
   * Handler() binds to the Looper of the thread that constructs the service, which is the main
   * thread, so mStatusChecker runs there.
   */
  private Handler handlerSeekBar = new Handler();

  private void startRepeatingTask() {
    Log.d("pexo videoview startRepeatingTask");
    // A loop from an earlier READY is stopped first, so only one runs.
    stopRepeatingTask();
    // The old handler's callbacks were removed first, so the replacement starts with an empty
    // queue.
    handlerSeekBar = new Handler();
    mStatusChecker.run();
  }

  private void stopRepeatingTask() {
    if (handlerSeekBar != null)
      handlerSeekBar.removeCallbacks(mStatusChecker);
  }

  // Saves the current playback position
  private Runnable mStatusChecker = new Runnable() {
    @Override
    public void run() {
      // Stores the position in milliseconds under the same key that action_delete and STATE_ENDED
      // reset to 0.
      Utils
          .getSharedPreferencesEditor(getApplicationContext())
          .putLong("playerPosition", player.getCurrentPosition()).commit();
      // The task reposts itself, so it keeps running until stopRepeatingTask removes it.
      handlerSeekBar.postDelayed(mStatusChecker, DateUtils.SECOND_IN_MILLIS);
    }
  };

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Asks for indefinite focus on the music stream and registers this service as the listener, so
   * later focus changes arrive in onAudioFocusChange.
   */
  private boolean successfullyRetrievedAudioFocus() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    int result = audioManager.requestAudioFocus(this,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }


  @Override
  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        // resume playback
        if (player != null) {
          if (!player.getPlayWhenReady()) {
            Log.d("AUDIOFOCUS_GAIN mMediaPlayer.start()");
            player.setPlayWhenReady(true);
          }
          // Full volume is restored here, which undoes the 0.3 duck set by
          // LOSS_TRANSIENT_CAN_DUCK.
          player.setVolume(1.0f);
        }
        break;

      case AudioManager.AUDIOFOCUS_LOSS:
        // Lost focus for an unbounded amount of time: stop playback
        if (player.getPlayWhenReady()) player.stop();
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // Lost focus for a short time, but we have to stop
        // playback. We don't release the media player because playback
        // is likely to resume
        player.setPlayWhenReady(false);
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        // Lost focus for a short time, but it's ok to keep playing
        // at an attenuated level
        if (player != null) player.setVolume(0.3f);
        break;
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private void createChannel() {
    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    String name = "Вести";
    // With low importance the notification is shown without sound.
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
    mChannel.setDescription("Радио");
    mChannel.setShowBadge(false);
    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

    notificationManager.createNotificationChannel(mChannel);
  }

  private void showPlayingNotification() {

    // Notification channels exist only from API 26, and createChannel is annotated to require that
    // level.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel();
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
    builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
        .setSmallIcon(R.drawable.lb_ic_notification_radio)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOnlyAlertOnce(true)
        .setContentIntent(createContentIntent());

    if (isLive) {
      builder.setContentTitle("Россия 24. Прямой эфир");
    } else {
      builder.setContentTitle(titleVideo);
    }

    // The "Stop" action calls the service with "action_delete"
    Intent dismissIntent = new Intent(this, BackgroundAudioService.class);
    dismissIntent.setAction("action_delete");
    // A PendingIntent.getService whose delivery runs onStartCommand with action "action_delete",
    // which takes the reset-and-close path.
    PendingIntent piDismiss = PendingIntent.getService(this, 0, dismissIntent, 0);

    builder.setOngoing(true)
        .addAction(new NotificationCompat.Action(R.drawable.lb_ic_notification_close,
            "Стоп", piDismiss));

    final Notification notification = builder.build();
    // Makes this a foreground service, so the system keeps it running while no activity is
    // visible, and shows the notification.
    startForeground(NOTIFICATION_ID, notification);
  }

  private PendingIntent createContentIntent() {
    // These extras use the activity's own key names, which differ from the keys this service
    // reads, and openPosition is always true.
    Intent openUI = new Intent(this.getApplicationContext(), VideoPlayerActivity.class);
    // With SINGLE_TOP and CLEAR_TOP, an existing VideoPlayerActivity is brought to the top and
    // reused instead of being stacked again.
    openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Bundle bundle = new Bundle();
    bundle.putString("url_video", urlVideo);
    bundle.putString("url_share", urlShare);
    bundle.putString("title", titleVideo);
    bundle.putBoolean("isLive", isLive);
    bundle.putString("url", url);
    bundle.putInt("request_period", requestPeriod);
    bundle.putBoolean("openPosition", true);
    openUI.putExtras(bundle);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the tap
    // carries the current stream's values.
    return PendingIntent.getActivity(this.getApplicationContext(), 0,
        openUI, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void initNoisyReceiver() {
    //Handles headphones coming unplugged. cannot be done through a manifest receiver
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // The noisy broadcast is registered at runtime and stays registered until closeNotification or
    // onDestroy unregisters it.
    registerReceiver(mNoisyReceiver, filter);
    isNoisyReceiverRegistered = true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d("onDestroy");

    // The position loop stops first, because mStatusChecker reads player and player is released
    // just below.
    stopRepeatingTask();

    if (player != null) {
      player.stop();
      player.release();
    }

    AudioManager audioManager;

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.abandonAudioFocus(this);

    if (isNoisyReceiverRegistered) {
      unregisterReceiver(mNoisyReceiver);
      isNoisyReceiverRegistered = false;
    }

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    notificationManager.cancel(NOTIFICATION_ID);
  }

  /**
   * Releases playback, focus, the receiver and the notification, and stops the service: a
   * foreground service's notification stays until the service stops.
   */
  private void closeNotification() {
    // stopSelf only asks for the stop; onDestroy runs later and repeats this cleanup, and the
    // registration flag keeps the receiver from being unregistered twice.
    stopSelf();
    stopRepeatingTask();

    if (player != null) {
      // The player is stopped here but not released; the release happens in onDestroy.
      player.stop();
    }

    AudioManager audioManager;

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.abandonAudioFocus(this);

    if (isNoisyReceiverRegistered) {
      unregisterReceiver(mNoisyReceiver);
      isNoisyReceiverRegistered = false;
    }

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    notificationManager.cancel(NOTIFICATION_ID);
  }


}
