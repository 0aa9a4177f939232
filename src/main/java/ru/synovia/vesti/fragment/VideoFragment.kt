/*
 * Shows video categories as swipeable tabs and picks the start page from a number passed in at
 * creation. newInstance stores that number, onCreate reads it back, and firstInitView wires the
 * tabs to the pager, fetches the category settings and builds the pager adapter from them with two
 * extra entries placed first. onResume refreshes the current page and page 0, marks the video item
 * in the bottom navigation and resets the activity's shared search view. The night flag in MyApp
 * chooses the layout, tab colours and the star icon throughout.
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

import java.util.ArrayList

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
 * Bundle key shared by newInstance, which writes the start number, and onCreate, which reads it.
 */
private const val ARG_PARAM1 = "param1"

class VideoFragment : BaseFragment() {

    private lateinit var mSearchView: SearchView
    /**
     * Start number from the arguments; once the adapter is set it becomes the page index number +
     * 1, or page 1 when it is 0.
     */
    var number: Int = 0
    private lateinit var viewPager: ViewPager

    /**
     * Chooses the dark layout when MyApp reports night mode, otherwise the light one.
     */
    override fun setLAYOUT_ID(): Int {
        val night = MyApp.isNight()
        if (night) {
            return R.layout.fragment_vesti_dark
        }
        return R.layout.fragment_vesti
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Bundle.getInt gives 0 when the key is absent, which later selects page 1.
            number = arguments!!.getInt(ARG_PARAM1)
        }
    }

    override fun firstInitView() {
        Log.d("open1 video", number)

        val tabLayout: TabLayout = rootView.findViewById(R.id.sliding_tabs)
        // The search view belongs to the hosting activity, not this fragment's layout, so it is
        // looked up on baseActivity.
        mSearchView = baseActivity!!.findViewById(R.id.searchView)

        viewPager = rootView.findViewById(R.id.viewpager_category)
        viewPager.setOffscreenPageLimit(1)
        // A rerun on return to the foreground adds its listener anew, so the last run's goes.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.setupWithViewPager(viewPager)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The TabLayout's first child is the strip that holds one view per tab in tab
                // order, so the tab position indexes into it.
                val vg = tabLayout.getChildAt(0) as ViewGroup
                val vgTab = vg.getChildAt(tab!!.position) as LinearLayout
                // the second child of a tab view holds its title
                val tabViewChild = vgTab.getChildAt(1) as TextView
                tabViewChild.setTypeface(tabViewChild.typeface, Typeface.BOLD)
                if(MyApp.isNight()){
                    tabViewChild.setTextColor(resources.getColor(R.color.white))
                }else{
                    tabViewChild.setTextColor(resources.getColor(R.color.black))
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val vg = tabLayout.getChildAt(0) as ViewGroup
                val vgTab = vg.getChildAt(tab!!.position) as LinearLayout
                val tabViewChild = vgTab.getChildAt(1) as TextView
                // Passing null resets the typeface family as well as the bold style set in
                // onTabSelected.
                tabViewChild.setTypeface(null, Typeface.NORMAL)
                if(MyApp.isNight()){
                    tabViewChild.setTextColor(resources.getColor(R.color.white))
                }else{
                    tabViewChild.setTextColor(resources.getColor(R.color.black))
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // A repeat tap on the selected tab scrolls that page's list to the top; the cast
                // requires every page to be a CategoryFragment.
                val fragment = viewPager.adapter!!.instantiateItem(viewPager, viewPager.currentItem) as CategoryFragment
                fragment.scrollToTop()
            }
        })



        if (activity != null && MyApp.getApi() != null) {
            // Settings are requested only while the fragment has an activity and MyApp has an API
            // instance.
            MyApp.getApi().getSettings().enqueue(object : MyCallbackResponse<CategoryModel>(activity!!, CategoryModel::class.java) {
                override fun onResponse(body: CategoryModel) {
                    // The answer can arrive after the fragment has left its activity; the views
                    // are then not touched.
                    if (baseActivity == null) {
                        return
                    }
                    Log.d("getSettings onResponse", body.categories.video.size)
                    response@ run {
                        // Both entries go in at index 0, so the one added second ends up first:
                        // the empty-titled entry becomes page 0 and this one page 1, which moves
                        // every server category up by two.
                        body.categories.video.add(0, CategoryModel().ItemCategory("Главные", -1))
                        body.categories.video.add(0, CategoryModel().ItemCategory("", -2))
                    }
                    Log.d("viewPager.adapter", viewPager.adapter)
                    // Because the TabLayout was set up with this pager, assigning the adapter
                    // rebuilds the tabs from it, so getTabAt(0) below finds a tab.
                    viewPager.adapter = CategoryFragmentPagerAdapter(childFragmentManager, "video", body.categories.video)
                    // Keeps the pager out of its parent's state save and restore, so an earlier
                    // current page is not applied to this new adapter.
                    viewPager.setSaveFromParentEnabled(false)


                    if(MyApp.isNight()){
                        tabLayout.getTabAt(0)!!.setIcon(R.drawable.ic_star_dark)
                    }else{
                        tabLayout.getTabAt(0)!!.setIcon(R.drawable.ic_star)
                    }
                    // Tab 0 shows only the star icon, with no title.
                    tabLayout.getTabAt(0)!!.setText("")

                    if (number == 0)
                        // Page 1 is the first entry after the star tab. Example: number 3 selects
                        // page 4.
                        viewPager.currentItem = 1
                    else
                        viewPager.currentItem = number + 1
                }


                override fun onError() {

                }
            })
        }




        loadNews()

        (activity!!.application as MyApp).setOnMoveToForeground(object : MyApp.MoveToForeground {
            override fun onMoveToForeground() {
                // On each return to foreground, the callback runs firstInitView again, which
                // rebuilds the adapter and requests settings anew; after its activity closed, nothing.
                LoadVestiVideo(activity ?: return) {
                    Log.d("firstInitView onResume")
                    firstInitView()
                }
            }

        })
    }

    private fun loadNews() {
        if (baseActivity == null) {
            return
        }


        // Paper returns the given empty list when nothing is stored under "news", and then no
        // per-item requests are sent.
        val news = Paper.book().read<ArrayList<CategoryModel.ItemCategory>>("news", ArrayList())

        news.forEach { item ->
            MyApp.getApi().getNewsById(item.id).enqueue(object : MyCallbackResponse<NewsModel>(baseActivity!!, NewsModel::class.java) {
                override fun onResponse(body: NewsModel) {

                }


                override fun onError() {

                }
            })
        }

        MyApp.getApi().getNewsFavorite().enqueue(object : MyCallbackResponse<NewsModel>(baseActivity!!, NewsModel::class.java) {
            override fun onResponse(body: NewsModel) {

            }


            override fun onError() {

            }
        })

        MyApp.getApi().newsAll.enqueue(object : MyCallbackResponse<NewsModel>(baseActivity!!, NewsModel::class.java) {
            override fun onResponse(body: NewsModel) {

            }


            override fun onError() {

            }
        })


    }

    override fun onResume() {
        super.onResume()

        setTitle("")
        // Until firstInitView has assigned the pager, reading the lateinit field would throw, so
        // each block checks it first.
        if (this::viewPager.isInitialized) {
            if (viewPager.adapter != null) {
                val fragment = viewPager.adapter!!.instantiateItem(viewPager, viewPager.currentItem) as CategoryFragment
                fragment.updateList()
            }
        }

        if (this::viewPager.isInitialized) {
            if (viewPager.adapter != null) {
                // Page 0 is the star tab; its favourites are refreshed whichever page is current.
                val fragment = viewPager.adapter!!.instantiateItem(viewPager, 0) as CategoryFragment
                fragment.updateFavorite()
            }
        }

        if (baseActivity == null) {
            return
        }
        val bottomNavigationView: BottomNavigationView = baseActivity!!.findViewById(R.id.bottom_navigation)
        // Marks the video item as selected in the activity's bottom navigation.
        bottomNavigationView.setSelectedItemId(R.id.action_video)




        mSearchView.visibility = View.VISIBLE
        mSearchView.setVoiceText("Говорите сейчас")
        mSearchView.setVersion(SearchView.VERSION_MENU_ITEM)
        mSearchView.setVersionMargins(SearchView.VERSION_MARGINS_MENU_ITEM)
        mSearchView.setTheme(SearchView.THEME_LIGHT, true)
        // Closes the search view without animation each time the fragment resumes, after its
        // version and theme are set.
        mSearchView.close(false)



        mSearchView.setOnQueryTextListener(searchListener)
    }

    /**
     * Scrolls the current page and page 0 to the top; when page 0 is the current page, it is
     * scrolled twice.
     */
    fun scrollToTop() {
        if (this::viewPager.isInitialized) {
            if (viewPager.adapter != null) {
                val fragment = viewPager.adapter!!.instantiateItem(viewPager, viewPager.currentItem) as CategoryFragment
                fragment.scrollToTop()
            }
        }
        if (this::viewPager.isInitialized) {
            if (viewPager.adapter != null) {
                val fragment = viewPager.adapter!!.instantiateItem(viewPager, 0) as CategoryFragment
                fragment.scrollToTop()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.main, menu)


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            R.id.action_search -> {
                // Opens the search view animated, passing the menu item to it; returning true
                // marks the item as handled.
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
        fun newInstance(number: Int): VideoFragment {
            val fragment = VideoFragment()
            val args = Bundle()
            args.putInt(ARG_PARAM1, number)
            fragment.arguments = args
            return fragment
        }
    }
}
