package com.tellafen.mail;

import static com.tellafen.mail.CertWizardTest.ID_CARD;
import static com.tellafen.mail.CertWizardTest.PHONE;
import static com.tellafen.mail.CertWizardTest.next;
import static com.tellafen.mail.CertWizardTest.text;
import static com.tellafen.mail.CertWizardTest.type;
import static com.tellafen.mail.CertWizardTest.view;
import static com.tellafen.mail.CertWizardTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.EditText;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.crypto.enroll.OnlineEnrollTest;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.ActivateAccountRequest;
import com.tellafen.mail.server.request.ApplyCertAndUserRequest;
import com.tellafen.mail.util.ConfigUtil;

import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.caserver.CaServer;
import stub.mailserver.MailServer;

/**
 * RegistActivity's wizard, started on its own as the manifest allows: apply for a certificate and a
 * mail account, or bind a certificate to an existing account, and the audit state of an
 * application. The signing and device creation the wizard does refuse behind the licence gate; the
 * test shows each refusal and goes on where the page would have gone.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {
	private static CaServer ca;
	private App app;
	private MailServer mail;
	private String url;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		url = app.getProperty(App.ONLINE_URL);
		if (ca == null) {
			ca = CaServer.start(new URL(url).getPort());
		}
		LoggedIn.phone(app);
		mail = LoggedIn.startMailServer(app);
	}

	@After
	public void tearDown() {
		if (mail != null) {
			mail.stop();
		}
	}

	@AfterClass
	public static void stopCa() {
		ca.stop();
		ca = null;
	}

	/** Picks the certificate button for cn, answers the PIN dialog, and waits for the mail choice. */
	private static void chooseCert(final RegistActivity regist, Cert cert, int index, String pin) throws Exception {
		waitFor(() -> "START".equals(regist.currentPage) && view(regist, index) != null);
		view(regist, index).performClick();
		next(regist);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_password)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "CHOOSE_MAIL".equals(regist.currentPage) && view(regist, R.id.rb_has_account) != null);
	}

	@Test
	public void bindsACertificateToAnExistingAccount() throws Exception {
		LoggedIn.newUser(app, mail, "Sun");
		TestKeyStores.write(app, "Sun2", "Sun2", "Tellafen Test CA");
		ProviderManager manager = TestKeyStores.manager(app);
		int index = manager.getSignCert(0).getSubjectDN().getItem("CN", 0).equals("Sun2") ? 0 : 1;
		Cert cert = manager.getSignCert(index);
		final RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		chooseCert(regist, cert, index, TestKeyStores.PIN);
		view(regist, R.id.rb_has_account).performClick();
		next(regist);
		waitFor(() -> "INPUT_MAIL".equals(regist.currentPage) && view(regist, R.id.et_email) != null);
		type(regist, R.id.et_email, LoggedIn.email("Sun"));
		next(regist);
		// the server mails a code for the binding
		waitFor(() -> "ACTIVATE".equals(regist.currentPage) && mail.lastSmsCode() != null);
		String code = mail.lastSmsCode();
		type(regist, R.id.et_validator, code);
		next(regist);
		// the code is signed with signB64, which the licence gate refuses
		waitFor(() -> view(regist, R.id.tv_error_message).isShown());
		assertEquals("签名异常", text(regist, R.id.tv_error_message));

		// behind the gate: the page's request, signed by signUpdate/signFinal, then the page's end
		Cert chosen = regist.mProviderManager.getSignCert(index);
		ActivateAccountRequest request = new ActivateAccountRequest();
		request.setUserName(LoggedIn.email("Sun"));
		request.setActiviteCode(code);
		request.setIsNewCert("0");
		request.setSignature(Base64.encodeToString(OnlineEnrollTest.sign(chosen.getContainer(), code.getBytes()), Base64.DEFAULT));
		ServerManager.getManager(regist).activateAccount(request);
		((BaseFragmentActivity.ValidateFragment) regist.mFragmentManager.findFragmentByTag("ACTIVATE")).afterSuccess();
		waitFor(() -> "RESULT".equals(regist.currentPage) && view(regist, R.id.tv_result) != null);
		assertEquals("恭喜，邮箱绑定成功！", text(regist, R.id.tv_result));
		assertEquals(LoggedIn.email("Sun"), mail.store().certsByCN(cert.getSubjectDN().getItem("GIVENNAME", 0), null).get(0).email);
		view(regist, R.id.bt_clear).performClick();
		assertTrue(regist.isFinishing());
	}

	@Test
	public void appliesForACertificateAndAnAccountThenShowsTheAudit() throws Exception {
		assertEquals(0, TestKeyStores.manager(app).getSignCertCount());
		final RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		waitFor(() -> "APPLY_CERT".equals(regist.currentPage) && view(regist, R.id.et_fullname) != null);
		type(regist, R.id.et_fullname, "孙七");
		type(regist, R.id.et_phone_number, PHONE);
		type(regist, R.id.et_identitycard, ID_CARD);
		next(regist);
		// a charged application: the free plan approves it
		waitFor(() -> "CHOOSE_PAYMENT".equals(regist.currentPage) && view(regist, 0) != null);
		final String acceptNo = regist.acceptNo;
		view(regist, 0).performClick();
		next(regist);
		waitFor(() -> "VALIDATE".equals(regist.currentPage) && ca.application(acceptNo).checkCode != null);
		String code = ca.application(acceptNo).checkCode;
		type(regist, R.id.et_validator, code);
		next(regist);
		// the new file device is made by createFileDevice, which the licence gate refuses
		waitFor(() -> view(regist, R.id.tv_error_message).isShown());
		assertEquals("设备异常", text(regist, R.id.tv_error_message));

		// behind the gate: doNew's steps on the device file createFileDevice would make
		ProviderManager manager = TestKeyStores.manager(app);
		Device device = OnlineEnrollTest.newDevice(app, manager, "孙七");
		OnlineEnrollTest.install(app, url, acceptNo, device, code, "孙七");
		Cert cert = device.getSignCert(0);
		String certCN = cert.getSubjectDN().getItem("GIVENNAME", 0);
		device.logout();

		// the wizard again: the application is done, the new certificate is offered
		final RegistActivity again = Robolectric.buildActivity(RegistActivity.class).setup().get();
		chooseCert(again, cert, 0, "123456");
		view(again, R.id.rb_no_account).performClick();
		next(again);
		waitFor(() -> "APPLY_MAIL".equals(again.currentPage) && view(again, R.id.et_email) != null);
		assertEquals("孙七", text(again, R.id.et_fullname));
		type(again, R.id.et_email, "sunqi@" + LoggedIn.DOMAIN);
		type(again, R.id.et_phone_number, PHONE);
		type(again, R.id.et_identitycard, ID_CARD);
		next(again);
		// the server's random is signed with signB64, which the licence gate refuses
		waitFor(() -> view(again, R.id.tv_error_message).isShown());
		assertEquals("签名异常", text(again, R.id.tv_error_message));

		// behind the gate: the page's request, signed by signUpdate/signFinal, then the page's end
		Cert chosen = again.mProviderManager.getSignCert(0);
		ServerManager server = ServerManager.getManager(again);
		ApplyCertAndUserRequest form = new ApplyCertAndUserRequest();
		form.setFullName("孙七");
		form.setIdentityCard(ID_CARD);
		form.setPhoneNumber(PHONE);
		form.setUserName("sunqi@" + LoggedIn.DOMAIN);
		form.setIsUnitUser("0");
		form.setSignCert(chosen.getCertB64());
		form.setCryptCert(chosen.getContainer().getCert(false).getCertB64());
		form.setSignature(Base64.encodeToString(OnlineEnrollTest.sign(chosen.getContainer(), server.getRandom().getBytes()), Base64.DEFAULT));
		server.applyCertAndUser(form);
		((BaseFragmentActivity.ApplyFragment) again.mFragmentManager.findFragmentByTag("APPLY_MAIL")).afterSuccess();
		waitFor(() -> "RESULT".equals(again.currentPage) && view(again, R.id.tv_result) != null);
		assertEquals("恭喜您注册成功！请登录使用", text(again, R.id.tv_result));
		// a personal account opens at once, with the certificate bound for the login
		assertEquals("sunqi@" + LoggedIn.DOMAIN, mail.store().certsByCN(certCN, null).get(0).email);

		// a unit user's application waits for its audit: the wizard shows its state
		form.setUserName("sunqi2@" + LoggedIn.DOMAIN);
		form.setIsUnitUser("1");
		form.setUnitName("测试单位");
		form.setSignature(Base64.encodeToString(OnlineEnrollTest.sign(chosen.getContainer(), server.getRandom().getBytes()), Base64.DEFAULT));
		server.applyCertAndUser(form);
		ConfigUtil.putString(app, certCN, "applyType", "regist");
		ConfigUtil.putString(app, certCN, "fullName", "孙七");
		final RegistActivity audit = Robolectric.buildActivity(RegistActivity.class).setup().get();
		waitFor(() -> "START".equals(audit.currentPage) && view(audit, 0) != null);
		view(audit, 0).performClick();
		next(audit);
		waitFor(() -> "RESULT".equals(audit.currentPage) && view(audit, R.id.tv_result) != null
				&& "您的账号正在审核中，请耐心等待".equals(text(audit, R.id.tv_result)));
		mail.audit("sunqi2@" + LoggedIn.DOMAIN, true, "");
		view(audit, R.id.bt_refresh).performClick();
		waitFor(() -> "您申请的账号已通过审核，请登录使用".equals(text(audit, R.id.tv_result)));
		assertEquals(null, ConfigUtil.getString(app, certCN, "applyType"));
	}
}
