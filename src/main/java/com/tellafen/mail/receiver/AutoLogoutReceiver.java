/*
 * Decides what an auto-logout broadcast does. If this app's task is on top and the last screen
 * event recorded by ScreenStatReceiver was not screen-off, App.sendAutoLogoutAlerm is called at
 * once; otherwise App only records that auto-logout is pending.
 */
package com.tellafen.mail.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellafen.mail.App;

import java.util.List;

public class AutoLogoutReceiver extends BroadcastReceiver {
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;

		App application = (App) context.getApplicationContext();

		// A null screenState, meaning no screen broadcast yet, does not equal screen-off and
		// counts as on.
		if (isAppOnForeground() && !Intent.ACTION_SCREEN_OFF.equals(ScreenStatReceiver.screenState)) {
			application.sendAutoLogoutAlerm();
		} else {
			application.setAutoLogout(true);
		}

	}

	public boolean isAppOnForeground() {
		// Reads mContext, so it only works after onReceive has set it; only the package of the
		// most recent task's top activity is checked.
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = mContext.getApplicationContext().getPackageName();
		List<ActivityManager.RunningTaskInfo> task_info = activityManager.getRunningTasks(5);//获取最近5个运行中的任务
		if (task_info == null || task_info.isEmpty()) {
			return false;
		}
		String topPackage = task_info.get(0).topActivity.getPackageName();
		return topPackage.equals(packageName);

	}
}
