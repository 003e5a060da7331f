/*
 * Reads and writes string settings through one SharedPreferences store opened in private mode.
 */
package com.valnetor.batterycheck.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String preferences kept in the application's one preference file, so every screen that builds
 * a AppPreferences reads what any other screen stored.
 */
public class AppPreferences {

	private final SharedPreferences store;

	public AppPreferences(Context context) {
		store = context.getApplicationContext().getSharedPreferences(
				"com.valnetor.batterycheck", Context.MODE_PRIVATE);
	}

	public void putString(String key, String value) {
		// commit writes synchronously, so a value stored here is on disk before putString returns.
		store.edit().putString(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return store.getString(key, defaultValue);
	}
}
