package com.iplus.RESTLayer.cache.persistence;

/**
 * One stored setting: its key and two values.
 */
public class SettingsDBEntry {
	public String key;
	public String value1;
	public String value2;
}
