/*
 * Handles Retrofit results for bodies of type T and keeps a Room copy of each successful body,
 * keyed by request URL. A successful reply is turned into JSON by Gson and written on a background
 * RoomThread. It is then passed to the subclass through the one-argument onResponse. A 304 reply
 * or an unresolved-host failure reads the stored JSON back on a RoomThread tied to the activity
 * and delivers it on the UI thread, or calls onError when nothing is stored. Every other outcome
 * calls onError and shows a toast.
 */
package ru.synovia.vesti.core

import android.app.Activity
import android.widget.Toast

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.synovia.vesti.MyApp
import ru.synovia.vesti.model.CacheEntity

import trikita.log.Log

/**
 * Retrofit callback that caches successful bodies by request URL when the server sends
 * Last-Modified. It serves the cached copy on a 304 or when the host cannot be resolved. `bodyClass` is
 * the class Gson uses to rebuild T from the cache.
 */
abstract class MyCallbackResponse<T>(private val context: Activity, private val bodyClass: Class<T>) : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        Log.d(response.raw().request().url(), response.code(), response.isSuccessful, response.headers()["Last-Modified"])
        if (response.isSuccessful) {
            if (response.headers()["Last-Modified"] != null) {
                // The write happens only when Last-Modified is present; `!!` on body means a
                // successful reply with no body throws here, before the subclass is called.
                this.saveToDB(response.body()!!, response.raw().request().url().toString(), response.headers()["Last-Modified"]!!)
            }
            onResponse(response.body()!!)
        } else {
            if (response.code() == 304) {
                // A 304 carries no body, so the stored copy for the same URL is delivered instead.
                this.loadDB(response.raw().request().url().toString())
            } else {
                onError()
                Log.d("onError", "$response" + ".code() " + "$response" + ".errorBody()")
                Toast.makeText(context, "$response" + ".code() " + "$response" + ".errorBody()", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        Log.d("onFailure", call.request().url().toString(), t)
        if (t.message != null) {
            // Only a failure whose message contains this text falls back to the cache; a null
            // message or any other text goes to onError.
            if (t.message!!.contains("Unable to resolve host")) {
                loadDB(call.request().url().toString())
            } else {
                onError()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        } else {
            onError()
            Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
        }
    }

    abstract fun onResponse(body: T)

    abstract fun onError()

    private fun saveToDB(body: T, url: String, lastModified: String) {
        val entity = CacheEntity()
        entity.body = Gson().toJson(body)
        entity.url = url
        entity.lastModified = lastModified
        RoomThread(object : RoomThread.InBackground<CacheEntity> {
            override fun doInBackground(db: MyDatabase): CacheEntity? {
                try {
                    // The existing row is looked up with the URL's http: prefix rewritten to
                    // https:, while the insert and update use entity.url unchanged.
                    val cache = MyApp.getDB().cacheDao.getCache(entity.url.replace("http:", "https:"))
                    if (cache == null) {
                        MyApp.getDB().cacheDao.insertAll(entity)
                    } else {
                        MyApp.getDB().cacheDao.update(entity.url, entity.body, entity.lastModified)
                    }

                    // Returns the row found before the write, or null when the URL was new; no
                    // foreground callback consumes it.
                    return cache
                } catch (e: Exception) {
                    Log.e(entity.url, e)
                    // If the lookup or write throws, any row for the URL is deleted and the entity
                    // is inserted fresh.
                    MyApp.getDB().cacheDao.delete(entity.url)
                    MyApp.getDB().cacheDao.insertAll(entity)
                }

                return null
            }
        })
    }


    private fun loadDB(url: String) {
        RoomThread(context, object : RoomThread.InBackground<T> {
            override fun doInBackground(db: MyDatabase): T? {
                val cache = MyApp.getDB().cacheDao.getCache(url.replace("http:", "https:"))
                val gson = Gson()
                // Null when nothing is cached for the URL. Otherwise the stored JSON is parsed
                // back as `bodyClass`.
                return if (cache == null) null else gson.fromJson<T>(cache.body, bodyClass)
            }
        }, object : RoomThread.InForeground<T> {
            override fun runOnUIThread(result: T) {
                // Null means loadDB found no cached row, so the subclass gets onError instead of a
                // body.
                if (result == null) {
                    onError()
                } else {
                    onResponse(result)
                }
            }
        })
    }
}
