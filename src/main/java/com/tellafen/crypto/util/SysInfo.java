/*
 * Returns a device identifier and caches it in a static field once it is non-null. It uses the
 * telephony device ID when that is available and permitted, and otherwise a name-based UUID built
 * from the UTF-8 bytes of the Android ID.
 */
package com.tellafen.crypto.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class SysInfo {
    private static String deviceId;

	public SysInfo() {
	}
	
    public static String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // A missing permission throws SecurityException, which is treated the same as an
            // absent ID.
            deviceId = tm.getDeviceId();
        } catch (SecurityException e) {
            deviceId = null;
        }
        if (deviceId != null) {
            return deviceId;
        }

        // fall back to a UUID derived from the Android ID
        try {
            // nameUUIDFromBytes makes a version 3 UUID, so the same Android ID always yields the
            // same string.
            deviceId = UUID.nameUUIDFromBytes(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf8")).toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return deviceId;
    }
}
