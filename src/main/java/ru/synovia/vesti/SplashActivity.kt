/*
 * Waits for the remote config, then loads the settings and warms several feeds before opening
 * MainActivity. Once the config callback fires, the settings request stores the "news" and "video"
 * category lists with Paper. It then starts one request per category plus four fixed feed
 * requests. Every one of those requests calls countLoad whether it succeeds or fails, and the
 * activity moves on when the count reaches the expected total, passing along any extras it was
 * launched with.
 */
package ru.synovia.vesti

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import io.paperdb.Paper

import ru.synovia.vesti.core.MyCallbackResponse
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.NewsModel

import trikita.log.Log

class SplashActivity : AppCompatActivity() {
    /**
     * Counts finished feed requests, successful or not; only countLoad changes it.
     */
    private var currentLoad = 0
    /**
     * Expected number of feed requests, set once the settings arrive; until then it is 0.
     */
    var needLoad = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MyApp
        val remoteConfig = object : MyApp.RemoteConfig {
            override fun onRemoteConfig() {
                val app = application as MyApp
                app.removeOnRemoteConfig()
                MyApp.getApi().getSettings().enqueue(object :
                    MyCallbackResponse<CategoryModel>(this@SplashActivity, CategoryModel::class.java) {
                    override fun onError() {
                        Log.d("getSettings onError")
                        // A settings failure relaunches with `intent` and finishes this instance,
                        // so the whole load is tried again from the start.
                        startActivity(intent)
                        finish()
                    }

                    override fun onResponse(body: CategoryModel) {
                        // The category lists are saved before any feed request is sent, so they
                        // are stored even if the feed requests fail.
                        Paper.book().write("news", body.categories.news)
                        Paper.book().write("video", body.categories.video)
                        // One request per news category and per video category, plus the two news
                        // and two video feeds started below: 3 news and 2 video categories give 3
                        // + 2 + 2 + 2 = 9.
                        needLoad = body.categories.news.size + body.categories.video.size + 2 + 2
                        for (item: CategoryModel.ItemCategory in body.categories.news) {
                            // The response body is not used here; each completion, success or
                            // error, only advances the counter.
                            MyApp.getApi().getNewsById(item.id).enqueue(object : MyCallbackResponse<NewsModel>(this@SplashActivity, NewsModel::class.java) {
                                override fun onError() {
                                    countLoad()
                                }

                                override fun onResponse(body: NewsModel) {
                                    countLoad()
                                }
                            })
                        }
                        for (item: CategoryModel.ItemCategory in body.categories.video) {
                            MyApp.getApi().getVideoById(item.id).enqueue(object : MyCallbackResponse<NewsModel>(this@SplashActivity, NewsModel::class.java) {
                                override fun onError() {
                                    countLoad()
                                }

                                override fun onResponse(body: NewsModel) {
                                    countLoad()
                                }
                            })
                        }
                        MyApp.getApi().getNewsFavorite().enqueue(object : MyCallbackResponse<NewsModel>(this@SplashActivity, NewsModel::class.java) {
                            override fun onError() {
                                countLoad()
                            }

                            override fun onResponse(body: NewsModel) {
                                countLoad()
                            }
                        })
                        MyApp.getApi().newsAll.enqueue(object : MyCallbackResponse<NewsModel>(this@SplashActivity, NewsModel::class.java) {
                            override fun onError() {
                                countLoad()
                            }

                            override fun onResponse(body: NewsModel) {
                                countLoad()
                            }
                        })
                        MyApp.getApi().videoFavorite.enqueue(object : MyCallbackResponse<NewsModel>(this@SplashActivity, NewsModel::class.java) {
                            override fun onError() {
                                countLoad()
                            }

                            override fun onResponse(body: NewsModel) {
                                countLoad()
                            }

                        })
                        MyApp.getApi().getVideoAll().enqueue(object : MyCallbackResponse<NewsModel>(this@SplashActivity, NewsModel::class.java) {
                            override fun onError() {
                                countLoad()
                            }

                            override fun onResponse(body: NewsModel) {
                                countLoad()
                            }
                        })
                    }
                })
            }
        }
        app.setOnRemoteConfig(remoteConfig)
        // A restart after a settings error finds the remote config already loaded, and its
        // callback comes only once per process, so the settings load starts at once.
        if (app.isLoadFirebaseRemoteConfig) remoteConfig.onRemoteConfig()
    }

    /**
     * Runs once for each completed request. The equality check matches on exactly one call, the
     * needLoad-th, and that call starts MainActivity with this activity's extras copied over. For
     * example, with needLoad 9 the ninth call launches it, and later calls only raise the counter.
     */
    fun countLoad() {
        currentLoad++
        if (currentLoad == needLoad) {
            val intentNew = Intent(this, MainActivity::class.java)
            if (intent.extras != null) intentNew.putExtras(intent.extras!!)
            startActivity(intentNew)
            finish()
        }
    }
}
