package ru.synovia.vesti.model

import android.database.Cursor

/**
 * getCache, update and delete all pick rows by url.
 */
interface CacheDao {
    val cacheAll: Cursor?

    fun getCache(url: String?): CacheEntity?
    fun insertAll(vararg sections: CacheEntity?)
    fun update(url: String?, body: String?, lastmodified: String?)
    fun delete(url: String)
    fun deleteAll()
}
