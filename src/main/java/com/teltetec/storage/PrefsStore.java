/*
 * Thin wrapper over the app's private SharedPreferences file "sjt". Each put or remove commits
 * synchronously before returning.
 */
package com.teltetec.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

	public final String prefsName = "sjt";
	
	private SharedPreferences prefs;
	
	public PrefsStore(Context context) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	public void putBoolean(String key, boolean value) {
		final SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(key, value);
		// commit writes to storage before returning; its success result is ignored.
		e.commit();
	}
	
	public void putString(String key, String value) {
		final SharedPreferences.Editor e = prefs.edit();
		e.putString(key, value);
		e.commit();
	}
	
	public boolean getBoolean(String key) {
		// An absent key reads as true.
		return prefs.getBoolean(key, true);
	}
	
	public String getString(String key) {
		// An absent key reads as null; ChatSessionDatabase parses the "session" value taken from
		// here.
		return prefs.getString(key, null);
	}
	
	public void remove(String key) {
		final SharedPreferences.Editor e = prefs.edit();
		e.remove(key);
		e.commit();
	}
	
}
