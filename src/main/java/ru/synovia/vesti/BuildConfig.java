package ru.synovia.vesti;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.ixlelia.vesti";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "RELEASEVersion";
	public static final int VERSION_CODE = 520;
	public static final String VERSION_NAME = "5.2";
}
