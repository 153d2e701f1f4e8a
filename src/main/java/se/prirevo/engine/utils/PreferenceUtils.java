/*
 * Reads and writes typed values in the app's default shared preferences. Each setter opens an
 * editor and calls commit, which writes before returning. STEP_KEYS lists seven keys ordered from
 * today back to six days ago.
 */
package se.prirevo.engine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
	// @formatter:off
	public static final String[] STEP_KEYS	= {"stepsToday", "steps1DayAgo", "steps2DaysAgo", "steps3DaysAgo", "steps4DaysAgo", "steps5DaysAgo", "steps6DaysAgo"};
	// @formatter:on

	public static SharedPreferences getPreferences(Context context) {
		// Every helper goes through this, so all keys share one preferences file and one
		// namespace.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	// > Booleans
	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}
	
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	// > Strings
	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	// > Integers
	public static void putInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	/**
	 * Reading a key that was stored with a different type throws ClassCastException from
	 * SharedPreferences.
	 */
	public static int getInt(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	// > Float
	public static void putFloat(Context context, String key, float value) {
		getPreferences(context).edit().putFloat(key, value).commit();
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		return getPreferences(context).getFloat(key, defaultValue);
	}

	// > Long
	public static void putLong(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return getPreferences(context).getLong(key, defaultValue);
	}

	/**
	 * The installed version of a wallpaper is kept under its id.
	 */
	public static void setDownloadedVersion(Context context, String id, int version) {
		// The id itself is the key, so ids share the namespace with every other key here.
		putInt(context, id, version);
	}

	/**
	 * A null value removes the key.
	 */
	public static void save(Context context, String key, String value) {
		putString(context, key, value);
	}

	// > Remove
	public static void remove(Context context, String key) {
		// Removes a key of any type; later getters then return their default.
		getPreferences(context).edit().remove(key).commit();
	}
}
