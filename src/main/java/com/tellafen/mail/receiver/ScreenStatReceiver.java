/*
 * Records the latest screen on/off broadcast in a static field that AutoLogoutReceiver reads.
 */
package com.tellafen.mail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStatReceiver extends BroadcastReceiver {
    /**
     * Null until the first screen broadcast. Any action other than screen-off is stored as
     * screen-on, so only an explicit screen-off broadcast marks the screen off.
     */
    public static String screenState;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenState = Intent.ACTION_SCREEN_OFF;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenState = Intent.ACTION_SCREEN_ON;
        } else {
            screenState = Intent.ACTION_SCREEN_ON;
        }
    }
}
