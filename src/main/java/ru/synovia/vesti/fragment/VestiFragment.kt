/*
 * Shows a tabbed pager of news categories and prepares the activity's shared search view.
 * newInstance stores a category number in the arguments, and onCreate reads it back. firstInitView
 * wires the tab listeners, fetches the settings, and builds a pager adapter from the returned
 * categories with two extra tabs put in front. It then selects page number + 1. onResume refreshes
 * the current page and page 0 once an adapter exists. A foreground listener on the application
 * runs firstInitView again, so the listener setup and adapter building must tolerate repeats.
 */
package ru.synovia.vesti.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.lapism.searchview.SearchView

import io.paperdb.Paper

import ru.synovia.vesti.LoadVestiVideo
import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.adapter.CategoryFragmentPagerAdapter
import ru.synovia.vesti.core.BaseFragment
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.NewsModel

import trikita.log.Log

/**
 * Bundle key written by newInstance and read in onCreate.
 */
private const val ARG_PARAM1 = "param1"

class VestiFragment : BaseFragment() {
    private lateinit var mSearchView: SearchView
    /**
     * Requested category position, counted without the two tabs that onResponse inserts in front.
     */
    var number = 0
    private lateinit var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt yields 0 for a missing key, so a fragment created without arguments
            // opens the main news page.
            number = it.getInt(ARG_PARAM1)
        }
    }

    /**
     * Night mode is checked only when the layout id is requested, so switching modes needs a fresh
     * inflation.
     */
    override fun setLAYOUT_ID(): Int {
        return if (MyApp.isNight()) R.layout.fragment_vesti_dark else R.layout.fragment_vesti
    }

    override fun firstInitView() {
        Log.d("ttttt firstInitView")
        val tabLayout = rootView.findViewById(R.id.sliding_tabs) as TabLayout
        // The search view lives in the activity layout, not in rootView; baseActivity!! throws if
        // the fragment is detached.
        mSearchView = baseActivity!!.findViewById(R.id.searchView) as SearchView
        viewPager = rootView.findViewById(R.id.viewpager_category) as ViewPager
        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        // A rerun on return to the foreground adds its listener anew, so the last run's goes.
        tabLayout.clearOnTabSelectedListeners()
        // Tabs are built from the pager's adapter titles and rebuilt when onResponse installs a
        // new adapter.
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Walks the TabLayout's own view tree: child 0 is taken as the strip of tab views,
                // and each tab's child 1 as its label. A different tab view structure breaks these
                // casts.
                val vg = tabLayout.getChildAt(0) as ViewGroup
                val vgTab = vg.getChildAt(tab!!.position) as LinearLayout
                val tabViewChild = vgTab.getChildAt(1) as TextView
                tabViewChild.setTypeface(tabViewChild.typeface, Typeface.BOLD)
                if (MyApp.isNight()) {
                    tabViewChild.setTextColor(resources.getColor(R.color.white))
                } else {
                    tabViewChild.setTextColor(resources.getColor(R.color.black))
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val vg = tabLayout.getChildAt(0) as ViewGroup
                val vgTab = vg.getChildAt(tab!!.position) as LinearLayout
                val tabViewChild = vgTab.getChildAt(1) as TextView
                // Label colour is the same as in onTabSelected, so only the bold weight marks the
                // selected tab.
                tabViewChild.setTypeface(null, Typeface.NORMAL)
                if (MyApp.isNight()) {
                    tabViewChild.setTextColor(resources.getColor(R.color.white))
                } else {
                    tabViewChild.setTextColor(resources.getColor(R.color.black))
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // The cast assumes every page at this position is a CategoryFragment; reselecting
                // a tab scrolls that page to the top.
                val fragment = viewPager.adapter!!.instantiateItem(
                    viewPager,
                    viewPager.currentItem
                ) as CategoryFragment
                fragment.scrollToTop()
            }
        })
        // The settings request is skipped entirely when detached or when no API instance exists,
        // leaving the pager without an adapter.
        if (activity != null && MyApp.getApi() != null) {
            val call = MyApp.getApi().getSettings()
            call.enqueue(object : MyCallbackResponse<CategoryModel>(
                activity!!,
                CategoryModel::class.java
            ) {
                override fun onError() {
                    Log.d("getSettings onError")
                }

                override fun onResponse(body: CategoryModel) {
                    // The reply can arrive after the fragment has lost its activity; touching
                    // views then is skipped.
                    if (baseActivity == null) return
                    Log.d("getSettings onResponse", body.categories.news.size)
                    // Resulting order: favorites tab (star icon) at 0, main news at 1
                    body.categories.news.add(
                        0,
                        CategoryModel().ItemCategory("Главные", -1)
                    )
                    body.categories.news.add(
                        0,
                        CategoryModel().ItemCategory("", -2)
                    )
                    Log.d("viewPager.adapter", viewPager.adapter)
                    // Every successful reply installs a new adapter over the full list, replacing
                    // any earlier one from a previous run.
                    viewPager.adapter = CategoryFragmentPagerAdapter(
                        childFragmentManager,
                        "vesti",
                        body.categories.news
                    )
                    // The pager's state is not saved or restored with the parent hierarchy, so
                    // after recreation the page is chosen from number below rather than from a
                    // saved position.
                    viewPager.setSaveFromParentEnabled(false)
                    if (MyApp.isNight())
                        tabLayout.getTabAt(0)!!.setIcon(R.drawable.ic_star_dark)
                    else
                        tabLayout.getTabAt(0)!!.setIcon(R.drawable.ic_star)
                    // Tab 0 shows only the star icon.
                    tabLayout.getTabAt(0)!!.text = ""
                    // Both branches land on number + 1: 0 → page 1 (main news), 3 → page 4,
                    // skipping the favorites tab at 0.
                    if (number == 0) {
                        viewPager.currentItem = 1
                    } else {
                        viewPager.currentItem = number + 1
                    }
                }
            })
        }
        // Runs without waiting for the settings reply.
        loadVideo()
        (activity!!.application as MyApp).setOnMoveToForeground(
            object : MyApp.MoveToForeground {
                // Each return to the foreground runs firstInitView again through LoadVestiVideo.
                // That rebuilds the adapter from freshly fetched settings. The listener outlives a
                // closed activity, and then does nothing.
                override fun onMoveToForeground() {
                    LoadVestiVideo(
                        activity ?: return
                    ) {
                        Log.d("firstInitView onResume")
                        firstInitView()
                    }
                }
            }
        )
    }

    /**
     * Sends a request for each video category saved under the Paper key "video", then one for
     * favourite videos and one for all videos. The callbacks here discard every result and error.
     * With an empty saved list, only the last two requests go out.
     */
    private fun loadVideo() {
        Log.d("ttttt loadVideo")
        if (baseActivity == null) return
        val list =
            Paper.book().read<ArrayList<CategoryModel.ItemCategory>>("video", ArrayList())
        for (item in list) {
            val callVideo = MyApp.getApi().getVideoById(item.id)
            callVideo.enqueue(object : MyCallbackResponse<NewsModel>(
                baseActivity!!,
                NewsModel::class.java
            ) {
                override fun onError() {}
                override fun onResponse(body: NewsModel) {}
            })
        }

        val callVideo = MyApp.getApi().videoFavorite
        callVideo.enqueue(object : MyCallbackResponse<NewsModel>(
            baseActivity!!,
            NewsModel::class.java
        ) {
            override fun onError() {}
            override fun onResponse(body: NewsModel) {}
        })

        val allVideo = MyApp.getApi().getVideoAll()
        allVideo.enqueue(object : MyCallbackResponse<NewsModel>(
            baseActivity!!,
            NewsModel::class.java
        ) {
            override fun onError() {}
            override fun onResponse(body: NewsModel) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("firstInitView onDestroy")
    }

    override fun onResume() {
        super.onResume()
        setTitle("")
        // viewPager is lateinit and the adapter stays null until settings arrive, so both
        // refreshes are guarded. Page 0 is the favorites tab, refreshed whichever page is current.
        if (this::viewPager.isInitialized && viewPager.adapter != null) {
            val fragment = viewPager.adapter!!.instantiateItem(
                viewPager,
                viewPager.currentItem
            ) as CategoryFragment
            fragment.updateList()
        }
        if (this::viewPager.isInitialized && viewPager.adapter != null) {
            val fragment =
                viewPager.adapter!!.instantiateItem(viewPager, 0) as CategoryFragment
            fragment.updateFavorite()
        }

        // Everything below needs the activity's views.
        if (baseActivity == null) return

        val view =
            baseActivity!!.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Keeps the bottom navigation's selection in step with this screen.
        view.selectedItemId = R.id.action_vesti

        // The search view is shared with other screens, so its look and listener are set again on
        // every resume.
        mSearchView.visibility = View.VISIBLE

        mSearchView.setVoiceText("Говорите сейчас")
        mSearchView.setVersion(SearchView.VERSION_MENU_ITEM)
        mSearchView.setVersionMargins(SearchView.VERSION_MARGINS_MENU_ITEM)
        mSearchView.setTheme(SearchView.THEME_LIGHT, true)
        mSearchView.close(false)
        mSearchView.setOnQueryTextListener(searchListener)
    }

    fun scrollToTop() {
        // Scrolls the current page and the favorites page; when the current page is 0, that
        // fragment is scrolled twice.
        if (this::viewPager.isInitialized && viewPager.adapter != null) {
            val fragment = viewPager.adapter!!.instantiateItem(
                viewPager,
                viewPager.currentItem
            ) as CategoryFragment
            fragment.scrollToTop()
        }

        if (this::viewPager.isInitialized && viewPager.adapter != null) {
            val fragment =
                viewPager.adapter!!.instantiateItem(viewPager, 0) as CategoryFragment
            fragment.scrollToTop()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main, menu)
    }

    /**
     * Returning false for other items leaves them to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                // Opens the activity's search view from the tapped menu item.
                mSearchView.open(true, item)
                true
            }
            R.id.action_live -> {
                openLive()
                true
            }
            else -> false
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(number: Int) =
            VestiFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, number)
                }
            }
    }
}
