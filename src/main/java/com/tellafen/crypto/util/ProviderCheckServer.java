/*
 * Listens for screen and unlock broadcasts so the provider manager can be rebuilt after the user
 * unlocks the device. One shared instance holds the context and manager. getInstance must be
 * called before anything else. startScreenBroadcastReceiver then registers the receiver only if
 * listDevice reports a PKCS#11 device, and stopScreenStateUpdate unregisters it. The static
 * receiver class reaches the manager through the shared instance, so that instance must exist
 * before any broadcast arrives.
 */
package com.tellafen.crypto.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.imp.pkcs11.DevicePkcs11;

import java.lang.reflect.Method;
import java.util.List;

public class ProviderCheckServer {
    private Context mContext;
    private ProviderManager mProviderManager;
    private static ProviderCheckServer providerCheckServer = null;
    private ScreenBroadcastReceiver receiver;
    private boolean registered;
    private static Method mReflectScreenState;

    private ProviderCheckServer() {
    }

    /**
     * The first call builds the instance and keeps the given context and manager. Later calls
     * ignore the manager. They replace the context only while no receiver is registered, so
     * unregistering uses the same context that registered.
     */
    public static ProviderCheckServer getInstance(Context context, ProviderManager providerManager) {
        if (providerCheckServer == null) {
            providerCheckServer = new ProviderCheckServer();
            providerCheckServer.mContext = context;
            providerCheckServer.mProviderManager = providerManager;

            providerCheckServer.receiver = new ScreenBroadcastReceiver();

            try {
                // Looked up once by reflection for isScreenOn; if the lookup fails the field stays
                // null and only a debug line is logged.
                mReflectScreenState = PowerManager.class.getMethod("isScreenOn");
            } catch (Exception nsme) {
                Log.d("", "API < 7," + nsme);
            }

        } else if (!providerCheckServer.registered) {
            providerCheckServer.mContext = context;
        }
        return providerCheckServer;
    }

    public void startScreenBroadcastReceiver() {
        // One PKCS#11 device anywhere in the list is enough to start listening.
        List<Device> deviceList = providerCheckServer.mProviderManager.listDevice();
        boolean isStartReceiver = false;
        
        for (Device device:deviceList) {
            if (device instanceof DevicePkcs11) {
                isStartReceiver = true;
            }
        }
        
        if (isStartReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.USER_PRESENT");
            mContext.registerReceiver(receiver, filter);
            registered = true;
        }

    }

    public void stopScreenStateUpdate() {
        // Guarded by the flag because Android throws IllegalArgumentException when unregistering a
        // receiver that is not registered.
        if (registered) mContext.unregisterReceiver(receiver);
        registered = false;
    }

    private static class ScreenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {

            } else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {

            } else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                // re-initialize the providers when no PKCS#11 device is present after unlock
                List<Device> deviceList = providerCheckServer.mProviderManager.getDevices();
                // When getDevices gives null, the list is fetched with listDevice instead.
                if (deviceList == null)
                    deviceList = providerCheckServer.mProviderManager.listDevice();
                boolean isInitialized = true;
                for (Device device:deviceList) {
                    if (device instanceof DevicePkcs11) {
                        isInitialized = false;
                    }
                }
                
                if (isInitialized) {
                    // Reset, finalize and initialize run in this order, and they run on every
                    // unlock while no PKCS#11 device is present.
                    providerCheckServer.mProviderManager.reset();
                    providerCheckServer.mProviderManager.finalize();
                    providerCheckServer.mProviderManager.initialize();
                }
            }
        }
    }

    /**
     * Returns false when the reflected method is missing or the call fails, because every
     * exception is swallowed.
     */
    private static boolean isScreenOn(PowerManager pm) {
        boolean screenState = false;
        try {
            screenState = (Boolean) mReflectScreenState.invoke(pm);
        } catch (Exception e) {
        }
        return screenState;
    }


    /**
     * Keyguard restricted input mode is true while the lock screen is showing.
     */
    public static final boolean isScreenLocked(Context c) {
        android.app.KeyguardManager mKeyguardManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }
}
