/*
 * Serves news and video lists for a category by showing cached data first and using the network
 * only when nothing was cached. Each getter builds a feed URL from a stored base URL and a file
 * name chosen by the category id. It then starts loadDB for that URL and enqueues the matching API
 * call. loadDB reads the cached body on a background thread through RoomThread, returns the parsed
 * NewsModel on the UI thread, and sets isHaveCache. The network callback reads that flag when its
 * response arrives and forwards the response only if the flag is false.
 */
package ru.synovia.vesti.api

import android.app.Activity

import com.google.gson.Gson

import io.paperdb.Paper

import retrofit2.Call

import ru.synovia.vesti.BuildConfig
import ru.synovia.vesti.MyApp
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.core.MyDatabase
import ru.synovia.vesti.core.RoomThread
import ru.synovia.vesti.model.NewsModel

import trikita.log.Log

/**
 * Each instance keeps one isHaveCache flag, which every request started through it reads and
 * writes.
 */
class CacheFirst(private val activity: Activity) {
    /**
     * Written on RoomThread's background thread in loadDB and read in the network callback, so its
     * value depends on which of the two finishes first.
     */
    private var isHaveCache = false

    fun getNews(idCategory: Int, callBack: CallBack) {
        Log.d("ttttt getNews")

        // the build variant decides which stored server url key is read
        val urlKey = if (BuildConfig.FLAVOR == "TESTVersion") "data_url_test" else "url_server"
        // A fresh install with nothing stored under the key falls back to the default base URL, so
        // file names are appended to that.
        var url: String = Paper.book().read(if (BuildConfig.FLAVOR == "RELEASEVersion") "url_server" else urlKey, "https://storage-mobile-app.example/")

        val call: Call<NewsModel>
        // The id picks the feed: -2 means favorites, -1 means latest, and any other id names a
        // category, e.g. 5 gives news_id_5.json.
        when (idCategory) {
            // favorites
            -2 -> {
                url += "favorite_news.json"
                loadDB(url, callBack)
                call = MyApp.getApi().getNewsFavorite()
            }
            // all latest
            -1 -> {
                url += "news_last.json"
                loadDB(url, callBack)
                call = MyApp.getApi().newsAll
            }
            else -> {
                url += "news_id_$idCategory.json"
                loadDB(url, callBack)
                call = MyApp.getApi().getNewsById(idCategory)
            }
        }

        call.enqueue(object : MyCallbackResponse<NewsModel>(activity, NewsModel::class.java) {
            override fun onResponse(response: NewsModel) {
                Log.d("http enqueue onResponse isHaveCache=", isHaveCache)

                // When a cache hit already went to the callback, the fresher network copy is
                // dropped, not shown a second time.
                if (!isHaveCache)
                    callBack.onResponse(response)
            }

            // Network failures are ignored here, and CallBack.onError is never called from this
            // class.
            override fun onError() {}
        })
    }

    /**
     * Works the same as getNews but uses the video feeds, e.g. id 3 reads video_id_3.json.
     */
    fun getVideo(idCategory: Int, callBack: CallBack) {
        // the build variant decides which stored server url key is read
        val urlKey = if (BuildConfig.FLAVOR == "TESTVersion") "data_url_test" else "url_server"
        var url: String = Paper.book().read(if (BuildConfig.FLAVOR == "RELEASEVersion") "url_server" else urlKey, "https://storage-mobile-app.example/")

        val call: Call<NewsModel>
        when (idCategory) {
            // favorites
            -2 -> {
                url += "favorite_video.json"
                loadDB(url, callBack)
                call = MyApp.getApi().videoFavorite
            }
            // all latest
            -1 -> {
                url += "video_last.json"
                loadDB(url, callBack)
                call = MyApp.getApi().getVideoAll()
            }
            else -> {
                url += "video_id_$idCategory.json"
                loadDB(url, callBack)
                call = MyApp.getApi().getVideoById(idCategory)
            }
        }

        call.enqueue(object : MyCallbackResponse<NewsModel>(activity, NewsModel::class.java) {
            override fun onResponse(response: NewsModel) {
                Log.d("http enqueue onResponse isHaveCache=", isHaveCache)

                if (!isHaveCache)
                    callBack.onResponse(response)
            }

            override fun onError() {}
        })
    }

    /**
     * onResponse can fire once from the cache and, when nothing was cached, once from the network.
     */
    interface CallBack {
        fun onError()
        fun onResponse(data: NewsModel)
    }

    private fun loadDB(url: String, callBack: CallBack) {
        RoomThread<NewsModel>(activity,
            object : RoomThread.InBackground<NewsModel> {
                override fun doInBackground(db: MyDatabase): NewsModel? {

                    try {
                        val cache = MyApp.getDB().cacheDao.getCache(url.replace("http:", "https:"))
                        if (cache != null) {
                            isHaveCache = true
                            return Gson().fromJson(cache.body, NewsModel::class.java)
                        }
                    } catch (e: Exception) {
                        Log.e(url, e)
                    }

                    // Reached when there is no row or the read or parse threw, so the flag tells
                    // the network callback to deliver its response.
                    isHaveCache = false
                    return null
                }
            }, object : RoomThread.InForeground<NewsModel> {
            override fun runOnUIThread(result: NewsModel?) {
                Log.d("loadDB runOnUIThread", result)
                // A null result means no cache, so nothing is delivered here and the UI waits for
                // the network response.
                if (result != null)
                    callBack.onResponse(result)
            }
        })
    }
}
