/*
 * Provides a shared base for the app's screens: it inflates each fragment's layout once and keeps
 * it for later view creations, drives the activity toolbar title and logo, and shows or hides a
 * progress overlay. On first inflation it asks the subclass for a layout through setLAYOUT_ID and
 * then calls firstInitView. openLive shows the overlay over the whole activity and requests
 * settings, optionally follows them to a second request, and then starts the video player with the
 * stream it found or a fixed fallback stream. onResume removes that activity-level overlay.
 */
package ru.synovia.vesti.core

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.lapism.searchview.SearchView

import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.fragment.SearchFragment
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.LiveModel
import ru.synovia.vesti.player.VideoPlayerActivity

import trikita.log.Log

abstract class BaseFragment : Fragment() {

    lateinit var toolbar: Toolbar
    var LAYOUT_ID: Int = 0
    /**
     * -1 is never a configuration orientation value, so the first isNoRotated call always reports
     * a change.
     */
    protected var orientation = -1
    /**
     * Blocks a second show while the overlay is attached, because addView throws for a view that
     * already has a parent.
     */
    var isVisiblProgressLayout = false
    private lateinit var progress: View
    lateinit var rootView :View

    abstract fun firstInitView()
    abstract fun setLAYOUT_ID(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The toolbar and overlay are looked up again on every view creation, even when the cached
        // rootView is returned below.
        toolbar = activity!!.findViewById(R.id.toolbar)
        progress = inflater.inflate(R.layout.progress_layout, null, false)
        // Starts with an empty title, which shows the logo until a subclass sets its own title.
        setTitle("")
        // The layout is inflated only once and reused on later calls
        if (::rootView.isInitialized) return rootView

        LAYOUT_ID = setLAYOUT_ID()
        rootView = inflater.inflate(LAYOUT_ID, container, false)

        // Runs only on the first inflation, so subclass setup is not repeated when the cached
        // rootView is returned.
        firstInitView()

        return rootView
    }

    // True when the view already exists and the screen orientation has not changed; otherwise remembers the current orientation
    protected fun isNoRotated(): Boolean {
        if (orientation != activity!!.resources.configuration.orientation || !::rootView.isInitialized) {
            orientation = activity!!.resources.configuration.orientation
            return false
        }
        return true
    }

    protected fun setTitle(idRes: Int) {
        toolbar.setTitle(idRes)
    }

    protected fun setTitle(text: String) {
        toolbar.title = text
        // An empty title shows the logo and hides nothing else. For example, setTitle("") makes
        // the logo visible, and setTitle("News") hides it.
        if (text.isEmpty())
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
        else
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
    }

    /**
     * This is null while the fragment is not attached. The cast assumes the host activity extends
     * BaseActivity.
     */
    protected val baseActivity: BaseActivity?
        get() = if (activity != null) activity as BaseActivity? else null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu before this fragment's options are built.
        menu.clear()
    }

    fun showSimpleError(error: String) {
        Toast.makeText(context!!, error, Toast.LENGTH_SHORT).show()
    }

    @JvmOverloads
    fun setProgressLayout(isVisible: Boolean, animation: Boolean = false, inActivity: Boolean = false) {
        try {
            // A repeated show is ignored, but hide requests always go through.
            if (isVisible && isVisiblProgressLayout) return
            if (isVisible) {
                isVisiblProgressLayout = true
                // Swallow clicks so the views under the progress overlay stay inactive
                progress.setOnClickListener {}
                if (inActivity)
                    // Attaching to the activity root makes the overlay cover the whole screen and
                    // not only this fragment.
                    activity!!.findViewById<FrameLayout>(R.id.root_activity).addView(progress)
                else rootView.let { (it as ViewGroup).addView(progress) }
            } else if (animation) {
                val animation = AlphaAnimation(1.0f, 0.0f)
                animation.duration = 250
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        isVisiblProgressLayout = false
                        rootView.let { (it as ViewGroup).removeView(progress) }
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })

                progress.startAnimation(animation)
            } else {
                isVisiblProgressLayout = false
                if (inActivity)
                    activity!!.findViewById<FrameLayout>(R.id.root_activity).removeView(progress)
                else rootView.let { (it as ViewGroup).removeView(progress) }
            }
        } catch (e: Exception) {
            Log.e(e)
        }

    }

    /**
     * Empty hook that subclasses may override to reload their data.
     */
    open fun updateList() {

    }

    /**
     * Makes the view visible first and then fades it in from transparent over 250 ms.
     */
    fun fadeInAnim(v: View) {
        v.visibility = View.VISIBLE
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 250
        v.startAnimation(anim)
    }

    internal var searchListener: SearchView.OnQueryTextListener = object : SearchView.OnQueryTextListener {
        // Text changes are only logged. Returning true marks the event as handled.
        override fun onQueryTextChange(newText: String): Boolean {
            Log.d("CHANGE", newText)
            return true
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            Log.d("SUBMIT", query)
            // If the fragment is detached, the submit returns false and no search screen opens.
            val baseActivity = this@BaseFragment.baseActivity ?: return false
            baseActivity.newFragment(SearchFragment.newInstance(query), R.layout.fragment_search, true)
            return true
        }
    }


    /**
     * The overlay goes on the activity and is removed in onResume, which runs again when the
     * player activity closes.
     */
    fun openLive() {
        setProgressLayout(true, false, true)
        MyApp.getApi().getSettings().enqueue(object : MyCallbackResponse<CategoryModel>(activity!!, CategoryModel::class.java) {
            override fun onError() {
                // Callbacks can arrive after the fragment is detached, so each one checks for a
                // missing activity before starting the player.
                if (activity == null) return
                val intent = Intent(activity, VideoPlayerActivity::class.java)
                intent.putExtra("url_video", "http://live.stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21")
                intent.putExtra("isLive", true)
                activity!!.startActivity(intent)
            }

            override fun onResponse(body: CategoryModel) {
                if (activity == null) return
                // Uses data_url only when the mode is "data_url" and the URL is non-empty. It uses
                // the direct stream only for "direct_stream" with a non-empty value. Every other
                // case falls back to the fixed stream.
                if (body.channel.use_for_live == "data_url" && !body.channel.data_url.isEmpty()) {
                    loadDataUrl(body.channel.data_url, body.channel.request_period)
                } else if (body.channel.use_for_live == "direct_stream" && !body.channel.direct_stream.isEmpty()) {
                    val intent = Intent(activity, VideoPlayerActivity::class.java)
                    intent.putExtra("url_video", body.channel.direct_stream)
                    intent.putExtra("isLive", true)
                    activity!!.startActivity(intent)
                } else {
                    val intent = Intent(activity, VideoPlayerActivity::class.java)
                    intent.putExtra("url_video", "http://live.stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21")
                    intent.putExtra("isLive", true)
                    activity!!.startActivity(intent)
                }
            }
        })


    }

    /**
     * Resolves the live stream from the given URL. The URL and request_period are passed to the
     * player together with the stream.
     */
    private fun loadDataUrl(url: String, request_period: Int) {
        MyApp.getApi().getUrlForLive(url).enqueue(object : MyCallbackResponse<LiveModel>(activity!!, LiveModel::class.java) {
            override fun onError() {
                if (activity == null) return
                val intent = Intent(activity, VideoPlayerActivity::class.java)
                intent.putExtra("url_video", "http://live.stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21")
                intent.putExtra("isLive", true)
                activity!!.startActivity(intent)
            }

            override fun onResponse(body: LiveModel) {
                if (activity == null) return
                // Reads only the first media item's automatic m3u8 source.
                val streamUrl = body.data.playlist.medialist[0].sources.m3u8.auto
                if (!streamUrl.isEmpty()) {
                    val intent = Intent(activity, VideoPlayerActivity::class.java)
                    intent.putExtra("url_video", streamUrl)
                    intent.putExtra("request_period", request_period)
                    intent.putExtra("url", url)
                    intent.putExtra("isLive", true)
                    activity!!.startActivity(intent)
                } else {
                    val intent = Intent(activity, VideoPlayerActivity::class.java)
                    intent.putExtra("url_video", "http://live.stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21")
                    intent.putExtra("isLive", true)
                    activity!!.startActivity(intent)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Hides only the activity-level overlay, which is the one openLive adds.
        setProgressLayout(false, false, true)
    }
}
