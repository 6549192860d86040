/*
 * Drives the app's auto-logout under Robolectric. Each test logs a user in against the MailServer,
 * then moves the mail screens through their lifecycle and sets the running tasks or the screen
 * state. It then lets an hour of clock time pass and fires the pending alarm. anHourLater only
 * works after the app has scheduled an ELAPSED_REALTIME_WAKEUP alarm about an hour ahead. The
 * assertions then read the app's login and auto-logout flags.
 */
package com.tellafen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import stub.mailserver.MailServer;

/** The mail screens' login check and the auto-logout an hour after the app was left or the screen went off. */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoutTest {
	/**
	 * Static so that one server is kept across the class's tests; it is passed into
	 * StartTest.serve on every setup, replaced by its result, and stopped and cleared once the
	 * class ends.
	 */
	private static MailServer server;
	private App app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		// The shadow lets anHourLater read and fire the alarm the app scheduled instead of waiting
		// for a real one.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		server = StartTest.serve(app, server);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
		server = null;
	}

	private void loggedIn() throws Exception {
		// Creates the user Zhang on the shared server and logs the app in with what newUser
		// returns.
		LoggedIn.login(app, "Zhang", LoggedIn.newUser(app, server, "Zhang"));
	}

	/**
	 * Makes the activity manager report exactly one running task whose top activity belongs to
	 * packageName, which is how the tests put the app in front or behind.
	 */
	private void topActivityOf(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** An hour passes and the alarm that was set goes off. */
	private void anHourLater() {
		// Peeking reads the next alarm without taking it off the schedule; a missing alarm fails
		// the test at the type check.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		long wait = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		// Accepts a wait from just over 3590000 up to 3600000 ms, so an alarm set for an hour
		// still passes if up to 10 s of clock time went by after it was set.
		assertTrue(String.valueOf(wait), wait > 3590000 && wait <= 3600000);
		// The clock moves first, so elapsedRealtime read while the alarm is handled equals its
		// trigger time.
		ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
		alarms.fireAlarm(alarm);
		// Runs whatever the alarm posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mailScreenWithoutLoginGoesToLogin() throws Exception {
		loggedIn();
		// The user exists and is logged in, but the flag is cleared, so creating a mail screen
		// must redirect.
		app.setLogin(false);
		ListFolderActivity folders = Robolectric.buildActivity(ListFolderActivity.class).create().get();
		Intent intent = shadowOf(folders).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// The default is true, so a missing extra fails the check just as a true one would.
		assertFalse(intent.getBooleanExtra("quit", true));
	}

	@Test
	public void anHourAfterLeavingTheAppTheAlarmLogsOut() throws Exception {
		loggedIn();
		ActivityController<ListFolderActivity> folders = Robolectric.buildActivity(ListFolderActivity.class).setup();
		// Stopping the screen with the launcher on top leaves the app in the background when the
		// alarm fires.
		folders.pause().stop();
		topActivityOf("com.android.launcher");
		anHourLater();
		assertTrue(app.isAutoLogout());

		// Bringing the screen back after the auto-logout must find the login cleared and start
		// LoginActivity.
		folders.restart().start().resume();
		assertFalse(app.isLogin());
		Intent intent = shadowOf(folders.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertEquals("由于您长时间没有任何操作，系统已自动退出", ((TextView) login.findViewById(R.id.tv_error_message)).getText().toString());
		// Once the login screen has shown the timeout message, the flag is false again.
		assertFalse(app.isAutoLogout());
	}

	@Test
	public void withNoTaskListedTheAppCountsAsLeftAndTheAlarmLogsOut() throws Exception {
		loggedIn();
		Robolectric.buildActivity(ListFolderActivity.class).setup().pause().stop();
		// With no task at all, nothing shows the app in front.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		anHourLater();
		assertTrue(app.isAutoLogout());
	}

	@Test
	public void inTheAppTheAlarmWaitsWhileTheScreenIsOnAndLogsOutWhenItIsOff() throws Exception {
		loggedIn();
		// Both screens are set up, and the app's own package is on top, so the app counts as in
		// front.
		Robolectric.buildActivity(LoginActivity.class).setup();
		Robolectric.buildActivity(ListFolderActivity.class).setup();
		topActivityOf(app.getPackageName());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		anHourLater();
		assertFalse(app.isAutoLogout());

		// The second anHourLater only passes if firing the first alarm left a new alarm about an
		// hour ahead.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		anHourLater();
		assertTrue(app.isAutoLogout());
	}
}
