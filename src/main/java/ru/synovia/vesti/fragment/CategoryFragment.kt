/*
 * Shows the news or video items of one category in a RecyclerView inside a pull-to-refresh
 * container. onCreate reads the arguments that newInstance stores, firstInitView wires the views
 * and fills the list from CacheFirst, and a swipe calls loadDataFromServer, which picks an API
 * call from type and id_category. Each successful response reaches createRecycler, unless the
 * favorites filter finds the context gone. createRecycler keeps the model in listModel, builds a
 * layout manager, adapter and margin decoration for the screen width and orientation, and stops
 * the refresh spinner. For id_category -2 every path keeps only items whose category ids appear in
 * the favorites preference string, and onConfigurationChanged rebuilds from listModel and scrolls
 * back to the first fully visible item.
 */
package ru.synovia.vesti.fragment

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide

import io.paperdb.Paper

import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.SlidrActivity
import ru.synovia.vesti.adapter.MarginItemLandDecoration
import ru.synovia.vesti.adapter.MarginItemPhoneDecoration
import ru.synovia.vesti.adapter.MarginItemPortTableDecoration
import ru.synovia.vesti.adapter.NewsAdapter
import ru.synovia.vesti.adapter.VideoAdapter
import ru.synovia.vesti.api.CacheFirst
import ru.synovia.vesti.core.BaseFragment
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.model.NewsModel

import trikita.log.Log

/**
 * A simple [Fragment] subclass.
 * Use the [CategoryFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CategoryFragment : BaseFragment(){
    /**
     * Set only from ARG_PARAM1 in onCreate and read by firstInitView and createRecycler for
     * logging, so the fragment needs its arguments (as newInstance sets them) before the views are
     * built.
     */
    private lateinit var name_category: String
    /**
     * Branches compare only against TYPE.VESTI, so any other value, TYPE.VIDEO included, takes the
     * video paths.
     */
    private var type:String="vesti"
    /**
     * A positive value selects one category, -1 selects the newsAll or getVideoAll call and -2 the
     * favorites call; any other value, such as the default 0, makes loadDataFromServer send no
     * request.
     */
    private var id_category: Int = 0
    /**
     * Assigned in firstInitView; updateList checks isInitialized, but the other methods assume it
     * is already set.
     */
    internal lateinit var recyclerView: RecyclerView
    /**
     * Nullable, yet every use after firstInitView dereferences it with !!.
     */
    private var swipeContainer: SwipeRefreshLayout? = null
    /**
     * Holds the last model given to createRecycler, so onConfigurationChanged can rebuild the list
     * without a new request; it starts as an empty NewsModel.
     */
    private var listModel: NewsModel = NewsModel()
    /**
     * Each decoration is a single instance kept for the fragment's life, so createRecycler can
     * remove it by identity before adding one and repeated calls never stack margins.
     */
    private val marginItemLandDecoration = MarginItemLandDecoration()
    private val marginItemPortDecoration = MarginItemPortTableDecoration()
    private val marginItemPhoneDecoration = MarginItemPhoneDecoration()
    override fun setLAYOUT_ID(): Int {
        return R.layout.fragment_category
    }

    /**
     * If arguments is null, nothing is assigned and name_category stays uninitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            name_category = getString(ARG_PARAM1)
            type = getString(ARG_PARAM3)
            id_category = getInt(ARG_PARAM2)
        }
    }
    /**
     * Finds the swipe container and list in rootView, hooks the swipe gesture to a server reload,
     * and then fills the list from the cache.
     */
    override fun firstInitView() {
        Log.d("firstInitView",name_category)
        swipeContainer = rootView.findViewById(R.id.swipe_container)
        recyclerView = rootView.findViewById(com.ixlelia.vesti.R.id.recycler_view)
        swipeContainer!!.setOnRefreshListener { loadDataFromServer() }
        // Four entries alternating black and white give the colors the refresh indicator cycles
        // through.
        swipeContainer!!.setColorSchemeResources(R.color.black,
                R.color.white,
                R.color.black,
                R.color.white)
        loadDataFromCach()
    }

    /**
     * String values that type is compared with; only VESTI is tested directly.
     */
    internal object TYPE{
        const val VESTI="vesti"
        const val VIDEO="video"
    }

    /**
     * Returns without doing anything if baseActivity is null; errors from the cache are ignored,
     * so the list keeps what it showed before.
     */
    fun loadDataFromCach() {
        Log.d("ttttt loadDataFromCach")
        if (baseActivity == null) return

        if (type == TYPE.VESTI) {
            CacheFirst(baseActivity!!).getNews(id_category, object : CacheFirst.CallBack{
                override fun onResponse(body: NewsModel) {
                    // Favorites filter: an item is kept if any of its category ids, written as "d"
                    // + id + "a", is a substring of the stored string. With "d7a" stored and
                    // mCategory ["2","7"], id 2 gives "d2a", which is absent, and 7 gives "d7a",
                    // which matches. The break adds each item at most once.
                    if (id_category == -2) {
                        // The response arrives asynchronously; with no context the preferences
                        // can't be read, so the result is dropped.
                        if (context==null)return
                        val favoriteSharedPreferences = Utils.getSharedPreferences(context).getString(Utils.FAVORITE, "")
                        val modelfav = NewsModel()
                        for (i in body.data) {
                            for (j in 0 until i.mCategory.size) {
                                if (favoriteSharedPreferences.contains("d" + (i.mCategory[j].toInt()) + "a")) {
                                    modelfav.data.add(i)
                                    break
                                }

                            }
                        }
                        createRecycler(modelfav)
                    } else {
                        createRecycler(body)
                    }
                }

                override fun onError() {

                }
            })

        } else {
            // Same flow as the news branch, but through getVideo and the same favorites filter.
            CacheFirst(baseActivity!!).getVideo(id_category, object : CacheFirst.CallBack{
                override fun onResponse(body: NewsModel) {
                    if (id_category == -2) {
                        if (context==null)return
                        val favoriteSharedPreferences = Utils.getSharedPreferences(context).getString(Utils.FAVORITE, "")
                        val modelfav = NewsModel()
                        for (i in body.data) {
                            for (j in 0 until i.mCategory.size) {
                                if (favoriteSharedPreferences.contains("d" + i.mCategory[j].toInt() + "a")) {
                                    modelfav.data.add(i)
                                    break
                                }

                            }
                        }
                        createRecycler(modelfav)
                    } else {
                        createRecycler(body)
                    }
                }

                override fun onError() {

                }
            })
        }
    }
    /**
     * Chooses a request from type and id_category; each success goes to createRecycler, which also
     * stops the spinner.
     */
    fun loadDataFromServer() {
        Log.d("ttttt loadDataFromServer")
        if (type == TYPE.VESTI) {
            if (id_category > 0) {
                val call = MyApp.getApi().getNewsById(id_category)
                // activity!! is read when the request starts, so this assumes the fragment is
                // attached at swipe time.
                call.enqueue(object : MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onResponse(body: NewsModel) {
                        createRecycler(body)
                    }

                    // On failure only the spinner stops; the list keeps its previous content.
                    override fun onError() {
                        swipeContainer!!.isRefreshing = false
                    }
                })
            } else if (id_category == -1) {

                val call = MyApp.getApi().newsAll
                call.enqueue(object : MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onResponse(body: NewsModel) {
                        createRecycler(body)
                    }

                    override fun onError() {
                        swipeContainer!!.isRefreshing = false
                    }
                })
            } else if (id_category == -2) {
                // The favorites list from the server is still filtered locally against the stored
                // category ids before it is shown.
                val call = MyApp.getApi().getNewsFavorite()
                call.enqueue(object : MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onResponse(body: NewsModel) {
                        if (context==null)return
                        val favoriteSharedPreferences = Utils.getSharedPreferences(context).getString(Utils.FAVORITE, "")
                        val modelfav = NewsModel()
                        for (i in body.data) {
                            for (j in 0 until i.mCategory.size) {
                                if (favoriteSharedPreferences.contains("d" + (i.mCategory[j].toInt()) + "a")) {
                                    modelfav.data.add(i)
                                    break
                                }

                            }
                        }
                        createRecycler(modelfav)
                    }

                    override fun onError() {
                        swipeContainer!!.isRefreshing = false
                    }
                })
            }
        } else {
            if (id_category > 0) {
                val call = MyApp.getApi().getVideoById(id_category)
                call.enqueue(object : MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onResponse(body: NewsModel) {
                        createRecycler(body)
                    }

                    override fun onError() {
                        swipeContainer!!.isRefreshing = false
                    }
                })
            } else if (id_category == -1) {

                // Video counterpart of the -1 case.
                val call = MyApp.getApi().getVideoAll()
                call.enqueue(object : MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onResponse(body: NewsModel) {
                        createRecycler(body)
                    }

                    override fun onError() {
                        swipeContainer!!.isRefreshing = false
                    }
                })
            } else if (id_category == -2) {
                // Video favorites are filtered the same way as news favorites.
                val call = MyApp.getApi().videoFavorite
                call.enqueue(object : MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onResponse(body: NewsModel) {
                        if (context==null)return
                        val favoriteSharedPreferences = Utils.getSharedPreferences(context).getString(Utils.FAVORITE, "")
                        val modelfav = NewsModel()
                        for (i in body.data) {
                            for (j in 0 until i.mCategory.size) {
                                if (favoriteSharedPreferences.contains("d" + i.mCategory[j].toInt() + "a")) {
                                    modelfav.data.add(i)
                                    break
                                }

                            }
                        }
                        createRecycler(modelfav)
                    }

                    override fun onError() {
                        swipeContainer!!.isRefreshing = false
                    }
                })
            }
        }
    }

    /**
     * Rebuilds the layout manager, adapter and decoration on every call, so it serves the first
     * load, reloads and configuration changes.
     */
    fun createRecycler(newsModel: NewsModel) {
        Log.d(name_category, newsModel.data.size)
        //перезаписывем главную переменную
        listModel = newsModel
        try {
            if (context != null) {
                // Used only for video lists on screens narrower than the 595 threshold.
                val llm = LinearLayoutManager(context)
                recyclerView.setHasFixedSize(true)
                if (type == TYPE.VESTI) {
                    // News uses a 4-span grid, and the lookup below decides how many spans each
                    // position takes.
                    val layoutManager = GridLayoutManager(context, 4)
                    layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int = run {
                            // Orientation and smallest width are read on every call, so span sizes
                            // follow the current configuration.
                            val  mOrientation = baseActivity!!.resources.configuration.orientation
                            //бульдозер на планшете
                            if (Utils.getSmallWidth(baseActivity) >= 595)
                                // Wide landscape: position 0 takes 4 spans, positions 1–4 take 1
                                // each (four in a row), and from 5 on 2 each (two in a row). Wide
                                // portrait: 0 takes 4 and the rest 2.
                                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    when {
                                        position == 0 -> 4
                                        position > 4 -> 2
                                        else -> 1
                                    }
                                } else (
                                        if (position == 0) 4 else 2
                                        )
                            else {
                                //бульдозер на смартфоне
                                when {
                                    // Phone: positions 0 and 5 onward fill the row, while
                                    // positions 1–4 take half, giving two rows of two.
                                    position == 0 || position > 4 -> 4
                                    else -> 2
                                }
                            }
                        }
                    }


                    recyclerView.layoutManager = layoutManager
                    // On a tap the whole list is written to Paper under "NEWS", the view's tag is
                    // cast to Int as an index into newsModel.data, and SlidrActivity starts with
                    // that item, the flag and the type.
                    val adapter = NewsAdapter(newsModel, Glide.with(activity!!),
                            View.OnClickListener { v ->
                                Paper.book().write("NEWS", newsModel);

                                val itemCategory = newsModel.data[v!!.tag as Int]
                                val intent = Intent(activity,SlidrActivity::class.java)
                                intent.putExtra("ARTICLE", itemCategory)
                                intent.putExtra("NEWS", true)
                                intent.putExtra("TYPE", type)
                                startActivity(intent)
                            })
                    recyclerView.adapter = adapter
                } else {
                    // Wide screens show video in a 2-span grid with the first item across the full
                    // width; narrow screens use the plain vertical list.
                    if (Utils.getSmallWidth(baseActivity) >= 595) {
                        val layoutManager = GridLayoutManager(context, 2)
                        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int = run {
                                if (position == 0) 2
                                else 1
                            }
                        }
                        recyclerView.layoutManager = layoutManager
                    } else {
                        recyclerView.layoutManager = llm
                    }
                    // Same click flow as the news adapter, with the tag indexing the video item.
                    val videoAdapter = VideoAdapter(newsModel, Glide.with(context!!),
                            View.OnClickListener { view ->


                                Paper.book().write("NEWS", newsModel);

                                val itemVideo = newsModel.data[view!!.tag as Int]
                                val intent = Intent(activity,SlidrActivity::class.java)
                                intent.putExtra("ARTICLE", itemVideo)
                                intent.putExtra("TYPE", type)
                                intent.putExtra("NEWS", true)
                                startActivity(intent)
                            })
                    recyclerView.adapter = videoAdapter
                }


                //decoration
                recyclerView.removeItemDecoration(marginItemLandDecoration)
                // All three decorations are removed first, so only the one chosen below stays
                // attached.
                recyclerView.removeItemDecoration(marginItemPortDecoration)
                recyclerView.removeItemDecoration(marginItemPhoneDecoration)
                // Wide landscape news gets the landscape margins and every other wide case the
                // portrait-tablet margins; narrow screens decorate only news, so narrow video has
                // none.
                if (Utils.getSmallWidth(baseActivity) >= 595) {////////////////большой экран
                    if (!Utils.isPortrate(baseActivity) && type == TYPE.VESTI) {
                        recyclerView.addItemDecoration(marginItemLandDecoration)
                    } else {
                        recyclerView.addItemDecoration(marginItemPortDecoration)
                    }

                } else { //маленький экран
                    if (type == TYPE.VESTI) {
                        recyclerView.addItemDecoration(marginItemPhoneDecoration)
                    }

                }
            }
        } catch (e: UninitializedPropertyAccessException) {
            // Thrown when a response reaches here before firstInitView has assigned recyclerView;
            // it is logged and the spinner is still reset below.
            Log.e(e)
        }

        // Runs after every call, rendered or not, so any successful load ends the pull-to-refresh.
        swipeContainer!!.isRefreshing = false
    }

    /**
     * Refreshes bookmark state in whichever adapter is attached, without reloading data; it does
     * nothing before the list exists or without an adapter.
     */
    override fun updateList() {
        if (!this::recyclerView.isInitialized || recyclerView==null)return
        if (recyclerView?.adapter!=null)
            with(recyclerView.adapter!!) {
                Log.d("notifyDataSetChanged")
                if (this is NewsAdapter) updateBookmarks()
                if (this is VideoAdapter) updateBookmarks()
            }

    }

    /**
     * Reloads only when this fragment shows favorites (-2); errors are ignored and the spinner is
     * not touched.
     */
    fun updateFavorite() {
        if (id_category == -2) {
            if (type == TYPE.VESTI) {
                val call = MyApp.getApi().getNewsFavorite()
                call.enqueue(object : MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onResponse(body: NewsModel) {
                        if (context==null)return
                        val favoriteSharedPreferences = Utils.getSharedPreferences(context).getString(Utils.FAVORITE, "")
                        val modelfav = NewsModel()
                        for (i in body.data) {
                            for (j in 0 until i.mCategory.size) {
                                if (favoriteSharedPreferences.contains("d" + i.mCategory[j].toInt() + "a")) {
                                    modelfav.data.add(i)
                                    break
                                }

                            }
                        }
                        createRecycler(modelfav)
                    }

                    override fun onError() {

                    }
                })
            } else {
                val call = MyApp.getApi().videoFavorite
                call.enqueue(object : MyCallbackResponse<NewsModel>(activity!!, NewsModel::class.java) {
                    override fun onResponse(body: NewsModel) {
                        if (context==null)return
                        val favoriteSharedPreferences = Utils.getSharedPreferences(context).getString(Utils.FAVORITE, "")
                        val modelfav = NewsModel()
                        for (i in body.data) {
                            for (j in 0 until i.mCategory.size) {
                                if (favoriteSharedPreferences.contains("d" + i.mCategory[j].toInt() + "a")) {
                                    modelfav.data.add(i)
                                    break
                                }
                            }
                        }
                        createRecycler(modelfav)
                    }

                    override fun onError() {

                    }
                })
            }
        }
    }

    /**
     * Runs only once an adapter is set, which also means createRecycler has set a layout manager;
     * the scroller targets position 0 and snaps that item to the top edge.
     */
    fun scrollToTop() {
        if (recyclerView!!.adapter != null) {
            val smoothScroller = object : LinearSmoothScroller(context) {
                override fun getVerticalSnapPreference(): Int {
                    return LinearSmoothScroller.SNAP_TO_START

                }
            }

            smoothScroller.targetPosition = 0
            recyclerView!!.layoutManager!!.startSmoothScroll(smoothScroller)
            recyclerView!!.smoothScrollBy(0, 0)

        }
    }

    /**
     * Empty override, so this fragment adds no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    }

    override fun onStop() {
        super.onStop()
        Log.d("firstInitView onStop")
    }

    override fun onResume() {
        super.onResume()
        // Clears the title on every resume.
        setTitle("")
        Log.d("onResume", id_category)
    }

    /**
     * The first fully visible position is read before the rebuild, because createRecycler installs
     * a new layout manager. Since GridLayoutManager extends LinearLayoutManager, both checks
     * return the same value. If item 6 was first fully visible, the list scrolls back to 6.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d("firstInitView onConfigurationChanged")
        val layoutManager = recyclerView.layoutManager
        var position = 0
        if (layoutManager is LinearLayoutManager) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition()

        }
        if (layoutManager is GridLayoutManager) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition()

        }
        createRecycler(listModel)
        recyclerView.scrollToPosition(position)
    }


    /**
     * Keys under which newInstance stores the name, id and type, which onCreate reads back.
     */
    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        private const val ARG_PARAM3 = "param3"


        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param name_category Category name.
         * @param id_category Category id.
         * @param type Content type.
         * @return A new instance of fragment CategoryFragment.
         */
        @JvmStatic fun newInstance(name_category: String, id_category: Int, type: String): CategoryFragment {
             // The arguments bundle survives fragment re-creation, so onCreate can always read
             // these values back.
             val fragment = CategoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, name_category)
                    putInt(ARG_PARAM2, id_category)
                    putString(ARG_PARAM3, type)
                }
            }
            return fragment
        }
    }
}
