/*
 * Runs OnlineEnroll's jobs against a CaServer started once per class on the port taken from
 * online_url in mail.properties. The jobs are applying, installing, postponing, regaining,
 * unlocking, querying, paying and error reporting. setUp gives each test a fresh OnlineEnroll and
 * a manager rebuilt from crypto.xml. The CA object is also read directly, through application and
 * holder, to get SMS codes, certCN values and issued certificates that the client side never
 * receives. newDevice, sign and the six-argument install are public static so that other tests can
 * reuse them.
 */
package com.tellafen.crypto.enroll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.crypto.enroll.OnlineEnroll.OnlineStatus;
import com.tellafen.crypto.enroll.server.EnrollClient;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertRequestGenerateException;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptInfo;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.enroll.server.response.PlanInfo;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.webkit.WKCertManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stub.caserver.CaServer;

/**
 * The enrolment jobs through OnlineEnroll against the stand-in CA, as mail/util/CertManager and the
 * certificate screens drive them. Behind the licence gate, creating a file device and signing with
 * sign* refuse: the test leaves the device file that createFileDevice would have made, and where
 * OnlineEnroll's own PKCS#10 step would sign, it runs the steps of doNew itself with
 * signUpdate/signFinal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OnlineEnrollTest {
	/**
	 * This project id is used by every form and query in the class.
	 */
	private static final String PROJECT = "1001";
	/**
	 * ca is shared by all tests of the class; null means not yet started.
	 */
	private static CaServer ca;
	private static String url;

	private Context context;
	private ProviderManager manager;
	private OnlineEnroll enroll;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The server starts only for the first test. stopCa sets it back to null after the class.
		if (ca == null) {
			Properties properties = new Properties();
			properties.load(context.getAssets().open("mail.properties"));
			url = properties.getProperty("online_url");
			// The greedy regex keeps the digits of the last ":digits/" in the URL: one containing
			// ":8080/" gives port 8080. A URL without such a part stays whole, and parseInt then
			// throws.
			ca = CaServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1")));
		}
		enroll = new OnlineEnroll(context, url);
		manager = TestKeyStores.manager(context);
	}

	@AfterClass
	public static void stopCa() {
		ca.stop();
		ca = null;
	}

	private Device newDevice(String label) throws Exception {
		return newDevice(context, manager, label);
	}

	/** The empty keystore file that createFileDevice leaves for a new device, logged in with its PIN. */
	public static Device newDevice(Context context, ProviderManager manager, String label) throws Exception {
		// The store is saved with 123456, the same PIN the device then logs in with. manager.reset
		// makes listDevice rescan, so the new file appears as a device whose label is the file
		// name. If no device carries the label, an AssertionError names it.
		KeyStore store = KeyStore.getInstance("BKS", "BC2");
		store.load(null, null);
		File dir = new File(context.getFilesDir(), "tellafen");
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, label + ".keystore"));
		store.store(out, "123456".toCharArray());
		out.close();
		manager.reset();
		for (Device device : manager.listDevice()) {
			if (device.getDeviceInfo().getLabel().equals(label)) {
				device.login("123456");
				return device;
			}
		}
		throw new AssertionError(label);
	}

	/** The form of CertManager.doNew (free), or of RegistActivity (charged) when free is false. */
	private RequestForm newForm(String name, String serial, boolean free) {
		RequestForm form = new RequestForm();
		form.SetStringItem("ProjectID", PROJECT);
		form.SetStringItem("DivID", "个人");
		form.SetStringItem("UserName", name);
		form.SetStringItem("OperatorName", name);
		form.SetStringItem("OperatorPhone", "13800000000");
		form.SetStringItem("IdentityCard", "130102199001011234");
		form.SetStringItem("SerialNumber", serial);
		// appopenmoney "0" makes the application free. Without it the application waits for
		// payment, as the UnPay test shows.
		if (free) {
			form.SetStringItem("appopenmoney", "0");
		}
		return form;
	}

	/** The form of CertManager.doRegain and doUnlock. */
	private RequestForm holderForm(String certCN, String name) {
		// Unlike newForm, these keys start in lower case, and certCN names the holder's existing
		// certificate.
		RequestForm form = new RequestForm();
		form.SetStringItem("ProjectID", PROJECT);
		form.SetStringItem("DivID", "个人");
		form.SetStringItem("certCN", certCN);
		form.SetStringItem("userName", name);
		form.SetStringItem("operatorName", name);
		form.SetStringItem("operatorPhone", "13800000000");
		form.SetStringItem("identityCard", "130102199001011234");
		form.SetStringItem("SerialNumber", "imei-1");
		return form;
	}

	private String smsCode(String acceptNo) throws Exception {
		// getCkeckCode asks the CA to issue a code; the test then reads it from the CA's record of
		// the application instead of an SMS.
		enroll.getCkeckCode(acceptNo);
		return ca.application(acceptNo).checkCode;
	}

	/** A signature by the container's key through signUpdate/signFinal. */
	public static byte[] sign(Container container, byte[] data) throws Exception {
		// Only signUpdate and signFinal are used, with SHA1WithRSA.
		Signer signer = container.createSigner("SHA1WithRSA");
		signer.signUpdate(data);
		return signer.signFinal();
	}

	/**
	 * doNew's steps (doRegain's without the check) with the PKCS#10 signed by signUpdate/signFinal:
	 * key pair in a new container, certInstall, PKCS7AndPFXCertResponse, callback.
	 */
	private Container install(String acceptNo, Device device, String code, String name, boolean check) throws Exception {
		// Regain passes false: its code comes from issueOnlineCode, and certInstallCheck is
		// skipped.
		if (check) {
			enroll.certInstallCheck(acceptNo, code);
		}
		return install(context, url, acceptNo, device, code, name);
	}

	/** install's steps after the check, for tests that go on behind the gate from the app's application. */
	public static Container install(Context context, String url, String acceptNo, Device device, String code, String name)
			throws Exception {
		// The new container gets a 2048-bit pair. The request subject is CN=name,C=CN, and the
		// public key comes from getPubKey(true) as DER SubjectPublicKeyInfo.
		final Container container = device.createContainer("RSA");
		container.generateKeyPair(2048);
		PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(
				X500Name.getInstance(new X500Principal("CN=" + name + ",C=CN").getEncoded()),
				SubjectPublicKeyInfo.getInstance(container.getPubKey(true)));
		// The builder writes the to-be-signed bytes into tbs before calling getSignature, which
		// signs all of them with the container key. Checked exceptions are wrapped because
		// getSignature declares none.
		final ByteArrayOutputStream tbs = new ByteArrayOutputStream();
		byte[] pkcs10 = builder.build(new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1WithRSA");
			}

			public OutputStream getOutputStream() {
				return tbs;
			}

			public byte[] getSignature() {
				try {
					return sign(container, tbs.toByteArray());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}).getEncoded();
		CertInstallRequest request = new CertInstallRequest();
		request.setAcceptNo(acceptNo);
		request.setCheckCode(code);
		request.setCertType("1");
		request.setKeyType("123");
		request.setSignAlgorithm("0");
		request.setCertReq(Base64.encodeToString(pkcs10, Base64.DEFAULT));
		CertInstallResponse response = EnrollClient.getInstance(context, url).certInstall(request);
		// The response's lrainfo holds two parts split on '|'. Both go, in order, to
		// PKCS7AndPFXCertResponse with 123456, which installs them into the container. Without a
		// '|' the index 1 throws.
		String[] lrainfo = response.getLrainfo().split("\\|");
		new PKCS7AndPFXCertResponse(context, lrainfo[0], lrainfo[1], "123456").install(container);
		// The success callback is what moves the application to Completed.
		CertInstallCallBackRequest callBack = new CertInstallCallBackRequest();
		callBack.setAcceptNo(acceptNo);
		callBack.setErrorMsg("");
		callBack.setIsSuccess("1");
		new OnlineEnroll(context, url).certInstallCallBack(callBack);
		return container;
	}

	/** A holder with a sign and an encryption certificate on a device of its own; returns the certCN. */
	private String enrolled(Device device, String name) throws Exception {
		// The application is free, the SMS code is read from the CA, and the install is checked.
		// certCN is taken from the CA's record.
		String acceptNo = enroll.requestNew(newForm(name, "imei-1", true));
		install(acceptNo, device, smsCode(acceptNo), name, true);
		return ca.application(acceptNo).form.get("certCN");
	}

	@Test
	public void applyThenInstallSignAndEncryptionCertificates() throws Exception {
		String acceptNo = enroll.requestNew(newForm("张三", "imei-1", true));
		// A new free application starts as UnInstall.
		assertEquals(OnlineStatus.UnInstall, enroll.getStatus(acceptNo));
		String code = smsCode(acceptNo);

		// OnlineEnroll's own install signs the PKCS#10 with sign*, which the licence gate refuses
		try {
			// doNew stops at signing the PKCS#10 and throws CertRequestGenerateException. Its
			// container field, read by reflection, still holds the pair it generated.
			enroll.doNew(acceptNo, newDevice("gate"), code, "张三");
			fail();
		} catch (CertRequestGenerateException expected) {
		}
		// the key pair it made first is a 2048-bit one
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(((Container) ReflectionHelpers.getField(enroll, "container")).getPubKey(true)))).getModulus().bitLength());

		Device device = newDevice("zhang");
		// The same acceptNo and code then go through install on a fresh device.
		Container container = install(acceptNo, device, code, "张三", true);
		String certCN = ca.application(acceptNo).form.get("certCN");
		Cert sign = device.getSignCert(0);
		// GIVENNAME carries certCN and CN the holder's name. The sign certificate's key equals the
		// container key, while the encryption certificate is the one the CA holds for certCN,
		// under another serial.
		assertEquals(certCN, sign.getSubjectDN().getItem("GIVENNAME", 0));
		assertEquals("张三", sign.getSubjectDN().getItem("CN", 0));
		assertEquals("Tellafen Test CA", sign.getIssuerDN().getItem("CN", 0));
		assertArrayEquals(container.getPubKey(true), sign.getX509Certificate().getPublicKey().getEncoded());
		assertEquals(ca.holder(certCN).encCert, device.getEncryptCert(0).getX509Certificate());
		assertNotEquals(sign.getSerialNumber(), device.getEncryptCert(0).getSerialNumber());
		assertEquals(OnlineStatus.Completed, enroll.getStatus(acceptNo));
	}

	@Test
	public void postponeReissuesForTheSameKeys() throws Exception {
		Device device = newDevice("li");
		String certCN = enrolled(device, "李四");
		Container container = device.getSignCert(0).getContainer();
		Cert old = container.getCert(true);

		// CertManager.doDelay: the mail server's online code, signed with the old key
		String code = CaServer.issueOnlineCode();
		RequestForm form = newForm("李四", "imei-1", true);
		// The postpone form is newForm plus the old key's signature over the online code, the old
		// certificate and certCN.
		form.SetStringItem("SignData", Base64.encodeToString(sign(container, code.getBytes()), Base64.DEFAULT));
		form.SetStringItem("signCert", old.getCertB64());
		form.SetStringItem("originalData", code);
		form.SetStringItem("Certcn", certCN);
		String acceptNo = enroll.requestPostpone(form);
		enroll.doPostpone(acceptNo, code, container, certCN);

		// the device file keeps the renewed pair only
		KeyStore store = KeyStore.getInstance("BKS", "BC2");
		InputStream in = new FileInputStream(new File(context.getFilesDir(), "tellafen/li.keystore"));
		store.load(in, "123456".toCharArray());
		in.close();
		assertEquals(2, store.size());
		// The reset forces a rescan, so the renewed certificate is read from the file: it has a
		// new serial, the old public key and the same certCN.
		manager.reset();
		Cert renewed = manager.listDevice().get(0).getSignCert(0);
		assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
		assertEquals(old.getX509Certificate().getPublicKey(), renewed.getX509Certificate().getPublicKey());
		assertEquals(certCN, renewed.getSubjectDN().getItem("GIVENNAME", 0));
		assertEquals(OnlineStatus.Completed, enroll.getStatus(acceptNo));
	}

	@Test
	public void regainOnANewDeviceRecoversTheEncryptionKey() throws Exception {
		Device lost = newDevice("wang");
		String certCN = enrolled(lost, "王五");
		// The encryption public key is recorded before the regain so the new device can be
		// compared with it.
		byte[] encKey = lost.getEncryptCert(0).getX509Certificate().getPublicKey().getEncoded();

		String acceptNo = enroll.requestRegain(holderForm(certCN, "王五"));
		Device device = newDevice("wang1");
		install(acceptNo, device, CaServer.issueOnlineCode(), "王五", false);

		assertEquals(certCN, device.getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0));
		// Regain restores the same encryption key on the new device, shown by its matching public
		// key.
		assertArrayEquals(encKey, device.getEncryptCert(0).getX509Certificate().getPublicKey().getEncoded());
	}

	@Test
	public void unlockResetsALockedPin() throws Exception {
		Device device = newDevice("zhao");
		String certCN = enrolled(device, "赵六");
		device.logout();
		// Six wrong PINs: five count down and the sixth meets the lock. Both outcomes are
		// LoginException, so one catch covers them.
		for (int i = 0; i < 6; i++) {
			try {
				device.login("000000");
				fail();
			} catch (LoginException expected) {
			}
		}

		String acceptNo = enroll.requestUnlock(holderForm(certCN, "赵六"));
		// doUnlock takes an online code and sets 654321 as the new PIN.
		enroll.doUnlock(acceptNo, CaServer.issueOnlineCode(), device, "654321");

		device.login("654321");
		assertTrue(device.isLogined());
		assertEquals(OnlineStatus.Completed, enroll.getStatus(acceptNo));
	}

	@Test
	public void findsPendingApplicationsAndReadsTheirData() throws Exception {
		// A charged application with its own serial imei-7, so the query by serial finds this one
		// alone.
		String acceptNo = enroll.requestNew(newForm("孙七", "imei-7", false));

		AcceptNoQueryBySerialRequest query = new AcceptNoQueryBySerialRequest();
		query.setSerialNumber("imei-7");
		query.setProjectID(PROJECT);
		query.setBusinessType("04");
		List<?> infos = enroll.acceptNoQueryBySerial(query).getInfos();
		assertEquals(1, infos.size());
		AcceptInfo info = (AcceptInfo) infos.get(0);
		assertEquals(acceptNo, info.getAcceptNo());
		assertEquals("孙七", info.getUserName());
		assertEquals("0", info.getCertStatus());

		AcceptNoQueryRequest byApplicant = new AcceptNoQueryRequest();
		byApplicant.setProjectID(PROJECT);
		byApplicant.setOperatorName("孙七");
		byApplicant.setOperatorPhone("13800000000");
		byApplicant.setIdentityCard("130102199001011234");
		byApplicant.setBusinessType("04");
		infos = enroll.acceptNoQuery(byApplicant).getInfo();
		assertEquals(acceptNo, ((AcceptInfo) infos.get(0)).getAcceptNo());
		ApplyData phone = (ApplyData) enroll.getApplyData(acceptNo, "OperatorPhone").getApplyDatas().get(0);
		assertEquals("13800000000", phone.getColumnData());
	}

	@Test
	public void paymentAnswersUnpaidAndTheApplicationWaits() throws Exception {
		String acceptNo = enroll.requestNew(newForm("周八", "imei-8", false));
		assertEquals(OnlineStatus.UnPay, enroll.getStatus(acceptNo));
		PlanInfo paid = null;
		// The last plan with charges above zero is kept. If there is none, paid stays null and
		// applyChargePlan below throws.
		for (Object plan : enroll.getChargePlan(acceptNo).getPlanInfo()) {
			if (Double.parseDouble(((PlanInfo) plan).getCharges()) > 0d) {
				paid = (PlanInfo) plan;
			}
		}

		// as BaseFragmentActivity's payment page: choose the plan, pay, look at the status again
		enroll.applyChargePlan(acceptNo, paid.getPlanID());
		// The payment call reports no success here, and the status is still UnPay afterwards.
		assertFalse(enroll.alipay(new Handler(Looper.getMainLooper()), acceptNo,
				Float.parseFloat(paid.getCharges()), 0f).isSuccess());
		assertEquals(OnlineStatus.UnPay, enroll.getStatus(acceptNo));
	}

	@Test
	public void pkcs7AndPfxMainPrintsWhatItParses() throws Exception {
		// System.out is swapped to capture what main prints; finally restores it even if main
		// throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			PKCS7AndPFXCertResponse.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = printed.toString("UTF-8").split("\n");
		// The output must be exactly two lines, the first a SignCert line naming test4209063.
		assertTrue(lines[0], lines[0].startsWith("SignCert: ") && lines[0].contains("test4209063"));
		assertEquals(2, lines.length);
	}

	@Test
	public void webkitBridgeStopsAtItsLicence() {
		// WKCertManager registers the placeholder licence it carries, which the gate refuses
		try {
			new WKCertManager(context, null);
			fail();
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void errorsReachTheCallerAsOnlineException() throws Exception {
		final Device device = newDevice("qian");
		final String acceptNo = enroll.requestUnlock(holderForm(enrolled(device, "钱九"), "钱九"));
		// Each call must fail with an OnlineException carrying exactly this detail.
		assertDetail("验证码错误", () -> enroll.certInstallCheck(acceptNo, "000000x"));
		// 04000 is an acceptNo the CA does not know.
		assertDetail("受理号不存在", () -> enroll.getStatus("04000"));
		assertDetail("申请信息与证书记录不符", () -> enroll.requestRegain(holderForm("TF0", "钱九")));
		// Appending /missing to the URL makes the server answer 404, which reaches the caller as
		// the detail.
		assertDetail("http response 404", () -> new OnlineEnroll(context, url + "/missing").getStatus(acceptNo));
		final String newAcceptNo = enroll.requestNew(newForm("钱九", "imei-9", true));
		// doUnlock refuses an acceptNo that was opened as a new application.
		assertDetail("业务类型不正确", () -> enroll.doUnlock(newAcceptNo, "x", device, "654321"));

		// This completes the unlock, so the two calls below meet a finished application.
		enroll.doUnlock(acceptNo, CaServer.issueOnlineCode(), device, "654321");
		// Result-Code 3 (the application is done), then the status OnlineEnroll refuses
		assertDetail("申请当前状态不能办理此业务", () -> enroll.certInstallCheck(acceptNo, "x"));
		assertDetail("证书状态异常", () -> enroll.doUnlock(acceptNo, "x", device, "654321"));
	}

	/**
	 * Call works like Runnable but may throw checked exceptions, so the lambdas can call
	 * OnlineEnroll methods directly.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Any exception other than OnlineException propagates and ends the test as an error. If the
	 * call succeeds, fail throws an AssertionError naming the expected detail, which the catch
	 * does not intercept.
	 */
	private static void assertDetail(String detail, Call call) throws Exception {
		try {
			call.run();
			fail(detail);
		} catch (OnlineException e) {
			assertEquals(detail, e.getDetailMessage());
		}
	}
}
