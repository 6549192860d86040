/*
 * Handles the tap on a new-mail notification, which arrives as a broadcast with the pushed account
 * in the "emailAddress" extra. When a user is logged in, it opens the mailbox with isNewMail only
 * if that address equals the current user and otherwise shows a toast. When nobody is logged in,
 * it launches the splash screen.
 */
package com.tellafen.mail.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.tellafen.mail.App;
import com.tellafen.mail.MailBoxActivity;

/**
 * 主要处理以下逻辑：
 * 判断当前是否处于登录状态，登录状态下判断当前登录的邮箱账号是否是推送的邮箱账号，
 * 如果不是则不跳转并弹出提示信息，如果是则跳转到当前登录的邮箱列表界面
 * 非登录状态下则展现启动界面
 */
public class DispatchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        App app = (App) context.getApplicationContext();

        if (app.isLogin()) {
            String emailAddress = intent.getStringExtra("emailAddress");
            String currentEmail = app.getUserContext().getUser();
            if (!emailAddress.equals(currentEmail)) {
                Toast.makeText(context, "请登录相应邮箱进行操作", Toast.LENGTH_LONG).show();
            } else {
                Intent intent2 = new Intent(context, MailBoxActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an
                // Activity.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("isNewMail", true);
                context.startActivity(intent2);
            }
        } else {
            Intent intent2 = new Intent(Intent.ACTION_MAIN);
            intent2.addCategory(Intent.
                    CATEGORY_LAUNCHER);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The splash activity is named by class-name string in a ComponentName, together with
            // the MAIN/LAUNCHER action and category.
            intent2.setComponent(new ComponentName(context.getPackageName(), "com.tellafen.mail.SplashActivity"));
            context.startActivity(intent2);
        }
    }
}
