/*
 * Collects identity details for the running device. get fills a new PhoneInfo with the device id
 * and line number from TelephonyManager, and the model and OS release from Build. getDeviceId
 * caches its result in a static field shared by all callers, so later calls reuse the first
 * non-null id. getMobiletypeEncoded URL-encodes the model as UTF-8, and returns null when the
 * model is unset.
 */
package com.tellafen.mail.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class PhoneInfo {
	private String imei;
	private String osversion;
	private String mobiletype;
	private String mobilenumber;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getMobilenumber() {
		return mobilenumber;
	}

	public void setMobilenumber(String mobilenumber) {
		this.mobilenumber = mobilenumber;
	}

	public String getOsversion() {
		return osversion;
	}

	public void setOsversion(String osversion) {
		this.osversion = osversion;
	}

	public String getMobiletype() {
		return mobiletype;
	}

	public void setMobiletype(String mobiletype) {
		this.mobiletype = mobiletype;
	}

	public String getMobiletypeEncoded() {
		if (getMobiletype() == null)
			return null;
		try {
			return URLEncoder.encode(mobiletype, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static PhoneInfo get(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		PhoneInfo info = new PhoneInfo();
		info.setImei(getDeviceId(context));
		info.setMobilenumber(tm.getLine1Number());
		info.setMobiletype(Build.MODEL);
		info.setOsversion(Build.VERSION.RELEASE);
		return info;
	}

	protected static String deviceId;

	public static String getDeviceId(Context context) {
		if (deviceId != null)
			return deviceId;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			deviceId = tm.getDeviceId();
		} catch (SecurityException e) {
			deviceId = null;
		}
		if (deviceId != null)
			return deviceId;
		// Fall back to a UUID derived from ANDROID_ID
		try {
			// The fallback is a name-based UUID built from the UTF-8 bytes of ANDROID_ID, so the
			// same ANDROID_ID yields the same id string on every call.
			deviceId = UUID.nameUUIDFromBytes(
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf8")
			).toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return deviceId;
	}
}
