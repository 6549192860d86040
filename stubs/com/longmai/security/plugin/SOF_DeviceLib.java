package com.longmai.security.plugin;

import android.content.Context;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Longmai key SDK's device library (com.longmai.security.plugin.SOF_DeviceLib):
 * no driver and no hardware. A virtual key exists once the host plugs it in with {@link #plugIn};
 * its applications ({@link SOF_AppLib}) hold the containers, files and PIN in memory. Only the
 * members the project calls, plus plugIn/unplug for the host. Every call returns 0 for success;
 * after a failure {@link #SOF_GetLastError()} gives the code.
 */
public class SOF_DeviceLib {
    static final String BLE_DRIVER = "com.longmai.security.plugin.driver.ble.BLEDriver";
    static final String OTG_DRIVER = "com.longmai.security.plugin.driver.otg.OTGDriver";
    /** connection lost / no such key (the SDK's negative codes) */
    static final int ERR_NOT_CONNECTED = -2;
    static final int ERR_NO_DRIVER = 0x6A81;
    static final int ERR_AUTH_CODE = 0x6A88;
    static final int ERR_APP_NOT_FOUND = 0x6A8B;

    private static final Map<String, Key> keys = new LinkedHashMap<String, Key>();
    private static String driver;
    private static Key connected;
    private static int lastError;

    /** One plugged-in key: its name, the auth code it accepts, serial number and applications. */
    static class Key {
        final String authCode;
        final String serial;
        final SOF_AppLib[] apps;

        Key(String authCode, String serial, SOF_AppLib[] apps) {
            this.authCode = authCode;
            this.serial = serial;
            this.apps = apps;
        }
    }

    /** The host's part: plug a key in. */
    public static synchronized void plugIn(String name, String authCode, String serial, SOF_AppLib... apps) {
        keys.put(name, new Key(authCode, serial, apps));
    }

    /** The host's part: pull a key out; a connection to it and its logins are lost. */
    public static synchronized void unplug(String name) {
        Key k = keys.remove(name);
        if (k != null)
            for (SOF_AppLib a : k.apps)
                a.SOF_Logout();
        if (k != null && k == connected)
            connected = null;
    }

    static synchronized int fail(int code) {
        lastError = code;
        return code;
    }

    static synchronized boolean isConnected(SOF_AppLib app) {
        if (connected != null)
            for (SOF_AppLib a : connected.apps)
                if (a == app)
                    return true;
        return false;
    }

    public static synchronized int SOF_LoadLibrary(Context context, String type, String model, String driverClass,
            String p5, String p6) {
        if (!BLE_DRIVER.equals(driverClass) && !OTG_DRIVER.equals(driverClass))
            return fail(ERR_NO_DRIVER);
        driver = driverClass;
        return 0;
    }

    public static synchronized int SOF_EnumDevices(Context context, List<String> names) {
        if (driver == null)
            return fail(ERR_NO_DRIVER);
        names.addAll(keys.keySet());
        return 0;
    }

    public static synchronized int SOF_GetLastError() {
        return lastError;
    }

    public static synchronized int SOF_Connect(String devName, String authCode) {
        Key k = keys.get(devName);
        if (driver == null || k == null)
            return fail(ERR_NOT_CONNECTED);
        if (!k.authCode.equals(authCode))
            return fail(ERR_AUTH_CODE);
        connected = k;
        return 0;
    }

    public static synchronized int SOF_GetDeviceInfo(byte[] label, byte[] serial, int[] version) {
        if (connected == null)
            return fail(ERR_NOT_CONNECTED);
        byte[] s = connected.serial.getBytes();
        System.arraycopy(s, 0, serial, 0, Math.min(s.length, serial.length));
        version[0] = 1;
        return 0;
    }

    public static synchronized SOF_AppLib SOF_GetInstance(String appName) {
        if (connected == null) {
            fail(ERR_NOT_CONNECTED);
            return null;
        }
        for (SOF_AppLib a : connected.apps)
            if (a.name.equals(appName))
                return a;
        fail(ERR_APP_NOT_FOUND);
        return null;
    }

    public static synchronized int SOF_Disconnect() {
        if (connected != null)
            for (SOF_AppLib a : connected.apps)
                a.SOF_Logout();
        connected = null;
        return 0;
    }

    public static synchronized int SOF_GenRandom(int len, byte[] out) {
        if (connected == null)
            return fail(ERR_NOT_CONNECTED);
        byte[] r = new byte[len];
        new SecureRandom().nextBytes(r);
        System.arraycopy(r, 0, out, 0, len);
        return 0;
    }
}
