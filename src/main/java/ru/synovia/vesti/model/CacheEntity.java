package ru.synovia.vesti.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A cached response body, by request URL, with its Last-Modified header. */
@Entity
public class CacheEntity {
	@PrimaryKey
	@NonNull
	public String url = "";
	public String body;
	public String lastModified;
}
