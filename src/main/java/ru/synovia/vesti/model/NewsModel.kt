/*
 * Models a news list response whose items carry a category field that may arrive as a JSON array
 * of ints, as a single value, or not at all. CategoryDeserilizer first lets a plain Gson fill
 * every other field, then walks the raw "data" array in the same order and rebuilds mCategory for
 * each item as a list of ints.
 */
package ru.synovia.vesti.model

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.lang.reflect.Type

class NewsModel : Serializable {
    val data: ArrayList<ItemCategory> = ArrayList()

    inner class ItemCategory : Serializable {
        var vid = 0
        var id: String = ""
        var category_title: String = ""
        var duration: String = ""
        var title: String = ""
        var type: String = ""
        var date: String = ""
        var description: String = ""
        var picture: String = ""
        var html_body: String = ""
        // Not named after the JSON key, and Gson makes this inner class without running its
        // initialisers, so it is null until the deserializer sets it.
        var mCategory: List<Int> = ArrayList()
        var link: String = ""
    }

    class CategoryDeserilizer : JsonDeserializer<NewsModel> {
        override fun deserialize(
            json: JsonElement, typeOfT: Type,
            context: JsonDeserializationContext
        ): NewsModel {
            // A new Gson instance has none of the custom deserializers registered elsewhere, so
            // this call cannot re-enter this deserializer.
            val newsModel = Gson().fromJson(json, NewsModel::class.java)
            val jsonArray = json.asJsonObject["data"] as JsonArray
            // Index i in the raw array matches newsModel.data[i] because Gson fills the list in
            // array order; "data" must be present and an array for the cast above to succeed.
            for (i in 0 until jsonArray.size()) {
                val item = jsonArray[i].asJsonObject
                // Reset first so an item with no category, a JSON null, or a value that fails to
                // parse ends with an empty list instead of null.
                newsModel.data[i].mCategory = ArrayList()
                if (item.has("category")) {
                    val category = item["category"]
                    try {
                        // Example: "category": [3, 7] gives [3, 7]; "category": "5" takes the
                        // primitive branch and gives [5]; "" stays empty.
                        if (category.isJsonArray) {
                            val sCategoryType = object : TypeToken<ArrayList<Int?>?>() {}.type
                            val sCategory = Gson().fromJson<ArrayList<Int>>(category.toString(), sCategoryType)
                            newsModel.data[i].mCategory = sCategory
                        }
                        if (category.isJsonPrimitive) {
                            val categoryStr = category.asString
                            if (!TextUtils.isEmpty(categoryStr)) {
                                val sCategoryType = object : TypeToken<Int?>() {}.type
                                // A non-numeric string such as "abc" makes Gson throw here; the
                                // catch below leaves the empty list set above.
                                val sCategory = Gson().fromJson<Int>(categoryStr, sCategoryType)
                                val sCategories = ArrayList<Int>()
                                sCategories.add(sCategory)
                                newsModel.data[i].mCategory = sCategories
                            }
                        }
                    } catch (e: Exception) {
                        // malformed category values are ignored
                    }
                }
            }
            return newsModel
        }
    }
}
