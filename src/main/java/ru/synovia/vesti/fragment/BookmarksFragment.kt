/*
 * Shows the user's bookmarks in a RecyclerView. On first init it requests the settings from the
 * API, keeps the returned CategoryModel, and passes it with a Glide request manager to
 * BookmarksAdapter when the list is built. Wide screens get a two-column grid and narrower ones a
 * single list. While the fragment is resumed, the bottom navigation is hidden and the toolbar
 * shows a close icon, and onPause undoes both, so the two methods must stay paired.
 */
package ru.synovia.vesti.fragment

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixlelia.vesti.R

import kotlin.UninitializedPropertyAccessException

import ru.synovia.vesti.MyApp
import ru.synovia.vesti.adapter.BookmarksAdapter
import ru.synovia.vesti.adapter.MarginItemDecoration
import ru.synovia.vesti.core.BaseFragment
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.model.CategoryModel

class BookmarksFragment : BaseFragment() {
    /**
     * Kept for the fragment's whole life so that onResume can reload the same adapter once
     * createRecycler has set it up.
     */
    private var adapter = BookmarksAdapter()
    private val marginItemDecoration = MarginItemDecoration()
    /**
     * Assigned only from the settings response, and createRecycler relies on its catch block if
     * this is still unset.
     */
    private lateinit var categoryModel: CategoryModel

    /** select layout resource id */
    override fun setLAYOUT_ID(): Int {
        return ru.synovia.vesti.R.layout.fragment_bookmarks
    }

    /** Initialize variables and view and load data when launch the fragment */
    override fun firstInitView() {
        // activity!! throws if the fragment is detached at this point, and onError is empty, so a
        // failed request leaves the list unbuilt.
        MyApp.getApi().getSettings().enqueue(object : MyCallbackResponse<CategoryModel>(activity!!, CategoryModel::class.java) {
            override fun onResponse(responseData: CategoryModel) {
                categoryModel = responseData
                createRecycler()
            }

            override fun onError() {}
        })

    }

    fun createRecycler() {
        // Reading categoryModel before it is assigned throws UninitializedPropertyAccessException,
        // which the catch below swallows, so nothing further is set up.
        try {
            if (context == null) {
                return
            }
            setProgressLayout(false, true)

            val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.setHasFixedSize(true)

            // Removed first so that a repeated call cannot stack a second margin decoration on the
            // grid.
            recyclerView.removeItemDecoration(marginItemDecoration)
            // For example, a value of 600 gives a 2-column grid with margins, while 360 gives a
            // plain vertical list.
            if (Utils.getSmallWidth(baseActivity) >= 595) {
                recyclerView.layoutManager = GridLayoutManager(context, 2)
                recyclerView.addItemDecoration(marginItemDecoration)
            } else {
                recyclerView.layoutManager = LinearLayoutManager(context)
            }

            if (baseActivity == null) return
            adapter.setParams(baseActivity!!, categoryModel, Glide.with(context!!))
            recyclerView.adapter = adapter
        } catch (e: UninitializedPropertyAccessException) {
        }
    }

    override fun onResume() {
        super.onResume()
        setTitle("Закладки")
        activity!!.findViewById<View>(ru.synovia.vesti.R.id.bottom_navigation).visibility = View.GONE
        if (MyApp.isNight()) {
            toolbar.setNavigationIcon(ru.synovia.vesti.R.drawable.ic_action_arrow_close_dark)
        } else {
            toolbar.setNavigationIcon(ru.synovia.vesti.R.drawable.ic_close)
        }
        // Reloads only an adapter that createRecycler has already configured, so the list is
        // refreshed each time the fragment resumes.
        if (adapter.init) adapter.reload()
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
