/*
 * Reads and writes go through one private preferences file, lenient JSON accessors and Java
 * serialization into private app files. The JSON and file helpers turn failures into null,
 * defaults or a log line instead of throwing.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

/**
 * Preferences, JSON and saved-object helpers shared by the plugins. Preferences live in one file.
 */
public class Util implements RGDebugTags {

	private static final String PREF_NAME = "RGPluginsPref";

	public static void showLog(String msg) {
		// The tag is repeated inside the message, so the log line shows it even where the tag
		// column is hidden.
		Log.d(TAG, TAG + msg);
	}

	private static SharedPreferences getSharedPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void putStringInSharedPref(Context context, String key, String value) {
		// commit blocks until the write is stored and returns whether it succeeded; that result is
		// ignored here.
		getSharedPref(context).edit().putString(key, value).commit();
	}

	public static String getStringFromPref(Context context, String key) {
		// A missing key gives "", which callers such as the notification history parser treat as
		// no data.
		return getSharedPref(context).getString(key, "");
	}

	public static void putIntInSharedPref(Context context, String key, int value) {
		getSharedPref(context).edit().putInt(key, value).commit();
	}

	/**
	 * A key never written gives 0.
	 */
	public static int getIntFromSharedPref(Context context, String key) {
		return getSharedPref(context).getInt(key, 0);
	}

	/**
	 * Null or text that is not JSON gives null.
	 */
	public static JSONObject getJsonObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			showLog("Not a JSON: " + json);
			return null;
		}
	}

	public static String getStringFromJson(JSONObject jsonObject, String key) {
		return getStringFromJson(jsonObject, key, "");
	}

	public static String getStringFromJson(JSONObject jsonObject, String key, String defaultValue) {
		// optString gives the default only for an absent key; a number or boolean comes back as
		// its text.
		return jsonObject.optString(key, defaultValue);
	}

	/**
	 * An absent key gives false.
	 */
	public static boolean getBooleanFromJson(JSONObject jsonObject, String key) {
		return jsonObject.optBoolean(key);
	}

	public static void putValueInJsonObject(JSONObject jsonObject, String key, Object value) {
		try {
			jsonObject.put(key, value);
		} catch (Exception e) {
			RGPluginsLog.e(e);
		}
	}

	public static void serializeObject(Context context, Object object, String fileName) {
		// MODE_PRIVATE replaces any earlier file of that name. The object and everything it
		// references must be Serializable, or else the write fails and is only logged, and the
		// file may be left with only the stream header.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			out.writeObject(object);
		} catch (Exception e) {
			RGPluginsLog.e(e);
		}
	}

	/**
	 * A missing or unreadable file gives null.
	 */
	public static Object deserializeObject(Context context, String fileName) {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteSerializedObject(Context context, String fileName) {
		// Deleting a file that does not exist is not an error: deleteFile just returns false,
		// which is ignored here.
		context.deleteFile(fileName);
	}
}
