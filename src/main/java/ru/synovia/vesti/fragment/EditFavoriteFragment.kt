/*
 * Builds the list used to edit favourite categories. The CategoryModel from the settings request
 * is flattened into menuList, and showMenu hands that list to EditFavoriteAdapter in a vertical
 * RecyclerView. As on the bookmarks screen, the bottom navigation is hidden and a close icon is
 * shown while the fragment is resumed, and onPause restores both.
 */
package ru.synovia.vesti.fragment

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixlelia.vesti.R

import java.util.ArrayList

import ru.synovia.vesti.MyApp
import ru.synovia.vesti.adapter.EditFavoriteAdapter
import ru.synovia.vesti.core.BaseFragment
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.EditFavoriteModel

class EditFavoriteFragment : BaseFragment() {
    /**
     * The order of entries here is the order in which they are displayed, and showMenu passes this
     * list to the adapter.
     */
    private val menuList = ArrayList<EditFavoriteModel>()

    /** select layout resource id */
    override fun setLAYOUT_ID(): Int {
        return ru.synovia.vesti.R.layout.fragment_edit_favorite
    }

    /** Initialize variables and view and load data when launch the fragment */
    override fun firstInitView() {
        MyApp.getApi().getSettings().enqueue(object : MyCallbackResponse<CategoryModel>(activity!!, CategoryModel::class.java) {
            override fun onResponse(responseData: CategoryModel) {

                // Section headers use id 0, an empty title and the label in the third field, while
                // categories carry their id and title with an empty third field. For example, 2
                // news and 1 video category give 5 entries: header, 2 news, header, 1 video.
                menuList.add(EditFavoriteModel(0, "", "ВЕСТИ"))
                for (category in responseData.categories.news) {
                    menuList.add(EditFavoriteModel(category.id, category.title, ""))
                }
                menuList.add(EditFavoriteModel(0, "", "Видео"))
                for (category in responseData.categories.video) {
                    menuList.add(EditFavoriteModel(category.id, category.title, ""))
                }


                // Called only after both sections are appended, so the adapter receives the
                // complete list.
                showMenu()

            }

            // Failures are ignored, so the list stays empty and no adapter is set.
            override fun onError() {}
        })

    }

    fun showMenu() {
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager

        // context!! throws if the fragment has been detached by the time the response arrives.
        recyclerView.adapter = EditFavoriteAdapter(menuList, context!!)

    }

    override fun onResume() {
        super.onResume()
        setTitle("Ред. избранное")
        // Hidden here and shown again in onPause, so both steps must stay paired or the navigation
        // remains hidden on other screens.
        activity!!.findViewById<View>(ru.synovia.vesti.R.id.bottom_navigation).visibility = View.GONE
        if (MyApp.isNight()) {
            toolbar.setNavigationIcon(ru.synovia.vesti.R.drawable.ic_action_arrow_close_dark)
        } else {
            toolbar.setNavigationIcon(ru.synovia.vesti.R.drawable.ic_close)
        }
    }

    override fun onPause() {
        super.onPause()
        if (MyApp.isNight()) {
            toolbar.setNavigationIcon(ru.synovia.vesti.R.drawable.ic_action_arrow_back_dark)
        } else {
            toolbar.setNavigationIcon(ru.synovia.vesti.R.drawable.ic_action_arrow_back)
        }
        activity!!.findViewById<View>(ru.synovia.vesti.R.id.bottom_navigation).visibility = View.VISIBLE
    }
}
