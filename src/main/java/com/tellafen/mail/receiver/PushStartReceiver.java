/*
 * Resumes JPush when a broadcast arrives while a network is active and push has been stopped. With
 * no active network, or with push already running, it does nothing.
 */
package com.tellafen.mail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jpush.android.api.JPushInterface;

public class PushStartReceiver extends BroadcastReceiver {
    private ConnectivityManager connManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; that null check is the only
        // connectivity test here.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && JPushInterface.isPushStopped(context.getApplicationContext())) {
            JPushInterface.resumePush(context.getApplicationContext());
        }
    }
}
