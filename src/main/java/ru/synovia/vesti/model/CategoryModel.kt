/*
 * Serializable holder for news and video category lists, each entry a title and numeric id, plus
 * channel settings with data and stream URLs and a request period.
 */
package ru.synovia.vesti.model

import java.io.Serializable

class CategoryModel : Serializable {
    val categories: TypeCategory = TypeCategory()
    val channel: ChannelModel = ChannelModel()

    inner class ItemCategory(var title: String, var id: Int) : Serializable
    inner class ChannelModel : Serializable {
        val data_url: String = ""
        val direct_stream: String = ""
        /**
         * The setter is private, so code outside ChannelModel can only read this value.
         */
        var request_period = 0
            private set
        val use_for_live: String = ""
    }

    inner class TypeCategory : Serializable {
        val news: ArrayList<ItemCategory> = ArrayList()
        val video: ArrayList<ItemCategory> = ArrayList()
    }
}
