/*
 * Declares the Retrofit endpoints that the feeds come from. Relative paths resolve against the
 * client's base URL, and {id} is filled from the category id, e.g. 7 gives video_id_7.json.
 * Methods taking @Url fetch an absolute address given at call time. getSearch hard-codes a full
 * address, so it bypasses the base URL.
 */
package ru.synovia.vesti.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.LiveModel
import ru.synovia.vesti.model.NewsModel

interface CategoryApi {

    @get:GET("news_last.json")
    val newsAll: Call<NewsModel>

    @GET("video_last.json")
    fun getVideoAll(): Call<NewsModel>

    @get:GET("favorite_video.json")
    val videoFavorite: Call<NewsModel>

    @GET("news_id_{id}.json")
    fun getNewsById(@Path("id") idCategory: Int): Call<NewsModel>

    @GET("video_id_{id}.json")
    fun getVideoById(@Path("id") idCategory: Int): Call<NewsModel>

    /**
     * The whole request address comes from the caller, so the base URL is not prepended.
     */
    @GET
    fun getArticleById(@Url url: String): Call<NewsModel.ItemCategory>

    @GET
    fun getArticleVideoById(@Url url: String): Call<NewsModel.ItemCategory>

    @GET
    fun getUrlForLive(@Url firebaseUrl: String): Call<LiveModel>

    @GET("favorite_news.json")
    fun getNewsFavorite(): Call<NewsModel>

    @GET("https://search-api.example/search")
    fun getSearch(@Query("query") query: String): Call<NewsModel>

    @GET("settings.json")
    fun getSettings(): Call<CategoryModel>
}
