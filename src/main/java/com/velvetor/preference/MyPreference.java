/*
 * Wraps the private preferences file "velvetor". Each write opens an editor for a single key and
 * commits it.
 */
package com.velvetor.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file. An unset string reads as "", an unset int as 0.
 */
public class MyPreference {
	private static final String NAME = "velvetor";
	private SharedPreferences preferences;

	public MyPreference(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getStringValue(String key) {
		return preferences.getString(key, "");
	}

	public void commitStringValue(String key, String value) {
		// commit() writes the change on the calling thread before returning, unlike apply(), so a
		// following read in any process sees it.
		preferences.edit().putString(key, value).commit();
	}

	public int getIntValue(String key) {
		return preferences.getInt(key, 0);
	}

	public void commitIntValue(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void commitBooleanValue(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
