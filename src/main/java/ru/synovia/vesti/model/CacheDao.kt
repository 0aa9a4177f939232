/*
 * Room data-access interface for cached responses stored as CacheEntity rows keyed by url, with
 * lookups, inserts, body updates and deletes.
 */
package ru.synovia.vesti.model

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CacheDao {
    @get:Query("SELECT * FROM CacheEntity")
    val cacheAll: Cursor?

    @Query("SELECT * FROM CacheEntity WHERE url = :url")
    fun getCache(url: String?): CacheEntity?
    @Insert
    fun insertAll(vararg entities: CacheEntity)
    /**
     * Rewrites an existing row only; if no row has this url nothing changes, so insertAll must
     * create it first.
     */
    @Query("UPDATE CacheEntity SET body = :body, lastModified = :lastmodified WHERE url = :url")
    fun update(url: String?, body: String?, lastmodified: String?)
    @Query("DELETE FROM CacheEntity WHERE url = :url")
    fun delete(url: String)
    @Query("DELETE FROM CacheEntity")
    fun deleteAll()
}
