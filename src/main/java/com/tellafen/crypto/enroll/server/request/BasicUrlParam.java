/*
 * Collects key/value pairs as strings and renders them as a URL query string, which the request
 * classes return from getParam.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BasicUrlParam implements UrlParam {

	/**
	 * Keyed map, so adding the same key again replaces the earlier value.
	 */
	private Map params = new HashMap();

	public void addParam(String key, int value) {
		this.params.put(key, java.lang.Integer.toString(value));
	}

	public void addParam(String key, long value) {
		this.params.put(key, java.lang.Long.toString(value));
	}

	public void addParam(String key, String value) {
		this.params.put(key, value);
	}

	public void addParam(String key, boolean value) {
		this.params.put(key, java.lang.Boolean.toString(value));
	}

	/**
	 * Returns "" when nothing is set; otherwise "?" plus key=value pairs in HashMap order.
	 * Example: value "a b+c" is encoded to "a+b%2Bc", then "+" becomes "%20", giving "a%20b%2Bc".
	 * Keys are not encoded.
	 */
	public String getParam() throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		Iterator<String> iterator = this.params.keySet().iterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			if (builder.length() != 0) {
				builder.append("&");
			}
			if (this.params.get(key) != null) {
				builder.append(key + "="+ URLEncoder.encode((String)this.params.get(key)).replace("+", "%20"));
			}
		}
		if (builder.length() == 0) {
			return "";
		}
		return "?" + builder.toString().replace("+","%2B").replace("\n", "");
	}

}
