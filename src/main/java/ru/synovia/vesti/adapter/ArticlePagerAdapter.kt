package ru.synovia.vesti.adapter

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.viewpager.widget.PagerAdapter

import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.model.NewsModel
import ru.synovia.vesti.player.VideoPlayerActivity

import trikita.log.Log

/**
 * One page per entry in news.data, each rendered in a WebView.
 */
class ArticlePagerAdapter(
    var activity: Activity,
    val news: NewsModel,
    val type: String
) : PagerAdapter() {

    /**
     * Called by the ViewPager for each position it wants to show; the layout is inflated with
     * attachToRoot false and added by hand, so the returned object is the page root itself.
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        Log.d("instantiateItem", position)
        val inflater = LayoutInflater.from(activity)
        val layout = inflater.inflate(R.layout.item_page_article, collection, false) as ViewGroup
        collection.addView(layout)
        setupView(layout, position)
        return layout
    }

    private fun setupView(layout: View, position: Int) {
        var webview = layout.findViewById<WebView>(R.id.webview)
        // The tag is "view" plus the position, e.g. "view3" for page 3, so a page's WebView can be
        // found with findViewWithTag.
        webview!!.tag = "view" + position
        // These settings let the article HTML run script, open windows from script and start media
        // playback without a user gesture.
        webview!!.settings.javaScriptEnabled = true
        webview!!.settings.javaScriptCanOpenWindowsAutomatically = true
        webview!!.settings.pluginState = WebSettings.PluginState.ON
        webview!!.settings.mediaPlaybackRequiresUserGesture = false
        webview!!.settings.defaultTextEncodingName = "UTF-8"
        webview!!.webChromeClient = WebChromeClient()
        var format =
            news.data[position].html_body
        // The body is a template: @color_mode@ becomes dark when MyApp.isNight() is true and
        // normal otherwise.
        if (MyApp.isNight())
            format = format.replace("@color_mode@", "dark")
        else
            format = format.replace("@color_mode@", "normal")
        // @add_play_btn@ is filled only for the video type; for other types the placeholder text
        // stays in the HTML unchanged.
        if (type == "video") {
            format = format.replace("@add_play_btn@", "true")
        }


        webview.loadDataWithBaseURL(null, format, "text/html", "UTF-8", null)
        // The page starts fully transparent and is faded in by the animation posted below.
        webview.alpha = 0.toFloat()
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                Log.d("shouldOverrideUrlLoading", url)
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    )
                    return true
                } else {
                    if (url != null && url == "action://open_video") {
                        // The extras come from the article at the position captured by this page's
                        // client, so each page opens its own video.
                        val intent =
                            Intent(webview!!.context, VideoPlayerActivity::class.java)
                        intent.putExtra(
                            "url_video",
                            news.data[position].vid
                        )
                        intent.putExtra("url_share", news.data[position].link)
                        intent.putExtra("title", news.data[position].title)
                        webview.context.startActivity(intent)
                        return true
                    }
                }
                return false
            }
        }



        webview.webChromeClient = MyChrome()
        // post defers the fade until the view has been attached; the animation raises alpha from 0
        // to 1 over 1000 ms.
        webview?.post {
            activity.runOnUiThread {
                webview.animate().alpha(1.toFloat()).setDuration(1000)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                        }
                    })
            }
        }
    }

    /**
     * The object passed back is the layout returned by instantiateItem, so it is removed as a
     * View.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    /**
     * The page count follows news.data, so an empty list yields no pages.
     */
    override fun getCount(): Int {
        return news.data.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }



    /**
     * Keeps state between onShowCustomView and onHideCustomView: the fullscreen view, the
     * WebView's callback, and the saved system UI flags and orientation.
     */
    inner class MyChrome : WebChromeClient() {

        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        private var mOriginalOrientation: Int = 0
        private var mOriginalSystemUiVisibility: Int = 0
        protected var mFullscreenContainer: FrameLayout? = null


        /**
         * Undoes onShowCustomView by removing the view from the decor FrameLayout and restoring
         * the saved UI flags; when Utils.getSmallWidth is under 595 it forces portrait. The
         * callback is dereferenced with !!, so a show must come first.
         */
        override fun onHideCustomView() {
            (activity.getWindow().getDecorView() as FrameLayout).removeView(mCustomView)
            mCustomView = null
            activity.getWindow().getDecorView().systemUiVisibility = mOriginalSystemUiVisibility
            if (Utils.getSmallWidth(activity) < 595) {
                activity.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
            mCustomViewCallback!!.onCustomViewHidden()
            mCustomViewCallback = null
        }

        override fun onShowCustomView(
            view: View,
            callback: CustomViewCallback
        ) {
            // A second show request while a view is already up hides the current view and drops
            // the new one.
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            mCustomView = view
            mCustomView!!.setBackgroundColor(Color.BLACK)
            mOriginalSystemUiVisibility = activity.getWindow().getDecorView().systemUiVisibility
            mOriginalOrientation = activity.requestedOrientation
            // The previous UI flags and orientation are saved first so hide can put them back;
            // sensor orientation then lets the video rotate.
            activity.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            mCustomViewCallback = callback;
            (activity.getWindow().getDecorView() as FrameLayout).addView(
                mCustomView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            );
            // Immersive flags hide the status and navigation bars while the custom view fills the
            // decor view.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
            )
        }
    }

}
