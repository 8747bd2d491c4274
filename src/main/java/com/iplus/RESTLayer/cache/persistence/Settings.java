package com.iplus.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Key/value settings kept in the app's SQLite database SETTINGS_DB. Like RawDataEventsDB, every
 * method opens its own connection and closes it before returning.
 */
public class Settings {

	private static final String DB_NAME = "SETTINGS_DB";
	private static final String TAG = "SETTINGS";
	Context context;

	public Settings(Context ctx) {
		context = ctx;
	}

	private SQLiteDatabase open() {
		SQLiteDatabase myDB = context.openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
		myDB.execSQL("CREATE TABLE IF NOT EXISTS settings"
				+ "( key TEXT PRIMARY KEY, value1 TEXT, value2 TEXT )");
		return myDB;
	}

	/**
	 * Stores the setting, replacing any earlier entry with the same key.
	 */
	public boolean newSetting(String key, String value1, String value2) {
		try {
			SQLiteDatabase myDB = open();
			myDB.execSQL("INSERT OR REPLACE INTO settings VALUES (?, ?, ?)",
					new Object[]{ key, value1, value2 });
			myDB.close();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Could not save setting " + key + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The entry stored under key, or null when the key was never stored.
	 */
	public SettingsDBEntry getSettingFromKey(String key) {
		try {
			SQLiteDatabase myDB = open();
			Cursor c = myDB.rawQuery("SELECT key, value1, value2 FROM settings WHERE key = ?", new String[]{ key });
			SettingsDBEntry entry = null;
			if (c.moveToFirst()) {
				entry = new SettingsDBEntry();
				entry.key = c.getString(0);
				entry.value1 = c.getString(1);
				entry.value2 = c.getString(2);
			}
			c.close();
			myDB.close();
			return entry;
		} catch (Exception e) {
			Log.d(TAG, "Could not read setting " + key + ": " + e.getMessage());
			return null;
		}
	}
}
