/*
 * Drives the registration, find-back, bind, device-update, PIN-unlock and PIN-change screens under
 * Robolectric against the mail and CA servers started in setUp, checking both what the screens
 * show and what the servers stored. The tests open activities through start or next, press buttons
 * with click, and wait with until, which idles the main looper until a condition holds. The
 * enrolment steps that the app's licence gate refuses for a file device are done by holder and
 * behindGate, which call the enrolment and binding APIs directly. After each test stopTasks
 * cancels the TaskManager's running tasks; the servers stay up until stopServers.
 */
package com.tellafen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.OnlineEnrollTest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.BindCertRequest;
import com.tellafen.mail.server.request.DisableCertRequest;
import com.tellafen.mail.server.request.LoginRequest;

import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.PhoneInfo;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.caserver.CaServer;
import stub.mailserver.MailServer;
import stub.mailserver.MailStore.Account;
import stub.mailserver.MailStore.CertEntry;

/**
 * The account and certificate screens, each reached as the app reaches it, against the stand-in
 * mail and CA servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Static, so both servers are started once by the first test's setUp and shared by every later
	 * test until stopServers; accounts and certificates stored by one test remain for the next.
	 */
	private static MailServer mail;
	private static CaServer ca;
	private App app;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		LoggedIn.phone(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the device a fixed ANDROID_ID on every run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		if (mail == null)
			mail = LoggedIn.startMailServer(app);
		// The CA server listens on the port of the app's ONLINE_URL property, so the app's
		// enrolment requests reach it without any change to the app's settings.
		if (ca == null)
			ca = CaServer.start(new URL(app.getProperty(App.ONLINE_URL)).getPort());
	}

	/**
	 * Tasks still running from a test could post results into the next test's screens, so they are
	 * cancelled here and the main looper is idled afterwards to run whatever they posted.
	 */
	@After
	public void stopTasks() throws Exception {
		// runningTasks is private in TaskManager and is read by reflection; renaming that field
		// breaks every test at this point.
		Field f = TaskManager.class.getDeclaredField("runningTasks");
		f.setAccessible(true);
		List<?> running = (List<?>) f.get(TaskManager.getManager());
		// Waits at most 5 seconds; if tasks are still running by then the loop just ends, and the
		// test is not failed.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Holds the manager's lock while checking and cancelling, and iterates over a copy, so
			// the list may change while tasks are cancelled.
			synchronized (TaskManager.getManager()) {
				if (running.isEmpty())
					break;
				for (Object t : new ArrayList<Object>(running))
					((Task) t).cancel();
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@AfterClass
	public static void stopServers() {
		if (mail != null)
			mail.stop();
		if (ca != null)
			ca.stop();
		mail = null;
		ca = null;
	}

	/**
	 * setup() takes the activity through create, start, postCreate, resume and visible, as a
	 * launch would, before it is returned.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen that from started last, as the app starts it. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Unlike peekNextStartedActivity in nextWhenStarted, this takes the intent off the shadow
		// activity's queue, so it can be read only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails early when the screen opened something other than the expected activity, instead
		// of building the wrong class from the intent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/**
	 * Polls every 20 ms for up to 20 seconds. The main looper is idled before each check, so
	 * callbacks that background tasks posted to it run and can change the views the condition
	 * reads. A timeout throws an AssertionError naming what was awaited.
	 */
	private static void until(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			// The condition is checked once more after the last idle before the deadline counts,
			// so a result that arrives just in time still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out: " + what);
			Thread.sleep(20);
		}
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling right after the click runs the handlers the click posted, so the field messages a
		// form sets synchronously can be read on the next line without until.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One identity-card number shared by the holders, the registration form and the unlock form,
	 * so the servers find that name, ID and phone together.
	 */
	private static final String ID = "130102199001011234";

	/**
	 * The newest acceptance number the CA server recorded; with none recorded, get(-1) throws.
	 */
	private String lastAcceptNo() {
		List<String> nos = ca.acceptNos();
		return nos.get(nos.size() - 1);
	}

	/**
	 * The password fields are compound views: the id names the container, and the edit text and
	 * its message view sit inside it under et_input and tv_input.
	 */
	private static void typeIn(Activity a, int id, String text) {
		((TextView) a.findViewById(id).findViewById(R.id.et_input)).setText(text);
	}

	private static String message(Activity a, int id) {
		return ((TextView) a.findViewById(id).findViewById(R.id.tv_input)).getText().toString();
	}

	private static <T extends Activity> T nextWhenStarted(final Activity from, Class<T> type) throws Exception {
		// Waits only for an activity to be started; the intent is left queued for next to take.
		until(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}

	private static String toast() throws Exception {
		// Returns once any toast exists, so a toast left over from earlier steps satisfies it at
		// once; serverRefusalsReachTheForms resets ShadowToast for that reason.
		until("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** A holder enrolled at the CA on the file device label, with the certificate bound to the account (on another phone). */
	private Device holder(String label, String name, String phone, String email) throws Exception {
		// Follows the CA's order: requestNew returns the acceptance number, certInstallCheck with
		// an issued code precedes install, and install puts the certificate on the new file
		// device.
		String url = app.getProperty(App.ONLINE_URL);
		RequestForm form = new RequestForm();
		form.SetStringItem("ProjectID", app.getProperty("project_id"));
		form.SetStringItem("DivID", "个人");
		form.SetStringItem("UserName", name);
		form.SetStringItem("OperatorName", name);
		form.SetStringItem("OperatorPhone", phone);
		form.SetStringItem("IdentityCard", ID);
		form.SetStringItem("appopenmoney", "0");
		OnlineEnroll enroll = new OnlineEnroll(app, url);
		String acceptNo = enroll.requestNew(form);
		Device device = OnlineEnrollTest.newDevice(app, TestKeyStores.manager(app), label);
		String code = CaServer.issueOnlineCode();
		enroll.certInstallCheck(acceptNo, code);
		OnlineEnrollTest.install(app, url, acceptNo, device, code, name);
		Account a = mail.store().account(email);
		// An existing account is reused, so two calls with one e-mail bind two certificates to it,
		// in call order, which the cert helper's index relies on.
		if (a == null) {
			a = mail.addAccount(email, name, phone, null, null);
			a.identityCard = ID;
		}
		mail.store().bindCert(a, device.getSignCert(0).getX509Certificate().getEncoded(),
				device.getEncryptCert(0).getX509Certificate().getEncoded()).deviceId = "other-phone";
		return device;
	}

	/**
	 * What the licence gate stops in CertManager.doNew / doRegain (createFileDevice, then the PKCS#10
	 * signed by sign*): the test makes the device file and installs the CA's answer to the app's last
	 * application itself, signing with signUpdate/signFinal; then the screen's bindCert through the
	 * app's ServerManager. Returns the e-mail that bindCert answers.
	 */
	private String behindGate(String label, String name, String checkCode, boolean isNew) throws Exception {
		String url = app.getProperty(App.ONLINE_URL);
		Device device = OnlineEnrollTest.newDevice(app, TestKeyStores.manager(app), label);
		// The code comes from the app's ServerManager, as the screen would get it, not from
		// CaServer.issueOnlineCode.
		String code = ServerManager.getManager(app).getOnlineVCode();
		// A new application still needs certInstallCheck; a regained certificate skips it. In both
		// cases lastAcceptNo must be the application the screen just made at the CA.
		if (isNew)
			new OnlineEnroll(app, url).certInstallCheck(lastAcceptNo(), code);
		OnlineEnrollTest.install(app, url, lastAcceptNo(), device, code, name);
		BindCertRequest bind = new BindCertRequest();
		// The binding's certCN is the GIVENNAME item of the signing certificate's subject, not its
		// CN.
		bind.setCertCN(device.getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0));
		bind.setSignCert(device.getSignCert(0).getCertB64());
		bind.setCryptCert(device.getEncryptCert(0).getCertB64());
		bind.setCheckCode(checkCode);
		return ServerManager.getManager(app).bindCert(bind);
	}

	/** The success page as the screens start it; its button leads to the login screen. */
	private void success(Intent intent, String title, String email) {
		// Its confirm button must start LoginActivity; the title and e-mail shown are read from
		// the page's views.
		RegistSuccessActivity page = start(RegistSuccessActivity.class, intent);
		assertEquals(title, text(page, R.id.tv_title));
		assertEquals(email, text(page, R.id.tv_email));
		click(page, R.id.bt_confirm);
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The plain form, with only the "email" extra, as the registration and find-back paths reach
	 * the page.
	 */
	private void success(String title, String email) {
		success(new Intent(app, RegistSuccessActivity.class).putExtra("email", email), title, email);
	}

	/**
	 * Certificates in the order the mail store holds them for the account; index 0 is the first
	 * one bound.
	 */
	private CertEntry cert(String email, int i) {
		return mail.store().certsOf(mail.store().account(email)).get(i);
	}

	@Test
	public void registerANewAccount() throws Exception {
		RegistChooseActivity choose = start(RegistChooseActivity.class, null);
		click(choose, R.id.bt_regist);
		final RegistNewActivity form = next(choose, RegistNewActivity.class);
		type(form, R.id.et_email, "wangwu");
		type(form, R.id.et_name, "王五");
		type(form, R.id.et_idcard, ID);
		type(form, R.id.et_phone, "13900000001");
		click(form, R.id.bt_getcode);
		until("the code field", () -> form.findViewById(R.id.layout_checkcode).getVisibility() == View.VISIBLE);
		// The verification code is taken from the last SMS the mail server recorded, so no other
		// test may send one in between.
		String code = mail.lastSmsCode();
		type(form, R.id.et_checkcode, code);
		click(form, R.id.bt_regist);
		// registered and applied at the CA; then the gate refuses the file device
		assertEquals("设备异常", toast());
		// Only "wangwu" was typed; the account is stored under the full address with the domain.
		assertEquals("王五", mail.store().account("wangwu@tellafen.example").name);
		assertEquals("13900000001", ca.application(lastAcceptNo()).form.get("OperatorPhone"));

		// isNew is true, so certInstallCheck runs on the application the form made.
		String email = behindGate("王五", "王五", code, true);
		assertEquals("wangwu@tellafen.example", email);
		success("注册成功", email);
		// the new certificate logs in
		Device device = TestKeyStores.manager(app).listDevice().get(0);
		device.login("123456");
		Cert sign = device.getSignCert(0);
		ServerManager sm = ServerManager.getManager(app);
		Signer signer = sign.getContainer().createSigner("SHA1WithRSA");
		// Signs the server's random challenge with the new signing certificate's container, the
		// proof of possession that LoginRequest carries.
		signer.signUpdate(sm.getRandom().getBytes());
		LoginRequest login = new LoginRequest();
		login.setSignature(Base64.encodeToString(signer.signFinal(), Base64.NO_WRAP));
		login.setSignCert(sign.getCertB64());
		login.setCryptCert(device.getEncryptCert(0).getCertB64());
		login.setKeyType(device.getDeviceInfo().getDeviceName());
		login.setDeviceType("robolectric");
		login.setPlatform("35");
		login.setKeystoreVersion("1");
		login.setDomain(LoggedIn.DOMAIN);
		// A successful login answers with the account that the certificate was bound to by
		// behindGate.
		assertEquals(email, sm.login(login).getEmail());
	}

	@Test
	public void findBackByMailDisablesTheOldDevices() throws Exception {
		String email = "zhao@tellafen.example";
		// Two holders on one e-mail give the account two certificates, both bound to
		// "other-phone"; first and second are their CNs in binding order.
		holder("old1", "赵六", "13900000002", email);
		holder("old2", "赵六", "13900000002", email);
		String first = cert(email, 0).cn, second = cert(email, 1).cn;

		RegistChooseActivity choose = start(RegistChooseActivity.class, null);
		click(choose, R.id.bt_findback);
		FindBackEmailActivity find = next(choose, FindBackEmailActivity.class);
		type(find, R.id.et_email, email);
		click(find, R.id.bt_next);
		FindBackCodeActivity codePage = nextWhenStarted(find, FindBackCodeActivity.class);
		String code = mail.lastSmsCode();
		type(codePage, R.id.et_checkcode, code);
		click(codePage, R.id.bt_regist);
		// no certificate of the account is on this phone: choose the old devices
		DisableCertActivity disable = nextWhenStarted(codePage, DisableCertActivity.class);
		ListView devices = (ListView) disable.findViewById(R.id.lv_devices);
		assertEquals(2, devices.getAdapter().getCount());
		// Chooses the second device before the first, so the choice order and the binding order
		// disagree.
		for (int i = 1; i >= 0; i--)
			devices.getAdapter().getView(i, null, devices).findViewById(R.id.ll_device).performClick();
		click(disable, R.id.bt_regist);
		assertEquals("设备异常", toast());
		// the latest certificate (on a tie, the first chosen) is regained
		assertEquals(second, ca.application(lastAcceptNo()).form.get("certCN"));

		// Disables the first certificate with the same SMS code, as the screen would after the
		// gate, then regains with isNew false.
		DisableCertRequest off = new DisableCertRequest();
		off.setCheckCode(code);
		off.setDisableCNs(first);
		ServerManager.getManager(app).disableCert(off);
		assertEquals(email, behindGate("赵六", "赵六", code, false));
		success("注册成功", email);
		// The disabled certificate keeps its place; the regained one is appended as the third
		// entry, bound to this phone and carrying the CN of the one chosen at the CA.
		assertFalse(cert(email, 0).enabled);
		assertEquals(PhoneInfo.getDeviceId(app), cert(email, 2).deviceId);
		assertEquals(second, cert(email, 2).cn);
	}

	@Test
	public void findBackByPhoneRestoresTheCertificateOfThisPhone() throws Exception {
		String email = "qian@tellafen.example";
		holder("lost", "钱七", "13900000003", email);
		// Binding the stored certificate to this phone's device id makes find-back by phone
		// restore that certificate instead of listing devices to disable.
		cert(email, 0).deviceId = PhoneInfo.getDeviceId(app);

		RegistChooseActivity choose = start(RegistChooseActivity.class, null);
		click(choose, R.id.bt_findback);
		FindBackEmailActivity find = next(choose, FindBackEmailActivity.class);
		click(find, R.id.tv_phone);
		FindBackPhoneActivity phone = next(find, FindBackPhoneActivity.class);
		type(phone, R.id.et_phone, "13900000003");
		click(phone, R.id.bt_next);
		FindBackCodeActivity codePage = nextWhenStarted(phone, FindBackCodeActivity.class);
		// The code page shows only the last four digits of the phone number, here 0003 from
		// 13900000003.
		assertEquals(app.getString(R.string.alert_checkcode, "0003"), text(codePage, R.id.tv_phonemsg));
		String code = mail.lastSmsCode();
		type(codePage, R.id.et_checkcode, code);
		click(codePage, R.id.bt_regist);
		assertEquals("设备异常", toast());
		assertEquals(cert(email, 0).cn, ca.application(lastAcceptNo()).form.get("certCN"));

		assertEquals(email, behindGate("钱七", "钱七", code, false));
		success("注册成功", email);
		// The regained certificate is appended next to the restored one, giving two entries.
		assertEquals(2, mail.store().certsOf(mail.store().account(email)).size());
	}

	@Test
	public void bindTheLoginCertificateToAnAccount() throws Exception {
		// LoginActivity, on 404 (the certificate is bound to no account), starts the bind
		TestKeyStores.write(app, "li", "li", "Tellafen Test CA");
		mail.addAccount("li@tellafen.example", "李四", "13900000005", null, null);
		// flag 2 selects the bind path; certIndex and pwd name the certificate written just before
		// and its PIN.
		Intent intent = new Intent(app, FindBackEmailActivity.class).putExtra("flag", 2).putExtra("certIndex", 0)
				.putExtra("pwd", "123456");
		FindBackEmailActivity find = start(FindBackEmailActivity.class, intent);
		assertEquals("绑定账号", text(find, R.id.tv_title));
		type(find, R.id.et_email, "li@tellafen.example");
		click(find, R.id.bt_next);
		FindBackCodeActivity codePage = nextWhenStarted(find, FindBackCodeActivity.class);
		type(codePage, R.id.et_checkcode, mail.lastSmsCode());
		click(codePage, R.id.bt_regist);
		// On this path the code page starts the success page itself, with its own title, so the
		// queued intent is passed on instead of the plain e-mail intent.
		until("the success page", () -> shadowOf(codePage).peekNextStartedActivity() != null);
		success(shadowOf(codePage).getNextStartedActivity(), "绑定成功", "li@tellafen.example");
		assertEquals(PhoneInfo.getDeviceId(app), cert("li@tellafen.example", 0).deviceId);
	}

	@Test
	public void updateTheCertificateDeviceBinding() throws Exception {
		// LoginActivity, on 405 (bound to another phone), sends a code and starts the update
		LoggedIn.newUser(app, mail, "sun");
		// Marks the user's certificate as bound to another phone, the state this update path
		// changes.
		cert("sun@tellafen.example", 0).deviceId = "other-phone";
		// getBindCode sends the SMS and returns the phone number, which the code page receives as
		// "phoneNumber"; flag 3 selects the update path.
		String phone = ServerManager.getManager(app).getBindCode("sun@tellafen.example");
		Intent intent = new Intent(app, FindBackCodeActivity.class).putExtra("email", "sun@tellafen.example")
				.putExtra("phoneNumber", phone).putExtra("certCN", cert("sun@tellafen.example", 0).cn).putExtra("flag", 3);
		final FindBackCodeActivity codePage = start(FindBackCodeActivity.class, intent);
		type(codePage, R.id.et_checkcode, mail.lastSmsCode());
		click(codePage, R.id.bt_regist);
		until("the success page", () -> shadowOf(codePage).peekNextStartedActivity() != null);
		success(shadowOf(codePage).getNextStartedActivity(), "更新成功", "sun@tellafen.example");
		assertEquals(PhoneInfo.getDeviceId(app), cert("sun@tellafen.example", 0).deviceId);
	}

	@Test
	public void unlockTheCertificatePin() throws Exception {
		Device device = holder("zhou", "周八", "13900000006", "zhou@tellafen.example");
		Cert sign = device.getSignCert(0);
		device.logout();
		// Six logins with a wrong PIN, each LoginException ignored, before the unlock screen is
		// used.
		for (int i = 0; i < 6; i++) {
			try {
				device.login("000000");
			} catch (LoginException expected) {
			}
		}
		// LoginActivity's reset link: certCN is the GIVENNAME, certGN the CN
		Intent intent = new Intent(app, CertUnlockActivity.class).putExtra("certCN", sign.getSubjectDN().getItem("GIVENNAME", 0))
				.putExtra("certGN", sign.getSubjectDN().getItem("CN", 0));
		final CertUnlockActivity unlock = start(CertUnlockActivity.class, intent);
		type(unlock, R.id.et_name, "周八");
		type(unlock, R.id.et_idcard, ID);
		type(unlock, R.id.et_phone, "13900000006");
		click(unlock, R.id.bt_getcode);
		// The code field appears only after the server has accepted name, ID and phone and sent
		// the SMS.
		until("the code field", () -> unlock.findViewById(R.id.layout_checkcode).getVisibility() == View.VISIBLE);
		type(unlock, R.id.et_checkcode, mail.lastSmsCode());
		click(unlock, R.id.bt_reset);
		UnlockSuccessActivity done = nextWhenStarted(unlock, UnlockSuccessActivity.class);
		click(done, R.id.bt_confirm);
		assertTrue(done.isFinishing());
		// Logs in with the PIN after reset on the device labelled "zhou"; a LoginException here,
		// as for the wrong PINs above, fails the test.
		for (Device d : TestKeyStores.manager(app).listDevice())
			if (d.getDeviceInfo().getLabel().equals("zhou"))
				d.login("123456");
	}

	@Test
	public void changeThePinOfTheFileDevice() throws Exception {
		Cert sign = LoggedIn.newUser(app, mail, "wu");
		LoggedIn.login(app, "wu", sign);
		// Sets the user context's PIN to the key store's, which the old-password check is expected
		// to match.
		app.getUserContext().setUserPin(TestKeyStores.PIN);
		final ChangePasswordActivity page = start(ChangePasswordActivity.class, null);
		typeIn(page, R.id.it_oldpass, "00000000");
		typeIn(page, R.id.it_newpass, "87654321");
		typeIn(page, R.id.it_confirmpass, "87654321");
		click(page, R.id.bt_confirm);
		// The old-PIN check answers later than the click, so the test waits for its message to
		// become visible.
		until("the old PIN's message", () -> page.findViewById(R.id.it_oldpass).findViewById(R.id.tv_input).getVisibility() == View.VISIBLE);
		assertEquals("旧密码错误", message(page, R.id.it_oldpass));

		typeIn(page, R.id.it_oldpass, TestKeyStores.PIN);
		// Two characters are below the 4 to 32 length rule the message states; confirm keeps its
		// earlier value, so only the new field is wrong.
		typeIn(page, R.id.it_newpass, "12");
		click(page, R.id.bt_confirm);
		assertEquals("密码只能由英文字母a～z、数字0～9、下划线组成，长度为4-32位。", message(page, R.id.it_newpass));

		typeIn(page, R.id.it_newpass, "87654321");
		click(page, R.id.bt_confirm);
		assertEquals("密码修改成功！", toast());
		assertTrue(page.isFinishing());
		Device device = TestKeyStores.manager(app).listDevice().get(0);
		// The device opens with the new PIN, so the change reached the file device and not only
		// the user context.
		device.login("87654321");
		assertTrue(device.isLogined());
	}

	@Test
	public void readTheServiceAgreement() throws Exception {
		RegistNewActivity form = start(RegistNewActivity.class, null);
		click(form, R.id.tv_deal);
		AboutDealActivity deal = next(form, AboutDealActivity.class);
		assertEquals("服务协议", text(deal, R.id.tv_title));
		assertEquals(app.getString(R.string.dealContent), text(deal, R.id.contents));
		click(deal, R.id.ll_back);
		assertTrue(deal.isFinishing());
	}

	@Test
	public void formsCheckTheirFields() throws Exception {
		RegistNewActivity form = start(RegistNewActivity.class, null);
		// An empty form reports each missing field, and the code field asks for a code to be
		// requested first.
		click(form, R.id.bt_regist);
		assertEquals("请输入邮箱账号", text(form, R.id.tv_emailmsg));
		assertEquals("请输入您的姓名", text(form, R.id.tv_namemsg));
		assertEquals("请先获取验证码", text(form, R.id.tv_codemsg));
		// Uppercase letters in the account, a 14-digit id card and a 10-digit phone starting with
		// 2 each fail their own format check.
		type(form, R.id.et_email, "WangWu");
		type(form, R.id.et_idcard, "13010219900101");
		type(form, R.id.et_phone, "2390000000");
		click(form, R.id.bt_regist);
		assertEquals("账号格式错误，请不要输入大写字母", text(form, R.id.tv_emailmsg));
		assertEquals("请输入正确的身份证号码", text(form, R.id.tv_idcardmsg));
		assertEquals("手机号码格式不正确，请重新输入", text(form, R.id.tv_phonemsg));

		// The unlock screen checks its fields before any request; the certCN and certGN extras
		// only have to be present.
		CertUnlockActivity unlock = start(CertUnlockActivity.class, new Intent().putExtra("certCN", "x").putExtra("certGN", "x"));
		type(unlock, R.id.et_name, "周八");
		click(unlock, R.id.bt_getcode);
		assertEquals("请输入您的身份证号码", text(unlock, R.id.tv_idcardmsg));
		assertEquals("请输入您的手机号码", text(unlock, R.id.tv_phonemsg));
		click(unlock, R.id.bt_reset);
		assertEquals("请先获取验证码", text(unlock, R.id.tv_codemsg));

		FindBackEmailActivity find = start(FindBackEmailActivity.class, null);
		// "li@" is neither a phone number nor a complete address.
		type(find, R.id.et_email, "li@");
		click(find, R.id.bt_next);
		assertEquals("你输入手机号或者完整的邮箱账号", text(find, R.id.tv_emailmsg));
		FindBackPhoneActivity phone = start(FindBackPhoneActivity.class, null);
		type(phone, R.id.et_phone, "1390000000");
		click(phone, R.id.bt_next);
		assertEquals("请输入正确的手机号码", text(phone, R.id.tv_phonemsg));
		// Only phoneNumber is given, which the code page needs; clicking with no code typed must
		// stop at the field check.
		FindBackCodeActivity code = start(FindBackCodeActivity.class, new Intent().putExtra("phoneNumber", "13900000003"));
		click(code, R.id.bt_regist);
		assertEquals("请输入验证码", text(code, R.id.tv_codemsg));

		ChangePasswordActivity pin = start(ChangePasswordActivity.class, null);
		typeIn(pin, R.id.it_oldpass, "1234");
		typeIn(pin, R.id.it_newpass, "87654321");
		// The confirmation differs in its last digit from the new PIN.
		typeIn(pin, R.id.it_confirmpass, "87654320");
		click(pin, R.id.bt_confirm);
		assertEquals("两次输入的密码不一致", message(pin, R.id.it_confirmpass));
	}

	@Test
	public void serverRefusalsReachTheForms() throws Exception {
		// The account already exists with this ID, so registering "taken" again must be refused by
		// the server after the SMS code is accepted.
		mail.addAccount("taken@tellafen.example", "郑九", "13900000009", null, null).identityCard = ID;
		final RegistNewActivity form = start(RegistNewActivity.class, null);
		type(form, R.id.et_email, "taken");
		type(form, R.id.et_name, "郑九");
		type(form, R.id.et_idcard, ID);
		type(form, R.id.et_phone, "13900000010");
		click(form, R.id.bt_getcode);
		until("the code field", () -> form.findViewById(R.id.layout_checkcode).getVisibility() == View.VISIBLE);
		type(form, R.id.et_checkcode, mail.lastSmsCode());
		click(form, R.id.bt_regist);
		until("the repeat check", () -> text(form, R.id.tv_emailmsg).startsWith("该安全邮账号已经被注册"));
		type(form, R.id.et_email, "zheng");
		// A new account name but a code that cannot match, so the refusal now comes from the code
		// check, shown as a toast.
		type(form, R.id.et_checkcode, "000000x");
		click(form, R.id.bt_regist);
		assertEquals("验证码错误", toast());

		// Clears the previous toast, otherwise toast() would return the old text at once.
		ShadowToast.reset();
		FindBackPhoneActivity phone = start(FindBackPhoneActivity.class, null);
		type(phone, R.id.et_phone, "13900000011");
		click(phone, R.id.bt_next);
		assertEquals("该手机号未绑定安全邮账户", toast());

		final CertUnlockActivity unlock = start(CertUnlockActivity.class, new Intent().putExtra("certCN", "x").putExtra("certGN", "x"));
		type(unlock, R.id.et_name, "郑九");
		// The ID differs from the account's in its last digit, so name, ID and phone no longer
		// match on the server.
		type(unlock, R.id.et_idcard, "130102199001011235");
		type(unlock, R.id.et_phone, "13900000009");
		click(unlock, R.id.bt_getcode);
		until("the mismatch", () -> "姓名、身份证号与手机号不匹配".equals(text(unlock, R.id.tv_phonemsg)));
		type(unlock, R.id.et_idcard, ID);
		click(unlock, R.id.bt_getcode);
		until("the code field", () -> unlock.findViewById(R.id.layout_checkcode).getVisibility() == View.VISIBLE);
		// With the right ID the SMS is sent; the code typed here cannot match it, and the server's
		// refusal appears under the code field.
		type(unlock, R.id.et_checkcode, "000000x");
		click(unlock, R.id.bt_reset);
		until("the wrong code", () -> "验证码不正确，请重新输入".equals(text(unlock, R.id.tv_codemsg)));
	}
}
