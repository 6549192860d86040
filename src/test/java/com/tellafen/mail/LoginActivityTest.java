/*
 * Drives LoginActivity through the outcomes of pressing login and through the crash-report dialog,
 * under Robolectric. Each test adds users to a MailServer through LoggedIn, builds the screen with
 * startLogin and presses login with pressLogin, which also hands back the task the click
 * submitted. Where a test needs what follows a successful login, passGate sets up the logged-in
 * state and then runs that task's onSuccess by reflection. One server is shared by all tests of
 * the class. Results are read from the error tip, the shown AlertDialogs, the next started
 * activity and the server's store.
 */
package com.tellafen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.mailserver.MailServer;
import stub.mailserver.MailStore;

/**
 * LoginActivity against the stand-in mail server with keystores of the file device. The
 * signature of the login is refused by the licence; what follows it runs from the state
 * LoggedIn leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Static so that one server lasts across the tests. setUp passes the current server to
	 * StartTest.serve and keeps what comes back, and stopServer stops it and clears it.
	 */
	private static MailServer server;
	private App app;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		server = StartTest.serve(app, server);
	}

	/**
	 * Runs once after every test has ended. The null check covers a run in which no setUp ever
	 * assigned the server.
	 */
	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
		server = null;
	}

	/**
	 * Sets up the activity fully, then waits until the certificate spinner has an adapter. Tests
	 * read the spinner's count and items straight after this call, so they need the adapter in
	 * place.
	 */
	private LoginActivity startLogin() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		StartTest.await(() -> ((Spinner) login.findViewById(R.id.sp_certselect)).getAdapter() != null);
		return login;
	}

	/** Types the PIN and presses login; returns the login task the screen submits. */
	private Task pressLogin(String pin) throws Exception {
		((EditText) login.findViewById(R.id.et_password)).setText(pin);
		// Replaces TaskManager's private executorService with a proxy so that the click's task can
		// be captured. Every call is still passed on to the real executor with its own arguments,
		// so the task runs as it would without the proxy.
		Field f = TaskManager.class.getDeclaredField("executorService");
		f.setAccessible(true);
		ExecutorService real = (ExecutorService) f.get(TaskManager.getManager());
		List<Task> submitted = new ArrayList<Task>();
		f.set(TaskManager.getManager(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ExecutorService.class },
				(proxy, method, args) -> {
					// Records only calls named submit, taking the first argument as the Task.
					if (method.getName().equals("submit")) submitted.add((Task) args[0]);
					return method.invoke(real, args);
				}));
		// The finally puts the real executor back even if the click throws. Without it, later
		// submits in this test and in later tests would keep going through the proxy.
		try {
			login.findViewById(R.id.iv_login).performClick();
		} finally {
			f.set(TaskManager.getManager(), real);
		}
		// Waits for the login button to be enabled again, which the test treats as the end of the
		// attempt. The returned task is the first one submitted during the click.
		StartTest.await(() -> login.findViewById(R.id.iv_login).isEnabled());
		return submitted.get(0);
	}

	/**
	 * Returns null when the layout has no error tip view instead of throwing.
	 */
	private String errorTip() {
		TextView tip = (TextView) login.findViewById(R.id.tv_error_message);
		return tip == null ? null : tip.getText().toString();
	}

	/**
	 * The one-element array lets the lambda hand back what it finds. On each pass, the last
	 * showing AlertDialog whose message equals the given text wins, and the wait goes on until one
	 * is found.
	 */
	private AlertDialog dialog(String message) throws Exception {
		AlertDialog[] found = new AlertDialog[1];
		StartTest.await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Takes the next started intent off the queue and asserts its target class by name. A second
	 * call therefore checks the following start, not the same one.
	 */
	private Intent started(Class<?> screen) throws Exception {
		StartTest.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** What the refused signature would have led to: the task's end, from the state LoggedIn leaves. */
	private void passGate(Task task, String name, Cert cert) throws Exception {
		// LoggedIn.login sets App's user context and domain and sets login to true. onSuccess is
		// then reached with getDeclaredMethod and setAccessible and run on the captured task, so
		// the screen goes on as it would after a successful login.
		LoggedIn.login(app, name, cert);
		Method onSuccess = Task.class.getDeclaredMethod("onSuccess");
		onSuccess.setAccessible(true);
		onSuccess.invoke(task);
	}

	@Test
	public void logsInUpToTheLicenceThenOpensTheFolders() throws Exception {
		// Two users give the spinner two entries. Their masked names are checked as a set because
		// the order is not fixed, and the selection index is looked up from the list for the same
		// reason.
		Cert cert = LoggedIn.newUser(app, server, "Zhang");
		LoggedIn.newUser(app, server, "Wangwu");
		startLogin();
		Spinner certs = (Spinner) login.findViewById(R.id.sp_certselect);
		assertEquals(2, certs.getCount());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 2; i++) names.add((String) certs.getItemAtPosition(i));
		assertTrue(names.toString(), names.contains("z***est") && names.contains("w***est"));
		assertTrue(certs.isEnabled());
		assertEquals(View.GONE, login.findViewById(R.id.layout_domain).getVisibility());
		certs.setSelection(names.indexOf("z***est"));

		Task task = pressLogin(TestKeyStores.PIN);
		assertEquals("签名异常", errorTip());
		assertFalse(app.isLogin());
		// After the refused attempt, the server's entry for Zhang's certificate holds this phone's
		// device id, while App's login flag stays false.
		MailStore.CertEntry entry = server.store().certsByCN("zhang@example.test", null).get(0);
		assertEquals(com.tellafen.mail.util.PhoneInfo.getDeviceId(app), entry.deviceId);

		passGate(task, "Zhang", cert);
		started(ListFolderActivity.class);
		assertTrue(app.isLogin());
		assertEquals(LoggedIn.DOMAIN, app.getDomain());
	}

	@Test
	public void aCertificateOfTwoDomainsLogsInToTheChosenOne() throws Exception {
		LoggedIn.newUser(app, server, "Zhang");
		MailStore store = server.store();
		MailStore.CertEntry home = store.certsByCN("zhang@example.test", null).get(0);
		// Binds Zhang's own sign and crypt certificates to a second account in another domain.
		// This makes the screen show the domain spinner with two entries, the second being
		// other.example.
		store.bindCert(store.addAccount("zhang@other.example", "Zhang", "13800000000"), home.sign, home.crypt);
		startLogin();
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_domain).getVisibility());
		Spinner domains = (Spinner) login.findViewById(R.id.sp_domain);
		assertEquals(2, domains.getCount());
		assertEquals("other.example", domains.getItemAtPosition(1));
		domains.setSelection(1);
		pressLogin(TestKeyStores.PIN);
		assertEquals("签名异常", errorTip());
		// Choosing index 1 writes the device id only on the other.example entry; the home entry's
		// deviceId stays null.
		assertEquals(null, home.deviceId);
		assertEquals(com.tellafen.mail.util.PhoneInfo.getDeviceId(app), store.certsByCN("zhang@example.test", "other.example").get(0).deviceId);
	}

	@Test
	public void wrongPinShowsTheRetries() throws Exception {
		LoggedIn.newUser(app, server, "Zhang");
		startLogin();
		pressLogin("87654321");
		// The first wrong PIN shows a tip that contains 5. The loop then runs for i = 4 down to 0,
		// five more presses, six wrong PINs in all, and the last tip offers the unlock.
		assertTrue(errorTip(), errorTip().contains("5"));
		assertFalse(app.isLogin());
		// the attempt that locks the certificate offers to unlock it
		for (int i = 4; i >= 0; i--)
			pressLogin("87654321");
		assertTrue(errorTip(), errorTip().contains("立即解锁"));
		// a message that is no markup shows as it is
		login.showErrorTip("用户名 & 密码不符");
		assertEquals("用户名 & 密码不符", errorTip());
	}

	@Test
	public void initialPinLeadsToChangePassword() throws Exception {
		Cert cert = LoggedIn.newUser(app, server, "Zhang");
		// The device has to be logged in before setPassword is called. It is logged out again so
		// that the screen finds the device closed, now with 123456 as its PIN.
		cert.getContainer().getDevice().login(TestKeyStores.PIN);
		cert.getContainer().getDevice().setPassword(TestKeyStores.PIN, "123456");
		cert.getContainer().getDevice().logout();
		startLogin();
		Task task = pressLogin("123456");
		assertEquals("签名异常", errorTip());
		// Puts TestKeyStores.PIN back as the PIN, because passGate's LoggedIn.login opens the
		// device with TestKeyStores.PIN.
		cert.getContainer().getDevice().login("123456");
		cert.getContainer().getDevice().setPassword("123456", TestKeyStores.PIN);

		passGate(task, "Zhang", cert);
		dialog("您的证书密码为初始密码，为保证您的证书安全，建议您修改密码").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started(ChangePasswordActivity.class);
		// LoggedIn.login had set login to true; it is false after this path.
		assertFalse(app.isLogin());
	}

	@Test
	public void unboundCertificateGoesToBinding() throws Exception {
		// Writes a keystore without adding a server account, so the certificate is not bound to
		// any account. Accepting the dialog opens FindBackEmailActivity with flag 2, certificate
		// index 0 and the PIN that was typed.
		TestKeyStores.write(app, "zhao", "Zhao", "Tellafen Test CA");
		startLogin();
		pressLogin(TestKeyStores.PIN);
		dialog("证书尚未绑定账号，立即绑定？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent intent = started(FindBackEmailActivity.class);
		assertEquals(2, intent.getIntExtra("flag", 0));
		assertEquals(0, intent.getIntExtra("certIndex", -1));
		assertEquals(TestKeyStores.PIN, intent.getStringExtra("pwd"));
	}

	@Test
	public void certificateOfAnotherDeviceGoesToTheCodeCheck() throws Exception {
		LoggedIn.newUser(app, server, "Zhang");
		// Giving the server entry a different deviceId makes the device check fail. The intent
		// then carries flag 3, the account email in DOMAIN, the phone number and the certificate
		// CN, whose domain differs from the email's.
		server.store().certsByCN("zhang@example.test", null).get(0).deviceId = "another-phone";
		startLogin();
		pressLogin(TestKeyStores.PIN);
		dialog("证书对应设备信息不一致，更新后才能登录，立即更新？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent intent = started(FindBackCodeActivity.class);
		assertEquals(3, intent.getIntExtra("flag", 0));
		assertEquals("zhang@tellafen.example", intent.getStringExtra("email"));
		assertEquals("13800000000", intent.getStringExtra("phoneNumber"));
		assertEquals("zhang@example.test", intent.getStringExtra("certCN"));
	}

	@Test
	public void certificateNearExpiryOffersRenewalOrLogsInWithout() throws Exception {
		LoggedIn.newUser(app, server, "Zhang");
		app.getProperty("delayWarnDay");
		Field props = App.class.getDeclaredField("props");
		props.setAccessible(true);
		((Properties) props.get(app)).setProperty("delayWarnDay", "400");
		startLogin();
		pressLogin(TestKeyStores.PIN);
		dialog("证书即将过期或已到期，立即延期？").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StartTest.await(() -> "签名异常".equals(errorTip()) && login.findViewById(R.id.iv_login).isEnabled());
	}

	/** A worker thread dies; the handler the app installed records it. */
	private static void crash(String message) throws Exception {
		// The exception is not caught in the thread, so it reaches the app's uncaught-exception
		// handler. join makes sure the thread has died before the test goes on.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		thread.start();
		thread.join();
		Thread.sleep(2);
	}

	@Test
	public void crashReportsAreViewedSentAndCleared() throws Exception {
		// Two crashes give two report files in the dialog's spinner, and the positive button
		// carries the send-all label. Index 1 holds the second crash, which the viewer shows.
		crash("first");
		crash("second");
		startLogin();
		AlertDialog dialog = dialog("检测到程序上次异常退出，您是否愿意发送错误报告，以便改善我们的产品？（错误报告中不会包含您的任何隐私信息，请放心使用）");
		Spinner files = (Spinner) dialog.findViewById(R.id.fileselect);
		assertEquals(2, files.getCount());
		assertEquals("全部发送", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		files.setSelection(1);
		dialog.findViewById(R.id.watchfile).performClick();
		Intent view = started(CrashViewerActivity.class);
		CrashViewerActivity viewer = Robolectric.buildActivity(CrashViewerActivity.class, view).setup().get();
		String text = ((TextView) viewer.findViewById(R.id.tv_content)).getText().toString();
		assertTrue(text, text.contains("java.lang.IllegalStateException: second"));

		// Sending uploads both reports in order, with the first crash at index 0 of the feedback
		// list, and leaves no report files behind.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartTest.await(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server.store().feedback.size());
		assertTrue(server.store().feedback.get(0), server.store().feedback.get(0).contains("java.lang.IllegalStateException: first"));
		assertEquals(0, CrashHandler.getInstance().getCrashReportFiles(app).length);
	}

	@Test
	public void crashReportsRefusedAreCleared() throws Exception {
		// With a single report, the positive button carries the single-report label. Refusing it,
		// and then idling the main looper, deletes the file without sending anything.
		crash("only");
		startLogin();
		AlertDialog dialog = dialog("检测到程序上次异常退出，您是否愿意发送错误报告，以便改善我们的产品？（错误报告中不会包含您的任何隐私信息，请放心使用）");
		assertEquals("发送报告", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, CrashHandler.getInstance().getCrashReportFiles(app).length);
		assertTrue(server.store().feedback.isEmpty());
	}
}
