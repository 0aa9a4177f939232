/*
 * Preloads the app's feed data and reports once when it is done. The init block fetches settings,
 * stores the news and video category lists in Paper under "news" and "video", and then sends one
 * request per category plus four list requests. Every one of those requests calls countLoad on
 * success and on failure alike. countLoad invokes listener when the completed count reaches the
 * expected total. If the settings request itself fails, listener is invoked at once and nothing
 * else is requested. Constructing the class starts all of this work.
 */
package ru.synovia.vesti

import android.app.Activity
import io.paperdb.Paper
import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.NewsModel
import trikita.log.Log

class LoadVestiVideo(
    val activity: Activity,
    val listener: () -> Unit
) {
    /**
     * The expected number of completions. It stays 0 until settings arrive and is assigned before
     * any per-category request is enqueued, so no completion is compared against a stale total.
     */
    private var needLoad = 0
    /**
     * The number of completions so far, counting errors as well as successes.
     */
    private var currentLoad = 0

    init {
        MyApp.getApi().getSettings().enqueue(object : MyCallbackResponse<CategoryModel>(
            activity,
            CategoryModel::class.java
        ) {
            override fun onResponse(body: CategoryModel) {
                // The category lists are stored before the per-category requests are sent, so they
                // are saved even if every later request fails.
                Paper.book().write("news", body.categories.news)
                Paper.book().write("video", body.categories.video)

                // one request per category plus the favorite and "all" lists for news and video
                needLoad = body.categories.news.size + body.categories.video.size + 2 + 2

                for (cat in body.categories.news) {
                    MyApp.getApi().getNewsById(cat.id).enqueue(object : MyCallbackResponse<NewsModel>(
                        activity,
                        NewsModel::class.java
                    ) {
                        override fun onResponse(body: NewsModel) {
                            // The response body is not read here; only the completion is counted.
                            countLoad()
                        }

                        override fun onError() {
                            // Failures are counted too, so one failing category cannot stop the
                            // listener from firing.
                            countLoad()
                        }
                    })
                }

                for (cat in body.categories.video) {
                    MyApp.getApi().getVideoById(cat.id).enqueue(object : MyCallbackResponse<NewsModel>(
                        activity,
                        NewsModel::class.java
                    ) {
                        override fun onResponse(body: NewsModel) {
                            countLoad()
                        }

                        override fun onError() {
                            countLoad()
                        }

                    })
                }
                MyApp.getApi().getNewsFavorite().enqueue(object : MyCallbackResponse<NewsModel>(
                    activity,
                    NewsModel::class.java
                ) {
                    override fun onResponse(body: NewsModel) {
                        countLoad()
                    }

                    override fun onError() {
                        countLoad()
                    }
                })
                MyApp.getApi().newsAll.enqueue(object : MyCallbackResponse<NewsModel>(
                    activity,
                    NewsModel::class.java
                ) {
                    override fun onResponse(body: NewsModel) {
                        countLoad()
                    }

                    override fun onError() {
                        countLoad()
                    }
                })
                MyApp.getApi().videoFavorite.enqueue(object : MyCallbackResponse<NewsModel>(
                    activity,
                    NewsModel::class.java
                ) {
                    override fun onResponse(body: NewsModel) {
                        countLoad()
                    }

                    override fun onError() {
                        countLoad()
                    }

                })
                MyApp.getApi().getVideoAll().enqueue(object : MyCallbackResponse<NewsModel>(
                    activity,
                    NewsModel::class.java
                ) {
                    override fun onResponse(body: NewsModel) {
                        countLoad()
                    }

                    override fun onError() {
                        countLoad()
                    }
                })
            }

            override fun onError() {
                Log.d("getSettings onError")
                // Without settings there are no categories to wait for, so the caller is released
                // right away.
                listener.invoke()
            }
        })


    }

    /**
     * With 3 news and 2 video categories, needLoad is 3 + 2 + 4 = 9, and listener fires on the
     * ninth completion. With no categories, needLoad is 4. The test is equality, so listener fires
     * once, and any later completions do nothing.
     */
    fun countLoad() {
        currentLoad++
        if (currentLoad == needLoad) {
            listener.invoke()
        }
    }
}
