/*
 * Plays an HLS video or live stream full screen with its own overlay controls, a seek bar and
 * swipe-to-seek. onCreate reads the intent and either plays a stream URL at once or fetches the
 * URL for a numeric id through the API; both paths end in preparePlay, which builds a fresh player
 * and track selector. A one-second handler loop copies player time into the seek bar and the
 * mDuration/mCurrentPosition fields, which the swipe gesture reads. onStop saves the position and
 * releases the player, and onResume rebuilds it. For streams with an expiry, a timer refetches the
 * URL and rebuilds the player before it runs out.
 */
package ru.synovia.vesti.player

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.net.CookieHandler
import java.util.Date

import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.model.LiveModel

import trikita.log.Log.d

class VideoPlayerActivity : AppCompatActivity() {

    /**
     * Latest playback position in milliseconds, written only by updateProgress; the swipe gesture
     * uses it as its starting point.
     */
    private var mCurrentPosition = 0L

    /**
     * Latest player duration in milliseconds from updateProgress; the gesture code treats -1 as
     * "no seekable duration".
     */
    private var mDuration = 0L
    var isLive = false
    /**
     * Replaced on every preparePlay call, so any reference kept elsewhere can point at an already
     * released player.
     */
    lateinit var player: SimpleExoPlayer
    lateinit var mTrackSelector: DefaultTrackSelector
    private lateinit var lp: WindowManager.LayoutParams
    private lateinit var windowParam: Window
    private lateinit var audio: AudioManager
    private lateinit var controlDispatcher: DefaultControlDispatcher
    /**
     * Numeric video id from the "url_video" extra; stays 0 for live and openPosition launches, and
     * is sent as the id in every analytics event.
     */
    private var vid = 0
    /**
     * Target position in milliseconds computed by the last horizontal swipe; it is only applied to
     * the player when the swipe ends.
     */
    private var newPosition = 0L
    private lateinit var webview: WebView
    /**
     * Set by releasePlayer in onStop so that onResume knows it must build a new player instead of
     * only restarting the progress loop.
     */
    private var removePlayer = false
    /**
     * Position in milliseconds that preparePlay seeks to; saved on release, or loaded from
     * preferences on an openPosition start.
     */
    private var playerPosition = 0L
    /**
     * When true, the first preparePlay takes its start position from the "playerPosition"
     * preference and then clears this flag.
     */
    private var openPosition = false


    @SuppressLint("InlinedApi", "SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeping the screen on and hiding the status bar are set up before the layout is
        // inflated.
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The background audio service is stopped before this activity plays, so the two never
        // play at the same time.
        stopService(Intent(this, BackgroundAudioService::class.java))

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.lb_player)

        // mVisible starts true so that the first hide() scheduled by onPostCreate treats the
        // controls as shown.
        mVisible = true

        audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        lp = window.attributes
        windowParam = window
        // Installs the gesture handler on the root layout: tap to toggle controls, horizontal
        // swipe to seek.
        setMainLayoutTouchListener()

        // The process-wide cookie handler is shared with APlayerActivity; it is replaced only when
        // another handler is installed.
        if (CookieHandler.getDefault() !== APlayerActivity.DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(APlayerActivity.DEFAULT_COOKIE_MANAGER)
        }

        d("onCreateView")

        controlDispatcher = DefaultControlDispatcher()

        webview = findViewById(R.id.webView)

        urlShare = if (intent.hasExtra("url_share")) {
            intent.getStringExtra("url_share")
        } else {
            ""
        }

        titleVideo = if (intent.hasExtra("title")) {
            intent.getStringExtra("title")
        } else {
            ""
        }

        // For live, and from the radio notification, "url_video" holds the stream URL string.
        // Otherwise the same key holds an integer video id that is resolved through the API.
        isLive = intent.getBooleanExtra("isLive", false)
        // Set when the activity is reopened from the radio notification; as for live, "url_video"
        // is then a string.
        openPosition = intent.getBooleanExtra("openPosition", false)

        // The radio notification hands back the stream URL itself, for a video too.
        if (isLive || openPosition) {
            // Live streams get a fixed title in place of the passed title.
            findViewById<TextView>(R.id.title_video).text = if (isLive) "Россия 24. Прямой эфир" else titleVideo

            urlVideo = intent.getStringExtra("url_video")
            preparePlay()
        } else {
            vid = intent.getIntExtra("url_video", 0)
            findViewById<TextView>(R.id.title_video).text = titleVideo
            // Asynchronous: playback starts only when the API replies, so until then player and
            // mTrackSelector are uninitialized and the button handlers check for that.
            loadUrlVideo()
        }

        // The "init" event is sent before any player exists, so it carries the live flag but, for
        // live, a vid of 0.
        analitics("init", "")

        findViewById<LinearLayout>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.btn_share).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            shareIntent.putExtra(Intent.EXTRA_TEXT, titleVideo+ " " + urlShare)
            // Opening the chooser can bring back the system bars, so the immersive flags are set
            // again right after.
            startActivity(Intent.createChooser(shareIntent, "Поделиться"))

            findViewById<SimpleExoPlayerView>(R.id.player_view).systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LOW_PROFILE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }

        findViewById<ImageButton>(R.id.btn_more).setOnClickListener {
            // Until the video's address has loaded there is no player to set up or hand over.
            if (!::mTrackSelector.isInitialized) return@setOnClickListener
            val dialogSettingsFragment = SettingsBottomSheetDialogFragment()
            dialogSettingsFragment.show(supportFragmentManager, dialogSettingsFragment.tag)
            // The selector is handed over after show(); the sheet changes quality through this
            // selector object.
            dialogSettingsFragment.setTrackSelector(mTrackSelector)
            dialogSettingsFragment.setClickRadioListener(object : SettingsBottomSheetDialogFragment.ClickRadioListener {
                override fun onClick() {
                    // Switching to radio mode passes the URL, metadata, current position and
                    // stream refresh settings to the background service and then closes this
                    // activity; onStop will release the player.
                    val svc = Intent(this@VideoPlayerActivity, BackgroundAudioService::class.java)
                    d("setClickRadioListener", urlVideo)
                    svc.putExtra("urlVideo", urlVideo)
                    svc.putExtra("urlShare", urlShare)
                    svc.putExtra("titleVideo", titleVideo)
                    svc.putExtra("isLive", isLive)
                    svc.putExtra("positionPlayer", player.currentPosition)
                    svc.putExtra("url", intent.getStringExtra("url"))
                    // Same default of -900 seconds as preparePlay, which the refresh timer treats
                    // as "no refresh".
                    svc.putExtra("request_period", intent.getIntExtra("request_period", -60 * 15))
                    startService(svc)
                    finish()
                }
            })
        }

        findViewById<ImageButton>(R.id.btn_play_pause).setOnClickListener {
            if (!::player.isInitialized) return@setOnClickListener
            // Toggles the pending play state; the icon then shows the action the next tap
            // performs, pause while playing.
            player.playWhenReady = !player.playWhenReady
            if (player.playWhenReady) {
                analitics("play", "")
                findViewById<ImageButton>(R.id.btn_play_pause).setImageResource(R.drawable.lb_icon_pause)
            } else {
                analitics("pause", "")
                findViewById<ImageButton>(R.id.btn_play_pause).setImageResource(R.drawable.lb_icon_play)

            }
            // Each tap shows the controls again and restarts their auto-hide delay.
            LBAnimation.animFadeInAndOutWithDelay(findViewById(R.id.controller))
        }

        // The aspect ratio toggle is shown only in landscape; onConfigurationChanged keeps this in
        // step on rotation.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<ImageButton>(R.id.toogle_video_ratio).visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.toogle_video_ratio).visibility = View.VISIBLE
        }

        findViewById<ImageButton>(R.id.toogle_video_ratio).setOnClickListener {
            d("resizeMode", findViewById<SimpleExoPlayerView>(R.id.player_view).resizeMode)
            // Alternates between fitting the whole frame and zooming to fill the view, swapping
            // the icon to match.
            if (findViewById<SimpleExoPlayerView>(R.id.player_view).resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                findViewById<SimpleExoPlayerView>(R.id.player_view).resizeMode =
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                findViewById<ImageButton>(R.id.toogle_video_ratio).setImageResource(R.drawable.lb_bg_btn_aspect_ratio_collapse)
                analitics("fullscreen", "on")
            } else {
                findViewById<SimpleExoPlayerView>(R.id.player_view).resizeMode =
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                findViewById<ImageButton>(R.id.toogle_video_ratio)
                        .setImageResource(R.drawable.lb_bg_btn_aspect_ratio)
                analitics("fullscreen", "off")
            }
            LBAnimation.animFadeInAndOutWithDelay(findViewById(R.id.controller))
        }

        // Live streams have no timeline to show and no share link.
        if (isLive) {
            findViewById<LinearLayout>(R.id.progress_time).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.btn_share).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.progress_time).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.btn_share).visibility = View.VISIBLE
        }

        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
            // Seek bar units are whole seconds, as set by updateProgress; e.g. with max 600 the
            // quartile events fire at exactly 150, 300 and 450, for user drags and for the
            // once-a-second updates alike.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (progress == seekBar.max / 4) { //25% -first
                    analitics("firstQuartile", "")
                }
                if (progress == seekBar.max / 2) { //50% -second
                    analitics("midpoint", "")
                }
                if (progress == seekBar.max * 3 / 4) { //75% -third
                    analitics("thirdQuartile", "")
                }
                // Only user drags update the time label here; programmatic updates set it in
                // updateProgress.
                if (fromUser) {
                    findViewById<TextView>(R.id.current_time).setText(LBUtils.parseProgress(progress.toLong(), seekBar.max.toLong()))
                    LBAnimation.animFadeIn(findViewById(R.id.controller))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                d("start", seekBar.progress)
                // The progress loop is stopped while dragging so it doesn't pull the thumb back to
                // the playing position.
                stopRepeatingTask()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                d("stop", seekBar.progress * DateUtils.SECOND_IN_MILLIS)
                // Progress is in seconds and seekTo takes milliseconds, so e.g. progress 270 seeks
                // to 270000 ms; the loop restarts on the next onResume or STATE_READY, not here.
                if (::player.isInitialized) player.seekTo(seekBar.progress * DateUtils.SECOND_IN_MILLIS)
                LBAnimation.animFadeInAndOutWithDelay(findViewById(R.id.controller))
                analitics("seek", seekBar.progress.toString())
            }
        })
    }

    /**
     * Range checks instead of exact equality, because a swipe can jump past the exact quartile
     * values; with max 600, progress 320 falls in [300, 450) and sends only "midpoint".
     */
    private fun progressAnalitics(progress: Int) {
        if (progress >= findViewById<AppCompatSeekBar>(R.id.seekBar).max / 4 && progress < findViewById<AppCompatSeekBar>(R.id.seekBar).max / 2) { //25% -first
            analitics("firstQuartile", "")
        }
        if (progress >= findViewById<AppCompatSeekBar>(R.id.seekBar).max / 2 && progress < findViewById<AppCompatSeekBar>(R.id.seekBar).max * 3 / 4) { //50% -second
            analitics("midpoint", "")
        }
        if (progress >= findViewById<AppCompatSeekBar>(R.id.seekBar).max * 3 / 4) { //75% -third
            analitics("thirdQuartile", "")
        }
    }

    /**
     * Called on every transition to STATE_READY, including after rebuffering or a seek, so the
     * progress loop is restarted each time.
     */
    private fun startPlayVideo() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // The progress row and loop are used only for on-demand video with a duration other than
        // -1.
        if (player.duration != -1L && !isLive) {
            findViewById<LinearLayout>(R.id.progress_time).visibility = View.VISIBLE
            startRepeatingTask()
        } else {
            findViewById<LinearLayout>(R.id.progress_time).visibility = View.INVISIBLE
        }
    }

    private var handlerSeekBar = Handler()
    val mStatusChecker = Runnable {
        updateProgress()
    }

    /**
     * Runs on the main thread via handlerSeekBar and reschedules itself one second later in every
     * case, including the early return, through the finally block.
     */
    fun updateProgress() {
        try {
            mDuration = player.duration
            mCurrentPosition = player.contentPosition

            // Integer division drops the milliseconds: e.g. 125400 ms becomes 125 s.
            val elapsedSeconds = mCurrentPosition / DateUtils.SECOND_IN_MILLIS
            val totalSeconds = mDuration / DateUtils.SECOND_IN_MILLIS

            // Nothing is shown until both values reach at least one second, so the bar doesn't get
            // a max or progress of 0.
            if (elapsedSeconds == 0L || totalSeconds == 0L)
                return

            // While paused the display is left as it was, so a user's drag position isn't
            // overwritten.
            if (player.playWhenReady) {
                findViewById<TextView>(R.id.current_time).text =
                        LBUtils.parseProgress(elapsedSeconds, totalSeconds)
                findViewById<TextView>(R.id.time).text =
                        LBUtils.parseDuration(totalSeconds)
                // Max and progress are in seconds, which the seek bar listeners and the swipe
                // handler convert back to milliseconds.
                findViewById<AppCompatSeekBar>(R.id.seekBar).max = totalSeconds.toInt()
                findViewById<AppCompatSeekBar>(R.id.seekBar).progress = elapsedSeconds.toInt()
            }
        } finally {
            handlerSeekBar.postDelayed(mStatusChecker, DateUtils.SECOND_IN_MILLIS)
        }
    }

    fun startRepeatingTask() {
        // With an empty URL (the id lookup hasn't answered yet) no loop is started; STATE_READY
        // starts it later.
        if (urlVideo.isEmpty()) return
        d("pexo videoview startRepeatingTask")
        // A loop from an earlier start is stopped first, so only one runs. A new Handler is
        // created on each start. mStatusChecker then runs at once and reposts itself every second.
        stopRepeatingTask()
        handlerSeekBar = Handler()
        mStatusChecker.run()
    }

    fun stopRepeatingTask() {
        handlerSeekBar?.removeCallbacks(mStatusChecker)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<ImageButton>(R.id.toogle_video_ratio).visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.toogle_video_ratio).visibility = View.VISIBLE
        }
    }

    /**
     * Schedules a URL refresh 15 minutes before the stream expires. timeEnd is seconds, either
     * from now (isRelative) or an absolute Unix time.
     */
    private fun runHandler(timeEnd: Long, isRelative: Boolean) {
        // The default request_period of -900 is not positive, so by default nothing is scheduled.
        if (timeEnd > 0) {
            // таймер для обновления потока прямого эфира
            val expiresAt = if(isRelative) timeEnd+ (Date().time/1000) else timeEnd
            // Example: relative timeEnd 3600 gives expiresAt = now + 3600, so delay = (3600 - 900)
            // * 1000 = 2,700,000 ms, a refresh after 45 minutes.
            val delay: Long = (expiresAt - 60 * 15 - (Date().time / 1000)) * 1000
            // A stream that expires in 15 minutes or less gets no refresh at all.
            if (delay > 0) {
                mUpdateUrlHandler.postDelayed(mUpdateUrlRunnable, delay)
            }
        }
    }

    /**
     * Resolves a numeric video id to an HLS URL; the API's failure or an empty URL closes the
     * activity.
     */
    private fun loadUrlVideo() {
        MyApp.getApi().getUrlForLive("https://player.media-host.example/iframe/datavideo/id/$vid/sid/vesti").enqueue(
                object : MyCallbackResponse<LiveModel>(this, LiveModel::class.java) {
                    override fun onError() {
                        finish()
                    }

                    override fun onResponse(result: LiveModel) {
                        // A "404" status shows the server's error text before closing.
                        if (result.status == "404") {
                            Toast.makeText(applicationContext, result.errors, Toast.LENGTH_SHORT).show()
                            finish()
                            return
                        }

                        // Only the first media entry's automatic m3u8 address is used.
                        if (result.data.playlist.medialist[0].sources.m3u8.auto.isNotEmpty()) {
                            urlVideo = result.data.playlist.medialist[0].sources.m3u8.auto
                            preparePlay()
                        } else {
                            finish()
                        }
                    }
                }
        )
    }

    /**
     * Refetches the live URL from the "url" extra when the refresh timer fires; a new address
     * rebuilds the whole player through preparePlay.
     */
    private fun loadStream() {
        MyApp.getApi().getUrlForLive(intent.getStringExtra("url")).enqueue(
                object : MyCallbackResponse<LiveModel>(this, LiveModel::class.java) {
                    override fun onError() {
                        finish()
                    }

                    override fun onResponse(result: LiveModel) {
                        if (result.data.playlist.medialist[0].sources.m3u8.auto.isEmpty()) {
                            finish()
                        } else {
                            urlVideo = result.data.playlist.medialist[0].sources.m3u8.auto

                            preparePlay()
                        }
                    }
                }
        )
    }

    /**
     * Handler for the stream URL refresh; its runnable is removed in onStop and onDestroy so it
     * doesn't fire while the activity is stopped.
     */
    private val mUpdateUrlHandler: Handler = Handler()
    private val mUpdateUrlRunnable: Runnable = Runnable {
        loadStream()
    }

    var urlShare = ""
    var titleVideo = ""
    public override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both repeating callbacks are removed so neither touches views after the activity is
        // gone.
        stopRepeatingTask()
        mUpdateUrlHandler?.removeCallbacks(mUpdateUrlRunnable)
    }

    var urlVideo = ""
    /**
     * Builds a new track selector and player for urlVideo, wires the state listener and the view,
     * arms the URL refresh timer, prepares the HLS source and seeks to the stored position.
     */
    fun preparePlay() {
        LBAnimation.animFadeInAndOutWithDelay(findViewById(R.id.controller))

        d("preparePlay", urlVideo)

        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        mTrackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        val loadControl = DefaultLoadControl()

        val context: Context = this@VideoPlayerActivity
        val renderersFactory = DefaultRenderersFactory(context)
        analitics("start", "")
        // Every call builds a new player and track selector, after releasing the one it replaces.
        // The settings sheet and setSavedQuality always use the latest selector.
        if (::player.isInitialized) player.release()
        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, mTrackSelector, loadControl)

        // Every state change updates the buffering spinner; STATE_READY also restarts the progress
        // loop and reapplies the saved quality.
        player.addListener(
                object : Player.DefaultEventListener() {
                    override fun onPlayerError(error: ExoPlaybackException?) {
                        super.onPlayerError(error)
                    }

                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        super.onPlayerStateChanged(playWhenReady, playbackState)
                        d("onPlayerStateChanged", playbackState)
                        var text = "ExoPlayer.STATE_IDLE      -"
                        when (playbackState) {
                            Player.STATE_IDLE -> text = "ExoPlayer.STATE_IDLE      -" + player.isLoading
                            Player.STATE_BUFFERING -> text = "ExoPlayer.STATE_BUFFERING -" + player.isLoading
                            Player.STATE_READY -> {
                                text = "ExoPlayer.STATE_READY     -" + player.isLoading
                                startPlayVideo()
                                // Runs on each READY, since mapped track info is only available
                                // once the player has loaded the tracks.
                                setSavedQuality()
                            }
                            Player.STATE_ENDED -> text = "ExoPlayer.STATE_ENDED     -" + player.isLoading
                            else -> text = "UNKNOWN_STATE             -"
                        }
                        // The spinner is shown when the player is neither ready nor loading and
                        // counted as a "lag" event; STATE_ENDED then hides it again.
                        if (!player.isLoading && playbackState != Player.STATE_READY) {
                            analitics("lag", "")
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        } else {
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }
                        if (playbackState == Player.STATE_ENDED) {
                            analitics("end", "")
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }
                        d("changed state to " + text
                                + " playWhenReady: " + playWhenReady)
                    }
                }
        )
        player.playWhenReady = true

        val simpleExoPlayerView: SimpleExoPlayerView = findViewById(R.id.player_view)
        simpleExoPlayerView.player = player

        // The new player is live, so a later onResume without a release only restarts the progress
        // loop.
        removePlayer = false

        // Fallback lifetime in seconds, counted from now, used when the URL carries no usable "e"
        // parameter.
        val timeEnd = intent.getIntExtra("request_period", -60 * 15).toLong()
        // The "e" query parameter is read as an absolute expiry in seconds; if it isn't a number,
        // the relative request_period is used instead.
        if (Uri.parse(urlVideo).getQueryParameter("e") != null) {
            try {
                val timeEnd = Uri.parse(urlVideo).getQueryParameter("e")
                // This inner timeEnd is the query string and hides the outer one; the null check
                // above makes the assertion hold.
                runHandler(timeEnd!!.toLong(), false)
            } catch (exception: NumberFormatException) {
                runHandler(timeEnd, true)
            }
        } else {
            runHandler(timeEnd, true)
        }

        d("play")
        val userAgent = Util.getUserAgent(context, "PlaybackFragment")
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(context, userAgent)

        val mediaSource: MediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(urlVideo))


        // The seek after prepare applies to the newly prepared source; on the first plain start
        // playerPosition is 0.
        player.prepare(mediaSource)

        if(openPosition){
            // The first start restores the saved "playerPosition" preference; later ones keep the
            // position from the previous release.
            playerPosition = Utils.getSharedPreferences(context).getLong("playerPosition", 0)
            openPosition = false
        }
        player.seekTo(playerPosition)
    }

    /**
     * Reapplies the quality chosen earlier, stored as group and track indexes for renderer 0; with
     * no saved track (-1) the player keeps its own choice.
     */
    private fun setSavedQuality() {
        val context: Context = this@VideoPlayerActivity
        val groupIndex = Utils.getSharedPreferences(context).getInt("groupIndex", -1)
        val trackIndex = Utils.getSharedPreferences(context).getInt("trackIndex", -1)

        if(trackIndex==-1){
            return
        }
        val mappedTrackInfo = mTrackSelector?.currentMappedTrackInfo
        val tracks = mappedTrackInfo!!.getTrackGroups(0)

        // Out-of-range indexes are skipped, since a different stream can expose fewer groups or
        // tracks than the saved ones.
        if (tracks.length <= groupIndex) {
            return
        }

        if (tracks[groupIndex].length <= trackIndex) {
            return
        }

        applySelection(SelectionOverride(groupIndex, trackIndex), tracks)
    }

    /**
     * Re-enables renderer 0 and either pins one track or, with a null override, clears all
     * overrides so the adaptive choice applies again.
     */
    private fun applySelection(selectionOverride: SelectionOverride?, tracks: TrackGroupArray) {
        val parametersBuilder = mTrackSelector.buildUponParameters()
        parametersBuilder.setRendererDisabled(0, false)

        if (selectionOverride != null) parametersBuilder.setSelectionOverride(0, tracks, selectionOverride) else parametersBuilder.clearSelectionOverrides(
                0
        )
        // Setting the parameters makes the selector recompute and switch tracks during playback.
        mTrackSelector.setParameters(parametersBuilder)
    }

    @SuppressLint("NewApi")
    fun setMainLayoutTouchListener() {
        findViewById<CoordinatorLayout>(R.id.main_layout).setOnTouchListener(
                object : MainTouchListener() {
                    // Screen size is read once when the listener is made; the swipe distance is
                    // scaled against this width.
                    var width = LBUtils.getWidthScreen(applicationContext).toFloat()
                    var heidht = LBUtils.getHeightScreen(applicationContext).toFloat()
                    var mSize: Float = if (width > heidht) width else heidht

                    // Snapshot of the duration and position in milliseconds at the start of a
                    // swipe, so each move measures from a fixed base and doesn't add up.
                    var duration = 0
                    var currentPosition = 0

                    var ic_sound = resources.getDrawable(R.drawable.lb_ic_volume)
                    var ic_brightness = resources.getDrawable(R.drawable.lb_ic_brightness)

                    var valueSound = 0
                    var valueBrights = 0
                    var currentValueBrights = 0

                    // A tap hides visible controls or shows them with auto-hide, and the system
                    // bars are hidden again in both cases.
                    override fun onClick() {
                        d("onClick")
                        if (findViewById<FrameLayout>(R.id.controller).visibility == View.VISIBLE) {
                            LBAnimation.animFadeOut(findViewById(R.id.controller))
                        } else {
                            LBAnimation.animFadeInAndOutWithDelay(findViewById(R.id.controller))
                        }

                        hideSystemUI()
                    }

                    override fun onDoubleClick() {
                        d("onDoubleClick")
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onStartMove(type: Int) {
                        when(type){
                            MainTouchListener.HORIZONTAL_MOVE ->{
                                // Swipe seeking is only set up for on-demand video with a known
                                // duration.
                                if (mDuration.toInt() != -1 && !isLive) { //vod

                                    duration = mDuration.toInt()
                                    currentPosition = mCurrentPosition.toInt()

                                    if (LBAnimation.checkVisibleView(findViewById(R.id.valum_percent))) {
                                        LBAnimation.animFadeOut(findViewById(R.id.valum_percent))
                                    }
                                    LBAnimation.animFadeIn(findViewById(R.id.timing))
                                    hideSystemUI()
                                    LBAnimation.animFadeOut(findViewById(R.id.controller))
                                }
                            }
                        }
                    }


                    @SuppressLint("SetTextI18n")
                    override fun onMoveHorizonal(distX: Int) {
                        if (mDuration.toInt() != -1 && !isLive) {
                            var plusPosition = (distX * 100f / width * -1).toInt()
                            // A swipe is capped at +100% of the duration, and the result is kept
                            // within 0 and the duration.
                            if (plusPosition > 100) plusPosition = 100
                            var seek = plusPosition * duration / 100 + currentPosition
                            if (seek > duration) seek = duration
                            if (seek < 0) seek = 0
                            newPosition = seek.toLong()

                            findViewById<TextView>(R.id.timing).text =
                                    LBUtils.parseProgress(
                                            (seek / DateUtils.SECOND_IN_MILLIS).toLong(),
                                            ((duration / DateUtils.SECOND_IN_MILLIS).toLong())
                                    ) + "\n" + LBUtils.parseDuration(
                                            (duration / DateUtils.SECOND_IN_MILLIS).toLong()
                                    )


                            // The seek bar is in seconds, so 270000 ms shows as 270; the player
                            // itself is only moved in onEndMove.
                            findViewById<AppCompatSeekBar>(R.id.seekBar).progress =
                                    seek / DateUtils.SECOND_IN_MILLIS.toInt()
                            findViewById<TextView>(R.id.current_time).text =
                                    LBUtils.parseProgress(
                                            (seek / DateUtils.SECOND_IN_MILLIS).toLong(),
                                            ((duration / DateUtils.SECOND_IN_MILLIS).toLong())
                                    )
                        }
                    }

                    override fun onMoveLeftVertical(distY: Int) {
                    }

                    override fun onMoveRightVertical(distY: Int) {
                    }

                    // At the end of a horizontal swipe the overlay fades, quartile analytics run
                    // on the target in seconds, and the player seeks to newPosition.
                    override fun onEndMove(type: Int) {
                        when (type) {
                            MainTouchListener.HORIZONTAL_MOVE -> if (mDuration.toInt() != -1 && !isLive) { //vod
                                LBAnimation.animFadeOutWithDelayShort(findViewById(R.id.timing))
                                progressAnalitics((newPosition / DateUtils.SECOND_IN_MILLIS).toInt())
                                if (::player.isInitialized) player.seekTo(newPosition)
                            }
                        }
                    }
                }
        )
    }

    fun valuePercentSetIcon(d: Drawable) {
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.intrinsicHeight)
        findViewById<TextView>(R.id.valum_percent)
                .setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
    }

    /**
     * Sticky immersive mode: the bars come back on an edge swipe and hide again by themselves.
     */
    fun hideSystemUI() {
        findViewById<SimpleExoPlayerView>(R.id.player_view).systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LOW_PROFILE
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    public override fun onResume() {
        super.onResume()
        // After onStop released the player, a whole new one is built at the saved position;
        // otherwise only the progress loop restarts.
        if (removePlayer) {
            preparePlay()
        } else {
            startRepeatingTask()
        }
    }

    public override fun onPause() {
        super.onPause()
    }

    /**
     * Releasing here frees the decoder while the activity is hidden; the saved position lets
     * onResume continue from the same point.
     */
    public override fun onStop() {
        super.onStop()
        stopRepeatingTask()
        releasePlayer()
        mUpdateUrlHandler?.removeCallbacks(mUpdateUrlRunnable)
    }

    /**
     * Saves the position before release, because a released player's position can't be read
     * afterwards.
     */
    private fun releasePlayer() {
        if (::player.isInitialized) {
            playerPosition = player.currentPosition

            player.release()

            removePlayer = true
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100)
    }

    private fun toggle() {
        if (mVisible) {
            hide()
        } else {

            LBAnimation.animFadeInAndOutWithDelay(findViewById(R.id.controller))
        }
    }

    /**
     * Shows the controls with auto-hide, then after UI_ANIMATION_DELAY sets the immersive flags; a
     * pending show of the action bar is cancelled first so it can't override this.
     */
    private fun hide() {
        d("Hide UI first")

        LBAnimation.animFadeInAndOutWithDelay(findViewById(R.id.controller))
        mVisible = false
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Shared main-thread handler for the hide and show runnables, so each can cancel the other.
     */
    private val mHideHandler = Handler()
    private val mHidePart2Runnable: Runnable = object : Runnable {
        override fun run() { // Delayed removal of status and navigation bar
            findViewById<SimpleExoPlayerView>(R.id.player_view).systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LOW_PROFILE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }
    private val mShowPart2Runnable: Runnable = object : Runnable {
        override fun run() { // Delayed display of UI elements
            val actionBar: ActionBar? = supportActionBar
            actionBar?.show()
        }
    }
    private var mVisible: Boolean = false
    private val mHideRunnable: Runnable = object : Runnable {
        override fun run() {
            hide()
        }
    }

    /**
     * Makes the controller visible and lays content out behind the bars, then shows the action bar
     * after the animation delay, cancelling any pending hide.
     */
    private fun show() {
        d("Show the system bar")
        findViewById<FrameLayout>(R.id.controller).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.controller).systemUiVisibility =
        (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    /**
     * Touch listener that delays hiding the system UI.
     */
    private val mDelayHideTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        // Returns false so the touch still reaches the view's own handling; it only pushes back
        // the hide timer.
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS)
            }
            return false
        }
    }

    /**
     * Forwards events to Analitics with the current vid and the WebView; the live flag picks the
     * last argument. Null event or param throws here.
     */
    fun analitics(event: String?, param: String?) {
        if (isLive) {
            Analitics.eventSend(event!!, vid, "", param!!, webview, true)
        } else {
            Analitics.eventSend(event!!, vid, "", param!!, webview, false)
        }
    }

    /**
     * Timing values in milliseconds: controls hide 3000 ms after a touch, and bar changes wait 300
     * ms for the animation.
     */
    companion object {
        private var AUTO_HIDE = true
        private var AUTO_HIDE_DELAY_MILLIS = 3000
        private var UI_ANIMATION_DELAY = 300
    }
}
