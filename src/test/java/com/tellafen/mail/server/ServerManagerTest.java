/*
 * Runs ServerManager, as getManager returns it for the app, against a single MailServer on port
 * 18080 that all tests in the class share. The server holds one account, bound to a self-signed
 * RSA certificate made once in startServer. The login helper fetches a random from the server,
 * signs it with that key and sends a LoginRequest. The tests then list folders, offer a
 * certificate with no account, expire the sessions, and request a missing file.
 */
package com.tellafen.mail.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.tellafen.mail.App;
import com.tellafen.mail.server.request.ListFolderRequest;
import com.tellafen.mail.server.request.LoginRequest;
import com.tellafen.mail.server.response.ListFolderInfo;
import com.tellafen.mail.server.response.LoginResponse;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.mailserver.MailServer;

/**
 * ServerManager, as the app builds it from its manifest's App and mail.properties, against the
 * stand-in mail server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {
	/**
	 * Static because the server, key and certificate are made once in startServer and shared by
	 * every test.
	 */
	private static final String EMAIL = "zhang@tellafen.example";
	private static MailServer server;
	private static KeyPair key;
	private static X509Certificate cert;

	private App app;
	private ServerManager sm;

	@BeforeClass
	public static void startServer() throws Exception {
		// The port must match the address used in aNon200StatusIsAnHttpException.
		server = MailServer.start(18080);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		key = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal dn = new X500Principal("CN=zhang,GIVENNAME=zhang");
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(dn);
		gen.setSubjectDN(dn);
		// Valid from one minute ago until one day ahead, so it is valid at login time.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(key.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSA");
		cert = gen.generate(key.getPrivate());
		// Binds the certificate generated above to EMAIL, which login and the later assertions
		// depend on.
		server.addAccount(EMAIL, "张三", "13800000000", cert, null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		Application application = RuntimeEnvironment.getApplication();
		app = (App) application;
		sm = ServerManager.getManager(app);
	}

	/** The login exchange, signed here as the device would sign it (the library's signer is behind the licence). */
	private LoginResponse login(byte[] signedCert) throws Exception {
		// Each login signs a new random from the server with SHA1WithRSA, the same algorithm the
		// certificate was signed with.
		String random = sm.getRandom();
		Signature s = Signature.getInstance("SHA1WithRSA");
		s.initSign(key.getPrivate());
		s.update(random.getBytes());
		LoginRequest request = new LoginRequest();
		request.setSignature(Base64.encodeToString(s.sign(), Base64.DEFAULT));
		request.setSignCert(Base64.encodeToString(signedCert, Base64.DEFAULT));
		// No encryption certificate is sent. Only the signing certificate and the signature over
		// the random take part in this login.
		request.setCryptCert("");
		request.setKeyType("河北CA数字证书设备-FILE");
		request.setDeviceType("robolectric");
		request.setPlatform("15");
		request.setKeystoreVersion("1");
		request.setDomain("tellafen.example");
		return sm.login(request);
	}

	@Test
	public void loginThenListFolders() throws Exception {
		LoginResponse r = login(cert.getEncoded());
		// A state of "0" is what a successful login returns here, and the user is the bound
		// address.
		assertEquals("0", r.getState());
		assertEquals(EMAIL, r.getUser());
		ListFolderRequest request = new ListFolderRequest();
		request.setCheckMail(false);
		boolean inbox = false;
		for (ListFolderInfo f : sm.listFolder(request).getListFolderInfo())
			inbox |= "收件箱".equals(f.getName()) && f.getOrder() == 1;
		assertTrue(inbox);
	}

	@Test
	public void aCertificateNoAccountHoldsComesBackAsTheServersMessage() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal dn = new X500Principal("CN=other");
		gen.setSerialNumber(BigInteger.TEN);
		gen.setIssuerDN(dn);
		gen.setSubjectDN(dn);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		// The certificate carries the same public key, so the signature over the random still
		// matches. Only its different subject and serial leave it with no bound account.
		gen.setPublicKey(key.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSA");
		try {
			login(gen.generate(key.getPrivate()).getEncoded());
			fail();
		} catch (SessionInvalidException e) {
			fail();
		} catch (ServerResponseException e) {
			assertEquals("该证书尚未绑定安全邮账户", e.getMessage());
		}
	}

	@Test
	public void aLostSessionStartsANewLoginInsteadOfFailingAtOnce() throws Exception {
		login(cert.getEncoded());
		// The random from this login is kept so the test can tell whether a new login was started.
		String before = app.getRandomString();
		server.expireSessions();
		// a context read back after a restart holds no certificate to sign the new random with
		UserContext uc = new UserContext();
		uc.setUser(EMAIL);
		app.setUserContext(uc);
		ListFolderRequest request = new ListFolderRequest();
		request.setCheckMail(false);
		try {
			sm.listFolder(request);
			fail();
		} catch (Exception e) {
			// the login can't be completed here: the phone holds no certificate
		}
		// A changed random shows that ServerManager answered the lost session by fetching a new
		// one to log in again.
		assertNotEquals(before, app.getRandomString());
	}

	@Test
	public void aNon200StatusIsAnHttpException() throws Exception {
		try {
			// Nothing is served at this path, so the server answers 404 and the exception message
			// starts with that status.
			sm.getDownloadFileInfo("http://127.0.0.1:18080/nothing/here.apk");
			fail();
		} catch (HttpException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("http response 404"));
		}
	}
}
