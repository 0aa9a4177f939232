/*
 * Builds a navigation menu screen with four fixed entries. Once the settings request returns, it
 * adds a news header with the news category titles and a video header with the video category
 * titles, and shows everything in a RecyclerView. Taps are decoded from the tapped item's position
 * to open bookmarks, a feedback email, about, favourites, or a news or video category; the last
 * two also switch the bottom navigation tab. While resumed, the screen hides the bottom
 * navigation, shows a close icon and configures the search view, and onPause restores the icon and
 * the navigation.
 */
package ru.synovia.vesti.fragment

import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lapism.searchview.SearchView

import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.adapter.MenuAdapter
import ru.synovia.vesti.core.BaseFragment
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.MenuModel

import trikita.log.Log

class MenuFragment : BaseFragment() {
    val menuList = ArrayList<MenuModel>()
    private lateinit var mSearchView: SearchView
    /**
     * Replaced by the server response. Until then, the click ranges below are computed from this
     * default instance.
     */
    private var categoryModel = CategoryModel()

    override fun setLAYOUT_ID(): Int = R.layout.fragment_menu

    override fun firstInitView() {
        setTitle("Меню")

        menuList.add(MenuModel(R.drawable.ic_bookmark, "Закладки", ""))
        menuList.add(MenuModel(R.drawable.ic_error, "Сообщить о проблеме", ""))
        menuList.add(MenuModel(R.drawable.ic_info, "О программе", ""))
        menuList.add(MenuModel(R.drawable.ic_star, "Избранное", ""))
        // The list is shown only after the request finishes, on success or error; on error only
        // the four fixed entries appear.
        MyApp.getApi()
            .getSettings()
            .enqueue(object : MyCallbackResponse<CategoryModel>(activity!!, CategoryModel::class.java) {
            override fun onResponse(response: CategoryModel) {
                categoryModel = response
                // Section header followed by the news categories, then the video categories
                menuList.add(MenuModel(0, "", "ВЕСТИ"))
                for (m in response.categories.news) {
                    menuList.add(MenuModel(0, m.title, ""))
                }
                menuList.add(MenuModel(0, "", "Видео"))
                for (m in response.categories.video) {
                    menuList.add(MenuModel(0, m.title, ""))
                }
                showMenu()
            }

            override fun onError() {
                showMenu()
            }
        })

        // mSearchView is lateinit, so this assignment must happen before onResume reads it.
        mSearchView = baseActivity!!.findViewById(R.id.searchView)
    }

    fun showMenu() {
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = rootView.findViewById<RecyclerView>(com.ixlelia.vesti.R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        // Each call builds a new layout manager and adapter over the shared menuList rather than
        // updating an existing adapter.
        val menuAdapter = MenuAdapter(menuList, clickListener())
        recyclerView.adapter = menuAdapter
    }

    private fun clickListener(): View.OnClickListener {
        return View.OnClickListener { v ->
            val menuModel = v.tag as MenuModel

            if (menuModel.position == 0) {
                baseActivity!!.newFragment(BookmarksFragment(), R.layout.fragment_bookmarks, true)
            }
            if (menuModel.position == 1) {
                val intent = Intent(
                    Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.email_feedback), null
                    )
                )

                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                intent.putExtra(Intent.EXTRA_TEXT, "")
                startActivity(Intent.createChooser(intent, "Отправить Email..."))
            }
            if (menuModel.position == 2) {
                baseActivity!!.newFragment(AboutFragment(), R.layout.fragment_about, true)
            }
            if (menuModel.position == 3) {
                baseActivity!!.newFragment(EditFavoriteFragment(), R.layout.fragment_edit_favorite, true)
            }
            // Accepts positions from 4 up to the news count plus 4 and passes the position minus
            // 4. With three news categories, position 5 opens index 1 and position 7 opens index
            // 3.
            if (menuModel.position > 3 && (menuModel.position - 5) < categoryModel.categories.news.size) {
                Log.d("open1 vesti", menuModel.position - 4)
                val bottomNavigation = activity!!.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                bottomNavigation.selectedItemId = R.id.action_vesti
                baseActivity!!.newFragment(VestiFragment.newInstance(menuModel.position - 4), "vesti", false)
            }

            // Accepts positions from the news count plus 6 up to the news count plus 5 plus the
            // video count, passing the position minus 5 minus the news count. With three news and
            // two video categories, positions 9 and 10 open video indexes 1 and 2.
            if ((menuModel.position - 5 - categoryModel.categories.news.size) > 0 && (menuModel.position - 6 - categoryModel.categories.news.size) < categoryModel.categories.video.size) {
                Log.d("open1 video", menuModel.position - 5 - categoryModel.categories.news.size)
                val bottomNavigation = activity!!.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                bottomNavigation.selectedItemId = R.id.action_video
                baseActivity!!.newFragment(VideoFragment.newInstance(menuModel.position - 5 - categoryModel.categories.news.size), "video", false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setTitle("Меню")
        // The bottom navigation stays hidden while this screen is resumed; onPause makes it
        // visible again.
        val bottomNavigation = activity!!.findViewById<View>(R.id.bottom_navigation)
        bottomNavigation.visibility = View.GONE
        val isNight = MyApp.isNight()
        if (isNight) {
            // The close icon replaces the back arrow only while resumed, and onPause puts the
            // matching arrow back.
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_close_dark)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }
        mSearchView.visibility = View.VISIBLE
        mSearchView.setVoiceText("Говорите сейчас")
        mSearchView.setVersion(SearchView.VERSION_MENU_ITEM)
        mSearchView.setVersionMargins(SearchView.VERSION_MARGINS_MENU_ITEM)
        mSearchView.setTheme(SearchView.THEME_LIGHT, true)
        // The search view starts collapsed and opens only from the search action in
        // onOptionsItemSelected.
        mSearchView.close(false)
        mSearchView.setOnQueryTextListener(searchListener)
    }

    override fun onPause() {
        super.onPause()
        val isNight = MyApp.isNight()
        if (isNight) {
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back)
        }

        val bottomNavigation = activity!!.findViewById<View>(R.id.bottom_navigation)
        bottomNavigation.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu, menu)
        val menuItem = menu.findItem(R.id.action_settings)
        // The click is set on the settings item's action view, so the inflated menu must give that
        // item an action view.
        menuItem.actionView.setOnClickListener {
            baseActivity!!.newFragment(SettingsFragment(), R.layout.fragment_settings, true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                mSearchView.open(true, item)
                return true
            }
        }
        // Returning false leaves every item other than search to other handlers.
        return false
    }
}
