/*
 * Hosts the main screen. It picks the theme and font scale, shows the news fragment on a fresh
 * start, and routes bottom-navigation taps to the news, video and menu fragments. It also opens
 * the content named by launch extras. A "news" or "video" extra fetches that item and starts
 * SlidrActivity or VideoPlayerActivity, while "live" goes through openLive, which reads the
 * live-channel settings and either plays a stream directly or resolves one through loadDataUrl.
 * Every live path, error branches included, starts VideoPlayerActivity with isLive set and falls
 * back to one fixed stream URL. onResume rebuilds the activity when the "recreate" flag in Paper
 * is set.
 */
package ru.synovia.vesti

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.paperdb.Paper
import ru.synovia.vesti.core.BaseActivity
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.fragment.MenuFragment
import ru.synovia.vesti.fragment.VestiFragment
import ru.synovia.vesti.fragment.VideoFragment
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.LiveModel
import ru.synovia.vesti.model.NewsModel
import ru.synovia.vesti.player.VideoPlayerActivity
import trikita.log.Log

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it. Either the app's night flag or the global night mode selects the dark theme.
        if (MyApp.isNight() || AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.FeedActivityThemeDark)
        } else {
            setTheme(R.style.FeedActivityThemeLight)
        }
        // The scale is 1 + SIZE / 10. The default SIZE of 1.0 gives 1.1, and a stored 5 gives 1.5.
        adjustFontScale(
            resources.configuration,
            1 + Paper.book().read<Number>("SIZE", 1.0f).toFloat() / 10f
        )

        // Screens whose smallest width is under 595 are locked to portrait; wider screens keep
        // free rotation.
        if (Utils.getSmallWidth(this) < 595) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        Log.d("MainActivity savedInstanceState", savedInstanceState)
        // Only a fresh start adds the news fragment. After a restore, the fragment manager brings
        // back the earlier fragments, so the state is only logged here.
        if (savedInstanceState == null) {
            newFragment(VestiFragment(), "vesti", false)
        } else {
            Log.d("MainActivity", visibleFragment, supportFragmentManager.backStackEntryCount)
        }

        if (intent.extras != null) {
            for (key in intent.extras!!.keySet()) {
                Log.d("MyFirebaseMessagingService intent", key, intent.extras!!.get(key))
            }
        }

        if (intent.extras != null) {
            // Both extras default to an empty string, so a launch without content_type matches
            // none of the branches below.
            val type = intent.extras!!.getString("content_type", "")
            val url = intent.extras!!.getString("content_id", "")

            if (type == "news") {
                MyApp.getApi().getArticleById(url).enqueue(object :
                    MyCallbackResponse<NewsModel.ItemCategory>(this, NewsModel.ItemCategory::class.java) {
                    override fun onResponse(body: NewsModel.ItemCategory) {
                        val intent = Intent(this@MainActivity, SlidrActivity::class.java)
                        intent.putExtra("ARTICLE", body)
                        this@MainActivity.startActivity(intent)
                    }

                    // onError does nothing, so a failed lookup leaves the user on this screen
                    // without opening the article.
                    override fun onError() {

                    }
                })
            }

            if (type == "video") {
                MyApp.getApi().getArticleVideoById(url).enqueue(object :
                    MyCallbackResponse<NewsModel.ItemCategory>(this, NewsModel.ItemCategory::class.java) {
                    override fun onResponse(body: NewsModel.ItemCategory) {
                        // The player receives the video source, the share link and the title as
                        // separate extras, not the whole item.
                        val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                        intent.putExtra("url_video", body.vid)
                        intent.putExtra("url_share", body.link)
                        intent.putExtra("title", body.title)
                        this@MainActivity.startActivity(intent)
                    }

                    override fun onError() {

                    }
                })
            }

            if (type == "live") {
                openLive()
            }
        }

        // Shows the up arrow when fragments are already on the back stack, for example after a
        // restore.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val navView: BottomNavigationView = findViewById(R.id.bottom_navigation)
        // The bottom bar tint follows MyApp.isNight() alone, not the global night mode that is
        // also checked for the theme.
        if (MyApp.isNight()) {
            navView.itemIconTintList = resources.getColorStateList(R.drawable.selector_bottom_menu_dark)
            navView.itemTextColor = resources.getColorStateList(R.drawable.selector_bottom_menu_dark)
        } else {
            navView.itemIconTintList = resources.getColorStateList(R.drawable.selector_bottom_menu)
            navView.itemTextColor = resources.getColorStateList(R.drawable.selector_bottom_menu)
        }

        navView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    // The menu entry passes a layout id where the other entries pass a tag string,
                    // and it passes true where they pass false.
                    R.id.action_menu -> {
                        newFragment(
                            MenuFragment(),
                            R.layout.fragment_menu, true
                        )
                    }
                    R.id.action_vesti -> newFragment(VestiFragment(), "vesti", false)
                    R.id.action_video -> newFragment(VideoFragment(), "video", false)
                }
                // Returning true marks the tapped item as selected, and this includes ids that are
                // not handled above.
                return true
            }
        })
    }

    /**
     * Chooses the live stream from the settings. If use_for_live is "data_url" and data_url is not
     * empty, the URL is resolved through loadDataUrl. If it is "direct_stream" and direct_stream
     * is not empty, that stream plays directly. Any other value, an empty URL or a request error
     * plays the fixed fallback stream.
     */
    fun openLive() {
        MyApp.getApi().getSettings().enqueue(object : MyCallbackResponse<CategoryModel>(
            this,
            CategoryModel::class.java
        ) {
            override fun onError() {
                val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                intent.putExtra(
                    "url_video",
                    "http://stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21"
                )
                intent.putExtra("isLive", true)
                this@MainActivity.startActivity(intent)
            }

            override fun onResponse(body: CategoryModel) {
                if (this@MainActivity == null) return
                if (body.channel.use_for_live == "data_url" && body.channel.data_url.isNotEmpty()) {
                    loadDataUrl(body.channel.data_url, body.channel.request_period)
                } else if (body.channel.use_for_live == "direct_stream" && body.channel.direct_stream.isNotEmpty()) {
                    val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                    intent.putExtra("url_video", body.channel.direct_stream)
                    intent.putExtra("isLive", true)
                    this@MainActivity.startActivity(intent)
                } else {
                    val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                    intent.putExtra(
                        "url_video",
                        "http://stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21"
                    )
                    intent.putExtra("isLive", true)
                    this@MainActivity.startActivity(intent)
                }
            }
        })
    }

    /**
     * Fetches the data URL and plays the automatic m3u8 source of the first media-list entry. The
     * data URL and request_period are passed to the player along with that stream. An empty source
     * or a failed request plays the fixed fallback stream, and those two extras are left out.
     */
    private fun loadDataUrl(url: String, request_period: Int) {
        MyApp.getApi().getUrlForLive(url).enqueue(object : MyCallbackResponse<LiveModel>(
            this,
            LiveModel::class.java
        ) {
            override fun onResponse(body: LiveModel) {
                if (body.data.playlist.medialist[0].sources.m3u8.auto.isNotEmpty()) {
                    val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                    intent.putExtra("url_video", body.data.playlist.medialist[0].sources.m3u8.auto)
                    intent.putExtra("request_period", request_period)
                    intent.putExtra("url", url)
                    intent.putExtra("isLive", true)
                    this@MainActivity.startActivity(intent)
                } else {
                    val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                    intent.putExtra(
                        "url_video",
                        "http://stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21"
                    )
                    intent.putExtra("isLive", true)
                    this@MainActivity.startActivity(intent)
                }
            }

            override fun onError() {
                val intent = Intent(this@MainActivity, VideoPlayerActivity::class.java)
                intent.putExtra(
                    "url_video",
                    "http://stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21"
                )
                intent.putExtra("isLive", true)
                this@MainActivity.startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        Log.d("onResume")
        // The read returns false when the key has never been written.
        val isRecreate = Paper.book().read("recreate", false)
        if (isRecreate) {
            recreate()
            // This write still runs, because recreate() only schedules the rebuild. Without it,
            // the recreated activity's onResume would call recreate again.
            Paper.book().write("recreate", false)
        }
    }
}
