/*
 * Receives custom JPush messages and handles them on a background Task. Each message is
 * Base64-decoded, DES-decrypted and parsed as JSON. Type 0, the default, asks the server about new
 * mail and then posts a notification; type -10000 deletes the app's storage directory and every
 * entry in its private data directory. The notification's tap broadcasts the DISPATCH_RECEIVER
 * action with the account address.
 */
package com.tellafen.mail.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.tellafen.mail.R;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.response.NewMailResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.crypto.util.DES;
import com.tellafen.mail.util.FileUtil;
import com.tellafen.mail.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import org.bouncycastle.util.encoders.Base64;

public class PushMessageReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive and read later by the background task, after onReceive has returned.
     */
    private Context mContext;
    private List<String> certCNList;

    private final static int TYPE_NEW_MAIL = 0;
    /**
     * Wipe command: deletes local storage instead of notifying.
     */
    private final static int TYPE_WIPE = -10000;
    /**
     * Returned from doBackground whenever decoding, decrypting, parsing or the server call throws.
     */
    private final static int ERROR = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        mContext = context;

        // Registration broadcasts are accepted but ignored; only custom messages are processed.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);

            TaskManager.getManager().submit(new Task() {
                // Filled by doBackground and read by onSuccess, so onSuccess depends on the
                // background step having set them.
                String content;
                int pushType;
                int unreadMailNum;

                String emailAddress;

                @Override
                protected int doBackground() throws Exception {
                    try {
                        // Order matters: the payload is Base64-decoded to UTF-8 text first, and
                        // that text is then DES-decrypted into JSON.
                        String str = new String(Base64.decode(message), "UTF-8");
                        str = DES.decrypt(str);
                        JSONObject json = new JSONObject(str);

                        // A missing pushType is treated as new mail.
                        pushType = json.optInt("pushType", TYPE_NEW_MAIL);

                        if (pushType == TYPE_NEW_MAIL) {

                            emailAddress = json.getString("emailAddress");
                            content = json.getString("content");

                            boolean isSendNotification = true;
                            ServerManager serverManager = ServerManager.getManager(mContext);
                            NewMailResponse newMailResponse = serverManager.checkNewMail(emailAddress);

                            unreadMailNum = newMailResponse.getUnreadMailNum();

                            int newMailNum = newMailResponse.getNewMailNum();
                            // For a single new mail the pushed content is kept; for more, it is
                            // replaced by a count message, e.g. 3 new mails give "您有3封新邮件，请点击查看".
                            if (newMailNum > 0) {
                                if (newMailNum > 1) {
                                    content = "您有" + newMailNum + "封新邮件，请点击查看";
                                }
                            } else {
                                isSendNotification = false;       // 没有新邮件
                            }

                            // With no new mail, 3 is returned instead of RESULT_SUCCESS, a code
                            // distinct from ERROR.
                            if (!isSendNotification) return 3;

                        } else if (pushType == TYPE_WIPE) {
                            String storagePath = StorageUtil.getStorageFilePath(mContext);
                            FileUtil.deepDelete(storagePath);

                            // Each entry in the app's private data directory, built from the
                            // package name, is deleted; a failure on one entry is logged and the
                            // loop moves on.
                            File root = new File("/data/data/" + mContext.getPackageName());
                            File[] files = root.listFiles();
                            for (File file : files) {
                                try {
                                    FileUtil.deepDelete(file.getAbsolutePath());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return ERROR;
                    }

                    // Wipe and unknown types also end here, but onSuccess only acts on
                    // TYPE_NEW_MAIL.
                    return RESULT_SUCCESS;
                }

                @Override
                protected void onSuccess() {

                    if (pushType == TYPE_NEW_MAIL) {
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.tellafen.mail.DISPATCH_RECEIVER");
                        notificationIntent.putExtra("emailAddress", emailAddress);

                        // The address's hashCode is both the request code and the notification id,
                        // giving one notification per account. A later push for that account
                        // replaces the earlier one, and FLAG_UPDATE_CURRENT refreshes the extra.
                        final PendingIntent pendingintent = PendingIntent.getBroadcast(mContext, emailAddress.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        try {
                            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                            Notification.Builder builder = new Notification.Builder(mContext);
                            builder.setContentTitle(emailAddress);
                            builder.setContentText(content);
                            // Shows the server's unread count, not the number of new mails.
                            builder.setNumber(unreadMailNum);
                            builder.setWhen(System.currentTimeMillis());
                            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ico_notification));
                            builder.setSmallIcon(R.drawable.ico_notification);
                            builder.setTicker(content);
                            builder.setDefaults(Notification.DEFAULT_ALL);
                            builder.setAutoCancel(true);
                            builder.setContentIntent(pendingintent);

                            Notification notif;
                            // The count message contains the "请点击查看" marker and uses the plain
                            // layout; a single mail's own content uses BigTextStyle so long text
                            // can expand.
                            if (content.contains("请点击查看")) {
                                notif = builder.build();
                            } else {
                                notif = new Notification.BigTextStyle(builder).bigText(content).build();
                            }
                            notificationManager.notify(emailAddress.hashCode(), notif);
                        } catch (Throwable e) {
                            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                            Notification notification = new Notification(R.drawable.ico_notification, content, System.currentTimeMillis());
                            notification.setLatestEventInfo(mContext, emailAddress, content, pendingintent);
                            notification.number = unreadMailNum;
                            notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击通知后自动清除
                            notification.defaults |= Notification.DEFAULT_LIGHTS;//指示灯
                            notification.defaults |= Notification.DEFAULT_SOUND;//声音
                            notification.defaults |= Notification.DEFAULT_VIBRATE;//震动
                            notificationManager.notify(emailAddress.hashCode(), notification);
                        }
                    }
                }
            });
        }
    }

}
