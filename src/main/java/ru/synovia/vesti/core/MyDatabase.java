/*
 * Room database with the single CacheEntity table at schema version 1; Room generates the CacheDao
 * behind getCacheDao.
 */
package ru.synovia.vesti.core;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import ru.synovia.vesti.model.CacheDao;
import ru.synovia.vesti.model.CacheEntity;

@Database(entities = {CacheEntity.class}, version = 1)
public abstract class MyDatabase extends RoomDatabase {
	public abstract CacheDao getCacheDao();
}
