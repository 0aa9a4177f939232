/*
 * Feeds Glide's list preloader: for a list position it yields that news item's picture URL, or
 * nothing when the URL is empty, and it turns each URL into a Glide load request.
 */
package ru.synovia.vesti

import android.text.TextUtils

import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

import ru.synovia.vesti.model.NewsModel

class MyPreloadModelProviderK (private val list: NewsModel, private val glide: RequestManager): ListPreloader.PreloadModelProvider<String> {

    override fun getPreloadItems(position: Int): List<String> {
        val url: String = list.data[position].picture
        return if (TextUtils.isEmpty(url)) emptyList() else listOf(url)
    }


    override fun getPreloadRequestBuilder(url: String): RequestBuilder<*> {
        return glide.load(url)
    }

}
