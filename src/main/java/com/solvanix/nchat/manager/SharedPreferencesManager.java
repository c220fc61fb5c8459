package com.solvanix.nchat.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in the app's shared preferences, such as whether the groups or channels tab was
 * opened from the side menu (showing only the user's own groups or channels).
 */
public class SharedPreferencesManager {

	private static final String PREFERENCES_NAME = "nchat_preferences";
	private static SharedPreferencesManager _instance;
	private SharedPreferences preferences;

	private SharedPreferencesManager(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferencesManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new SharedPreferencesManager(context);
		}
		return _instance;
	}

	public void setSideMenuNavigation(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	/**
	 * False when the flag was never set.
	 */
	public boolean getSideMenuNavigation(String key) {
		return preferences.getBoolean(key, false);
	}
}
