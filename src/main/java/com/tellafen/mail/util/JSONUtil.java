/*
 * Copies the named JSON array into a String array, reading each element with getString, and
 * returns null when the key is absent.
 */
package com.tellafen.mail.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	public static String[] getStringArray(JSONObject obj, String name) throws JSONException {
		String[] ss = null;
		if (obj.has(name)) {
			JSONArray sendArr = obj.getJSONArray(name);
			ss = new String[sendArr.length()];
			for (int i = 0; i < ss.length; i++) {
				ss[i] = sendArr.getString(i);
			}
		}
		return ss;
	}
}
