/*
 * Stand-in for the push SDK's entry point (cn.jpush.android.api.JPushInterface). The push service
 * itself is not rebuilt: this keeps the client's state on the device (started or stopped, the alias
 * the app registers) and answers the app's calls. A push message reaches the app as a broadcast
 * with ACTION_MESSAGE_RECEIVED and EXTRA_MESSAGE, as the app's PushMessageReceiver expects.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static boolean stopped = true;
    private static String alias;

    public static void init(Context context) {
        stopped = false;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /** Registers the alias the messages are addressed to; the callback gets 0 on success. */
    public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
        alias = newAlias;
        if (callback != null) {
            callback.gotResult(0, newAlias, Collections.<String>emptySet());
        }
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }
}
