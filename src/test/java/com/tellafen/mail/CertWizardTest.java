/*
 * Tests the certificate menu and the DelayActivity, CertFindbackActivity and
 * bak_CertUnlockActivity wizards against a CaServer. The CaServer is started once, on the port of
 * the app's ONLINE_URL, and kept for the class. holder enrols a user on a new file device, so each
 * wizard starts from a certificate the CA issued. The static helpers, which CertProtectTest also
 * uses, act on the fragment tagged with the activity's currentPage and poll the main looper until
 * a condition holds. The tests read the CA's recorded applications (status, plan, check code,
 * form) to drive and check each step.
 */
package com.tellafen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.crypto.enroll.OnlineEnrollTest;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.PhoneInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.caserver.CaServer;
import stub.mailserver.MailServer;

/**
 * The certificate menu and the enrolment wizards (renew, re-issue, unlock) against the stand-in CA.
 * Behind the licence gate the wizard's own signing refuses: the test shows the refusal, then signs
 * with signUpdate/signFinal where the screen would have signed, and the screen goes on from there.
 */
@RunWith(RobolectricTestRunner.class)
public class CertWizardTest {
	/**
	 * Static so that the CA outlives the test instances; started by the first setUp and stopped in
	 * stopCa.
	 */
	private static CaServer ca;
	private static String url;
	private App app;
	private ProviderManager manager;
	private OnlineEnroll enroll;
	private String imei;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		url = app.getProperty(App.ONLINE_URL);
		// Only the first setUp starts the CA, so it listens on the port of the URL read at that
		// time.
		if (ca == null) {
			ca = CaServer.start(new URL(url).getPort());
		}
		LoggedIn.phone(app);
		imei = PhoneInfo.get(app).getImei();
		manager = TestKeyStores.manager(app);
		// A new OnlineEnroll for each test, talking to the same URL as the screens.
		enroll = new OnlineEnroll(app, url);
	}

	@AfterClass
	public static void stopCa() {
		ca.stop();
		ca = null;
	}

	/** A holder whose certificates the CA issued, on a file device of its own; returns its certCN. */
	private String holder(String label, String name) throws Exception {
		// The new file device gets the certificate from the online code the CA issues.
		Device device = OnlineEnrollTest.newDevice(app, manager, label);
		RequestForm form = form(name, "imei-0");
		// Sets appopenmoney to 0 on the request.
		form.SetStringItem("appopenmoney", "0");
		// requestNew returns the acceptance number the CA keys the application by.
		String acceptNo = enroll.requestNew(form);
		OnlineEnrollTest.install(app, url, acceptNo, device, CaServer.issueOnlineCode(), name);
		// The device is logged out and the manager is reset before tests read getSignCert(0).
		device.logout();
		manager.reset();
		// The certCN comes from the form the CA recorded for this application.
		return ca.application(acceptNo).form.get("certCN");
	}

	/**
	 * Common fields of every request; holder passes the serial imei-0, while the renewal passes
	 * the phone's own IMEI.
	 */
	private static RequestForm form(String name, String serial) {
		RequestForm form = new RequestForm();
		form.SetStringItem("ProjectID", "1001");
		form.SetStringItem("DivID", "个人");
		form.SetStringItem("UserName", name);
		form.SetStringItem("OperatorName", name);
		form.SetStringItem("OperatorPhone", PHONE);
		form.SetStringItem("IdentityCard", ID_CARD);
		form.SetStringItem("SerialNumber", serial);
		return form;
	}

	/**
	 * PHONE has 11 digits and ID_CARD 18 characters; the rules test cuts them to 7 and 14 to
	 * trigger the page's errors.
	 */
	static final String PHONE = "13800000000", ID_CARD = "130102199001011234";

	/** A view of the page on screen (the pages before it stay in the activity, hidden). */
	static View view(BaseFragmentActivity activity, int id) {
		// Returns null while the current page or its view does not exist yet, which lets waitFor
		// conditions wait for a page to be built. Tests also look up the ids 0 and 1, which the
		// rows of the choice pages carry.
		Fragment page = activity.mFragmentManager.findFragmentByTag(activity.currentPage);
		return page == null || page.getView() == null ? null : page.getView().findViewById(id);
	}

	static void type(BaseFragmentActivity activity, int id, String text) {
		((EditText) view(activity, id)).setText(text);
	}

	static String text(BaseFragmentActivity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	static void next(BaseFragmentActivity activity) {
		view(activity, R.id.bt_next).performClick();
	}

	/**
	 * Polls for up to 15 s of wall-clock time. Each round idles the main looper before checking,
	 * so results posted from other threads are applied first, then sleeps 20 ms. done may act as
	 * well as check, as the menu test's clicks do.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void menuLeadsToPinRenewReissueAndUnlock() throws Exception {
		TestKeyStores.write(app, "menu", "Menu", "Tellafen Test CA");
		CertManageActivity menu = Robolectric.buildActivity(CertManageActivity.class).setup().get();
		final ListView list = (ListView) menu.findViewById(R.id.lv_menu);
		Class<?>[] expected = { ChangePasswordActivity.class, DelayActivity.class, CertFindbackActivity.class,
				bak_CertUnlockActivity.class };
		// The click is repeated on every poll until some activity start is recorded.
		for (int row = 0; row < 4; row++) {
			final int r = row;
			waitFor(() -> {
				list.performItemClick(null, r, r);
				return shadowOf(menu).peekNextStartedActivity() != null;
			});
			// getNextStartedActivity takes the intent, so the next row's peek starts empty.
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(expected[row].getName(), next.getComponent().getClassName());
			// The renew entry passes certIndexList with index 0, the only certificate written
			// above.
			if (row == 1) {
				assertEquals(0, (int) next.getIntegerArrayListExtra("certIndexList").get(0));
			}
		}
	}

	@Test
	public void renewChoosesValidatesStaysUnpaidThenInstalls() throws Exception {
		String certCN = holder("renew", "周一");
		Cert old = manager.getSignCert(0);
		// certIndexList [0] selects the holder's certificate for renewal.
		Intent intent = new Intent(app, DelayActivity.class).putIntegerArrayListExtra("certIndexList",
				new ArrayList<Integer>(Arrays.asList(0)));
		final DelayActivity delay = Robolectric.buildActivity(DelayActivity.class, intent).setup().get();
		waitFor(() -> "DELAY_CERT".equals(delay.currentPage) && view(delay, R.id.et_password) != null);
		// The name field is filled in from the chosen certificate.
		assertEquals("周一", text(delay, R.id.et_fullname));
		type(delay, R.id.et_phone_number, PHONE);
		type(delay, R.id.et_identitycard, ID_CARD);
		type(delay, R.id.et_password, "123456");
		next(delay);
		// the request is signed with signB64, which the licence gate refuses
		waitFor(() -> view(delay, R.id.tv_error_message).isShown());
		assertEquals("签名异常", text(delay, R.id.tv_error_message));

		// behind the gate: the same application, signed by signUpdate/signFinal
		old.getContainer().getDevice().login("123456");
		RequestForm form = form("周一", imei);
		// BusinessType 05 with the old certificate and its certCN marks the request as the renewal
		// of that holder.
		form.SetStringItem("BusinessType", "05");
		form.SetStringItem("certCN", certCN);
		form.SetStringItem("signCert", old.getCertB64());
		// signData signs name, phone, IMEI, ID card, name and division joined in that order, as
		// bytes in the platform's default charset.
		String original = "周一" + PHONE + imei + ID_CARD + "周一" + "个人";
		form.SetStringItem("signData", Base64.encodeToString(OnlineEnrollTest.sign(old.getContainer(), original.getBytes()), Base64.DEFAULT));
		String acceptNo = enroll.requestPostpone(form);

		// the wizard finds the application by the phone's serial and asks for a plan
		final DelayActivity again = Robolectric.buildActivity(DelayActivity.class, intent).setup().get();
		// The row with id 1 picks the plan the CA records as P1.
		waitFor(() -> "CHOOSE_PAYMENT".equals(again.currentPage) && view(again, 1) != null);
		view(again, 1).performClick();
		next(again);
		waitFor(() -> "P1".equals(ca.application(acceptNo).planId));
		// Waiting for the loading dialog to close makes sure the payment answer has come back
		// before the page is read.
		waitFor(() -> !again.loadingDialog.isShowing());
		// the payment answers unpaid: the wizard stays on the plans
		assertEquals("CHOOSE_PAYMENT", again.currentPage);
		assertEquals(CaServer.UNPAID, ca.application(acceptNo).status);

		// The row with id 0 then lets the wizard go on to VALIDATE, once the CA has issued a check
		// code.
		view(again, 0).performClick();
		next(again);
		waitFor(() -> "VALIDATE".equals(again.currentPage) && ca.application(acceptNo).checkCode != null);
		type(again, R.id.et_validator, ca.application(acceptNo).checkCode);
		// the PIN that the device's own login dialog (modal, on its UI thread) would take
		again.mProviderManager.getSignCert(0).getContainer().getDevice().login("123456");
		next(again);
		waitFor(() -> "RESULT".equals(again.currentPage) && view(again, R.id.tv_result) != null);
		assertEquals("您的证书已延期成功！请登录安全邮使用", text(again, R.id.tv_result));
		// After a reset the manager sees the installed certificate: a new serial number under the
		// same certCN.
		manager.reset();
		Cert renewed = manager.getSignCert(0);
		assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
		assertEquals(certCN, renewed.getSubjectDN().getItem("GIVENNAME", 0));
		assertEquals(CaServer.COMPLETED, ca.application(acceptNo).status);
	}

	@Test
	public void reissueFindsTheAccountsCertificateAndInstallsItAnew() throws Exception {
		String certCN = holder("lost", "吴二");
		MailServer mail = LoggedIn.startMailServer(app);
		try {
			// The mail account carries the holder's signing and encryption certificates from the
			// CA, so the wizard can find them by the address.
			mail.addAccount("wu@" + LoggedIn.DOMAIN, "吴二", PHONE, ca.holder(certCN).signCert, ca.holder(certCN).encCert);
			final CertFindbackActivity findback = Robolectric.buildActivity(CertFindbackActivity.class).setup().get();
			waitFor(() -> "START".equals(findback.currentPage) && view(findback, R.id.et_username) != null);
			type(findback, R.id.et_username, "wu@" + LoggedIn.DOMAIN);
			next(findback);
			waitFor(() -> "CHOOSE_CERT".equals(findback.currentPage) && view(findback, 0) != null);
			// The row shows certCN minus its last 6 characters; for example, a 10-character certCN
			// shows its first 4.
			assertEquals(certCN.substring(0, certCN.length() - 6), ((TextView) view(findback, 0)).getText().toString());
			view(findback, 0).performClick();
			next(findback);
			waitFor(() -> "APPLY_CERT".equals(findback.currentPage) && view(findback, R.id.et_fullname) != null);
			type(findback, R.id.et_fullname, "吴二");
			type(findback, R.id.et_phone_number, PHONE);
			type(findback, R.id.et_identitycard, ID_CARD);
			next(findback);
			// acceptNo is set once the application is submitted, and the CA's check code must
			// exist before the code can be typed.
			waitFor(() -> "VALIDATE".equals(findback.currentPage) && findback.acceptNo != null
					&& ca.application(findback.acceptNo).checkCode != null);
			String acceptNo = findback.acceptNo;
			// with its saved progress lost, the screen finds the application by the phone's serial
			// and keeps the applicant's name for its next opening
			ConfigUtil.clearConfig(app, "regain_config");
			final CertFindbackActivity found = Robolectric.buildActivity(CertFindbackActivity.class).setup().get();
			waitFor(() -> "VALIDATE".equals(found.currentPage));
			final CertFindbackActivity next = Robolectric.buildActivity(CertFindbackActivity.class).setup().get();
			waitFor(() -> "VALIDATE".equals(next.currentPage));
			assertEquals("吴二", next.fullName);
			// The code goes into the first activity, which still holds its VALIDATE page.
			type(findback, R.id.et_validator, ca.application(acceptNo).checkCode);
			next(findback);
			// the new file device is made by createFileDevice, which the licence gate refuses
			waitFor(() -> view(findback, R.id.tv_error_message).isShown());
			// The page shows the default message of DeviceException.
			assertEquals(new DeviceException().getMessage(), text(findback, R.id.tv_error_message));

			// behind the gate: doRegain's steps on the device file createFileDevice would make, then the page's end
			Device device = OnlineEnrollTest.newDevice(app, manager, "吴二");
			OnlineEnrollTest.install(app, url, acceptNo, device, ca.application(acceptNo).checkCode, "吴二");
			// Binds the certificate to the device with "true" and calls afterSuccess on the
			// VALIDATE fragment, as the page's own path would.
			ServerManager.getManager(app).bindCertDevice(certCN, "true");
			((BaseFragmentActivity.ValidateFragment) findback.mFragmentManager.findFragmentByTag("VALIDATE")).afterSuccess();
			waitFor(() -> "RESULT".equals(findback.currentPage) && view(findback, R.id.tv_result) != null);
			assertEquals("您的证书补办成功！请登录使用", text(findback, R.id.tv_result));
			assertEquals(certCN, device.getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0));
			assertEquals(CaServer.COMPLETED, ca.application(acceptNo).status);
			// The mail server's record for the certificate now holds the phone's IMEI as its
			// device ID.
			assertEquals(imei, mail.store().certsByCN(certCN, null).get(0).deviceId);
		} finally {
			mail.stop();
		}
	}

	@Test
	public void unlockResetsTheLockedPinWithTheCasCode() throws Exception {
		String certCN = holder("locked", "郑三");
		Device device = manager.getSignCert(0).getContainer().getDevice();
		// Six logins with a wrong PIN; each expected failure is ignored, so the device has that
		// run of failures behind it when the wizard starts.
		for (int i = 0; i < 6; i++) {
			try {
				device.login("000000");
			} catch (LoginException expected) {
			}
		}
		final bak_CertUnlockActivity unlock = Robolectric.buildActivity(bak_CertUnlockActivity.class).setup().get();
		waitFor(() -> "START".equals(unlock.currentPage) && view(unlock, 0) != null);
		view(unlock, 0).performClick();
		next(unlock);
		waitFor(() -> "APPLY_CERT".equals(unlock.currentPage) && view(unlock, R.id.et_fullname) != null);
		type(unlock, R.id.et_fullname, "郑三");
		type(unlock, R.id.et_phone_number, PHONE);
		type(unlock, R.id.et_identitycard, ID_CARD);
		next(unlock);
		waitFor(() -> "VALIDATE".equals(unlock.currentPage) && unlock.acceptNo != null
				&& ca.application(unlock.acceptNo).checkCode != null);
		// The CA's application carries the holder's certCN, showing the wizard picked that
		// certificate.
		assertEquals(certCN, ca.application(unlock.acceptNo).form.get("certCN"));
		type(unlock, R.id.et_validator, ca.application(unlock.acceptNo).checkCode);
		next(unlock);
		waitFor(() -> "RESULT".equals(unlock.currentPage) && view(unlock, R.id.tv_result) != null);
		assertEquals("您的证书解锁成功！请登录使用", text(unlock, R.id.tv_result));
		// After a reset, a login with 123456 on the reloaded device must succeed.
		manager.reset();
		device = manager.getSignCert(0).getContainer().getDevice();
		device.login("123456");
		assertTrue(device.isLogined());
	}

	@Test
	public void pagesCheckTheirInputAndShowTheCasRefusals() throws Exception {
		holder("rules", "王五");
		final bak_CertUnlockActivity unlock = Robolectric.buildActivity(bak_CertUnlockActivity.class).setup().get();
		waitFor(() -> "START".equals(unlock.currentPage) && view(unlock, 0) != null);
		// Going on without choosing a certificate is refused before any request is made.
		next(unlock);
		assertEquals("请选择一张证书", text(unlock, R.id.tv_error_message));
		view(unlock, 0).performClick();
		next(unlock);
		waitFor(() -> "APPLY_CERT".equals(unlock.currentPage) && view(unlock, R.id.et_fullname) != null);
		// Each row holds a name, a phone, an ID card and the expected message: an empty name, a
		// 7-digit phone, a 14-character ID card. The message is read right after the click, so
		// these checks run on the main thread without waiting.
		String[][] rules = { { "", PHONE, ID_CARD, "姓名只能由25位以内的中文字符或50位以内的英文字符组成" },
				{ "王五", "1380000", ID_CARD, "请输入正确的手机号码" }, { "王五", PHONE, "13010219900101", "请输入正确的身份证号码" } };
		for (String[] rule : rules) {
			type(unlock, R.id.et_fullname, rule[0]);
			type(unlock, R.id.et_phone_number, rule[1]);
			type(unlock, R.id.et_identitycard, rule[2]);
			next(unlock);
			assertEquals(rule[3], text(unlock, R.id.tv_error_message));
		}
		// the CA refuses an applicant who is not the holder
		type(unlock, R.id.et_identitycard, "130102199001019999");
		next(unlock);
		waitFor(() -> view(unlock, R.id.tv_error_message).isShown() && !unlock.loadingDialog.isShowing());
		assertEquals("申请信息与证书记录不符", text(unlock, R.id.tv_error_message));
		type(unlock, R.id.et_identitycard, ID_CARD);
		next(unlock);
		waitFor(() -> "VALIDATE".equals(unlock.currentPage) && view(unlock, R.id.et_validator) != null);
		// An empty code is refused at once, with no request made.
		next(unlock);
		assertEquals("验证码不能为空", text(unlock, R.id.tv_error_message));
		// The page's own check accepts this code, since the error only shows after the loading
		// dialog closes; the CA then refuses it and the page stays on VALIDATE.
		type(unlock, R.id.et_validator, "000000x");
		next(unlock);
		// the submit hides the last message at once; the CA's answer shows the next
		waitFor(() -> view(unlock, R.id.tv_error_message).isShown() && view(unlock, R.id.bt_next).isEnabled() && !unlock.loadingDialog.isShowing());
		assertEquals("验证码错误", text(unlock, R.id.tv_error_message));
		assertEquals("VALIDATE", unlock.currentPage);
	}
}
