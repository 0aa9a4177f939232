/*
 * Runs a news search screen: the fragment takes an optional starting query from its arguments,
 * loads category settings from the API, then drives a toolbar-style search view whose submitted
 * queries fetch matching news and show them in a list. firstInitView starts the settings request
 * and looks up the search view in the host activity; when settings arrive they are stored and the
 * starting query is put into the search view. Each submit hides the keyboard, closes the search
 * view, requests results and rebuilds the list adapter from the response plus the stored
 * categories. While the fragment is resumed the activity's bottom navigation is hidden, and
 * onPause shows it again.
 */
package ru.synovia.vesti.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lapism.searchview.SearchView
import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.adapter.SearchAdapter
import ru.synovia.vesti.core.BaseFragment
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.NewsModel
import trikita.log.Log

private const val ARG_PARAM1 = "param1"

class SearchFragment : BaseFragment() {

    private var initialQuery: String? = null
    /**
     * Filled only by the settings response; createRecycler needs it, so search results that arrive
     * before it are not shown.
     */
    private lateinit var categoryModel: CategoryModel

    private lateinit var mSearchView: SearchView
    /**
     * Set just before the submit handler writes the query back into the search view; if that write
     * fires onQueryTextSubmit again, the call finds the flag set, clears it and returns without
     * starting a second request.
     */
    internal var isProgrammSetQuery = false

    override fun setLAYOUT_ID(): Int {
        return R.layout.fragment_search
    }

    override fun firstInitView() {
        setProgressLayout(true)
        MyApp.getApi().getSettings().enqueue(object :
            MyCallbackResponse<CategoryModel>(activity!!, CategoryModel::class.java) {
            override fun onResponse(data: CategoryModel) {
                categoryModel = data
                // This call does not set isProgrammSetQuery, so if setQuery fires a submit, the
                // starting query is searched like a typed one.
                mSearchView.setQuery(initialQuery)
            }

            override fun onError() {

            }
        })
        mSearchView = baseActivity!!.findViewById(R.id.searchView)
    }

    fun createRecycler(newsModel: NewsModel) {
        try {
            if (context != null) {
                val recycler_view = rootView.findViewById(com.ixlelia.vesti.R.id.recycler_view) as RecyclerView
                val mLayoutManager = LinearLayoutManager(context)

                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                recycler_view.setHasFixedSize(true)

                // use a linear layout manager
                recycler_view.layoutManager = mLayoutManager

                // specify an adapter
                val mAdapter = SearchAdapter(
                    baseActivity!!,
                    newsModel,
                    categoryModel,
                    Glide.with(context!!)
                )
                recycler_view.adapter = mAdapter

            }
        } catch (e: UninitializedPropertyAccessException) {

        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("onResume")
        // Hidden here and restored in onPause, so the bar is gone only while this screen is in
        // front.
        activity!!.findViewById<View>(R.id.bottom_navigation).visibility = View.GONE
        mSearchView.visibility = View.VISIBLE
        mSearchView.setVoiceText("Говорите сейчас")

        mSearchView.setVersion(SearchView.VERSION_TOOLBAR)
        mSearchView.setVersionMargins(2001)
        mSearchView.setTheme(SearchView.THEME_LIGHT, true)
        mSearchView.setOnMenuClickListener(object : SearchView.OnMenuClickListener {
            override fun onMenuClick() {
                Log.d("onMenuClick")
                baseActivity!!.onBackPressed()
            }
        })


        mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                if (isProgrammSetQuery) {
                    isProgrammSetQuery = false
                    return true
                }
                Log.d("SUBMIT", query)
                Utils.hideKeyboard(activity!!)
                mSearchView.close(true)
                isProgrammSetQuery = true
                mSearchView.setQuery(query)
                MyApp.getApi().getSearch(query).enqueue(object :
                    MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onError() {
                        setProgressLayout(false)
                    }

                    override fun onResponse(body: NewsModel) {
                        setProgressLayout(false, true)
                        Log.d("search", body.data.size)
                        // An empty result still reaches createRecycler, so after the message the
                        // previous list is replaced by an empty one.
                        if (body.data.size == 0) {
                            showSimpleError("Ничего не нашли")
                        }
                        createRecycler(body)
                    }
                })
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                Log.d("CHANGE", newText)
                return true
            }
        })
    }

    override fun onPause() {
        super.onPause()
        activity!!.findViewById<View>(R.id.bottom_navigation).visibility = View.VISIBLE
    }

    companion object {

        @JvmStatic
        fun newInstance(query: String): SearchFragment {
            // Arguments survive fragment recreation. onCreate reads the query back from them.
            val fragment = SearchFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, query)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, initialQuery stays null.
        if (arguments != null) {
            initialQuery = arguments!!.getString(ARG_PARAM1)
        }
    }
}
