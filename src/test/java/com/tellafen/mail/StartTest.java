/*
 * Tests the splash start-up. Without a licence, the start-up task ends at the crypto library error
 * with a retry icon. The routing tests therefore write the task's results into SplashActivity by
 * reflection and call checkImage to see which screen it starts. setUp points the app at the
 * class's local mail server through serve. serve and await are static and package-visible, so
 * other test classes can use them too.
 */
package com.tellafen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.InitRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.mailserver.MailServer;

/**
 * The start: SplashActivity's start-up task stops at the licence; behind it, the routing of its
 * end (first run through the agreement and the guide, later runs by the certificates present).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Made by the first serve call and kept for the whole class; stopServer stops it and clears
	 * the field.
	 */
	private static MailServer server;
	private App app;

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
		server = null;
	}

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		server = StartTest.serve(app, server);
	}

	/**
	 * The stand-in mail server of a test class, on a free port of this machine (other test runs
	 * share it), with the app's setting pointed at it; emptied for each test. The phone's state
	 * as an install of the app finds it: READ_PHONE_STATE granted, an ANDROID_ID.
	 */
	static MailServer serve(App app, MailServer server) throws Exception {
		LoggedIn.phone(app);
		if (server == null) server = MailServer.start(0);
		app.getProperty(App.SERVER_BASE_URL);
		Field props = App.class.getDeclaredField("props");
		props.setAccessible(true);
		((Properties) props.get(app)).setProperty(App.SERVER_BASE_URL, "http://127.0.0.1:" + server.port() + "/mail/interface");
		// Only the store is emptied, so each test begins with no accounts, certificates or
		// feedback while the server keeps running.
		server.store().accounts.clear();
		server.store().certs.clear();
		server.store().feedback.clear();
		return server;
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Each round runs the main looper's pending work and sleeps 20 ms so background threads
		// can post results; past 20 seconds the assert fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private SplashActivity startSplash() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final View refresh = splash.findViewById(R.id.iv_refresh);
		// A visible refresh icon marks the point where the start-up task has stopped.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return refresh.getVisibility() == View.VISIBLE;
			}
		});
		return splash;
	}

	@Test
	public void startStopsAtTheCryptoLibraryErrorAndRetries() throws Exception {
		SplashActivity splash = startSplash();
		final TextView text = (TextView) splash.findViewById(R.id.tv_loading);
		assertEquals("加载密码库配置异常", text.getText().toString());
		assertEquals(View.GONE, splash.findViewById(R.id.pb_loading).getVisibility());

		final View refresh = splash.findViewById(R.id.iv_refresh);
		refresh.performClick();
		// The click shows the progress bar again and reruns the task, which ends at the same error
		// without finishing the activity.
		assertEquals(View.VISIBLE, splash.findViewById(R.id.pb_loading).getVisibility());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return refresh.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("加载密码库配置异常", text.getText().toString());
		assertTrue(!splash.isFinishing());
	}

	/** What the start-up task leaves behind the licence gate: the server's answer and the certificate count. */
	private Intent routeBehindGate(int certCount) throws Exception {
		SplashActivity splash = startSplash();
		InitRequest form = new InitRequest();
		form.setCertList(new ArrayList<String>());
		set(splash, "response", ServerManager.getManager(splash).initEnvironment(form));
		set(splash, "certCount", certCount);
		// checkImage decides the route from the two fields; idling the looper lets the start and
		// the finish take effect.
		splash.checkImage();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField searches only the runtime class itself, so the field must be declared
		// on SplashActivity, not on a superclass.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	public void firstRunGoesThroughTheAgreementAndTheGuide() throws Exception {
		// With no isFristLogin preference set, a count of 0 leads to DealActivity.
		Intent deal = routeBehindGate(0);
		assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());

		DealActivity dealActivity = Robolectric.buildActivity(DealActivity.class, deal).setup().get();
		dealActivity.findViewById(R.id.bt_confirm).performClick();
		// Confirming the agreement stores "true" under isFristLogin, spelled as the code reads it,
		// which makes later runs skip the agreement.
		assertEquals("true", app.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("isFristLogin", null));
		Intent guide = shadowOf(dealActivity).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(dealActivity.isFinishing());

		GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		ViewPager pages = (ViewPager) guideActivity.findViewById(R.id.guidePages);
		LinearLayout points = (LinearLayout) guideActivity.findViewById(R.id.viewGroup);
		assertEquals(5, pages.getAdapter().getCount());
		assertEquals(5, points.getChildCount());
		Object first = ((ImageView) points.getChildAt(0)).getDrawable().getConstantState();
		pages.setCurrentItem(4, false);
		shadowOf(Looper.getMainLooper()).idle();
		// After moving to page 4, the fifth point shows the drawable state the first point had on
		// page 0, so the highlight follows the page.
		assertEquals(first, ((ImageView) points.getChildAt(4)).getDrawable().getConstantState());
		pages.findViewById(R.id.bt_confirm).performClick();
		Intent next = shadowOf(guideActivity).getNextStartedActivity();
		assertEquals(RegistChooseActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void laterRunsGoToLoginWithACertificateElseToRegistration() throws Exception {
		// With the preference already set, routing depends only on the certificate count: the one
		// written certificate leads to LoginActivity, and 0 leads to RegistChooseActivity.
		app.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("isFristLogin", "true").commit();
		TestKeyStores.write(app, "li", "li", "Tellafen Test CA");
		ProviderManager manager = TestKeyStores.manager(app);
		Intent login = routeBehindGate(manager.getSignCertCount());
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		Intent regist = routeBehindGate(0);
		assertEquals(RegistChooseActivity.class.getName(), regist.getComponent().getClassName());
	}
}
