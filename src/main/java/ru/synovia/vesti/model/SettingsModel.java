package ru.synovia.vesti.model;

/** The remote config's "settings" value. */
public class SettingsModel {
	public String data_url;
	public String data_url_test;
}
