/*
 * Exercises the file-backed device through ProviderManager against a BKS keystore that setUp
 * writes for Alice. The tests cover listing devices, containers and certificates, the issuer
 * filter, PIN login with its retry count and lock, certificate fields, signing, encryption, SM3
 * and the licence gate. setUp rebuilds the manager through TestKeyStores.manager after the file is
 * written, so the devices match the keystore files present at that moment. Tests that need more
 * devices write another keystore and list again.
 */
package com.tellafen.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.filter.CertFilter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileDeviceTest {
	/**
	 * This is the detail message that each call behind the licence gate must carry.
	 */
	private static final String NO_LICENSE = "未设置License,或License错误";
	private static final byte[] DATA = "mail body".getBytes();

	private Context context;
	private ProviderManager manager;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestKeyStores.write(context, "alice", "Alice", "Test CA");
		manager = TestKeyStores.manager(context);
	}

	/**
	 * This takes the first listed device, which is Alice's keystore in tests that add no other
	 * file.
	 */
	private Device device() {
		return manager.listDevice().get(0);
	}

	@Test
	public void listsDevicesContainersAndCerts() throws Exception {
		List<Device> devices = manager.listDevice();
		assertEquals(1, devices.size());
		Device.DeviceInfo info = devices.get(0).getDeviceInfo();
		assertEquals("河北CA数字证书设备-FILE", info.getDeviceName());
		assertEquals("file", info.getType());
		assertEquals("BKS", info.getSubType());
		assertEquals("alice", info.getLabel());
		// One container holds both key pairs, giving two certificates, one for signing and one for
		// encryption.
		assertEquals(1, manager.listContainer().size());
		assertEquals(2, manager.listCert().size());
		assertEquals(1, manager.getSignCertCount());
		assertEquals(1, manager.getEncryptCertCount());
		assertEquals("Alice", manager.getSignCert(0).getSubjectDN().getItem("CN", 0));
	}

	@Test
	public void certFilterKeepsOnlyTheIssuer() throws Exception {
		// A second keystore issued by another CA adds a second device. With the filter on Test CA,
		// both devices stay listed but only Alice's two certificates remain.
		TestKeyStores.write(context, "bob", "Bob", "Other CA");
		ProviderManager.certFilter.addIssuerCN("Test CA");
		try {
			assertEquals(2, manager.listDevice().size());
			List<Cert> certs = manager.listCert();
			assertEquals(2, certs.size());
			for (Cert c : certs)
				assertEquals("Alice", c.getSubjectDN().getItem("CN", 0));
		} finally {
			// the filter is process-wide: clear it for the tests that follow
			Method reset = CertFilter.class.getDeclaredMethod("reset");
			// getDeclaredMethod with setAccessible reaches reset whatever its declared access.
			reset.setAccessible(true);
			reset.invoke(ProviderManager.certFilter);
		}
	}

	@Test
	public void loginWrongPinSetPasswordLogout() throws Exception {
		Device device = device();
		try {
			// The first wrong PIN raises the retry subtype, and its message counts 5 tries left.
			device.login("wrong-pin");
			fail();
		} catch (PasswordWithRetryTimesException e) {
			assertEquals("数字证书密码错误，您还有5次重试机会", e.getMessage());
		}
		device.login(TestKeyStores.PIN);
		assertTrue(device.isLogined());
		device.logout();
		assertFalse(device.isLogined());

		// setPassword takes the old PIN, then the new one. The device is listed again before
		// logging in with the new PIN, and afterwards the old PIN is refused with the retry
		// exception.
		device.setPassword(TestKeyStores.PIN, "87654321");
		device = manager.listDevice().get(0);
		device.login("87654321");
		assertTrue(device.isLogined());
		device.logout();
		try {
			device.login(TestKeyStores.PIN);
			fail();
		} catch (PasswordWithRetryTimesException e) {
		}
	}

	@Test
	public void wrongPinsLockTheDevice() throws Exception {
		Device device = device();
		// The message counts down from 5 to 1; i is the count expected after each miss.
		for (int i = 5; i > 0; i--) {
			try {
				device.login("wrong-pin");
				fail();
			} catch (PasswordWithRetryTimesException e) {
				assertTrue(e.getMessage().contains(i + "次"));
			}
		}
		// Once locked, both a wrong PIN and the right one raise a LoginException that is not the
		// retry subtype. The subtype is caught first, so a retry message fails the test.
		for (String pin : new String[]{"wrong-pin", TestKeyStores.PIN}) {
			try {
				device.login(pin);
				fail();
			} catch (PasswordWithRetryTimesException e) {
				fail();
			} catch (LoginException e) {
				assertEquals("设备已锁定！", e.getDetailMessage());
			}
		}
	}

	@Test
	public void certificateFacts() throws Exception {
		Cert sign = manager.getSignCert(0);
		Cert crypt = manager.getEncryptCert(0);
		// The GIVENNAME item holds the mail address that TestKeyStores puts in the subject. Sign
		// and encrypt roles follow the key usage bits it sets.
		assertEquals("alice@example.test", sign.getSubjectDN().getItem("GIVENNAME", 0));
		assertEquals("Test CA", sign.getIssuerItem("CN", 0));
		assertTrue(sign.isSignCert() && !sign.isEncryptCert());
		assertTrue(crypt.isEncryptCert() && !crypt.isSignCert());
		assertTrue(sign.isRSACert());
		assertFalse(sign.isSM2Cert());
		assertTrue(sign.getNotBefore().before(sign.getNotAfter()));
		// Parsing the Base64 form again must give the same serial and expiry string.
		Cert parsed = Cert.Creator.create(context, sign.getCertB64());
		assertEquals(sign.getSerialNumber(), parsed.getSerialNumber());
		assertEquals(sign.getNotAfterDateString(), parsed.getNotAfterDateString());
		// TestKeyStores numbers its serials from 1000, so the sign is positive.
		assertTrue(sign.getSerialNumber().signum() > 0);
	}

	@Test
	public void signUpdateFinalAndVerify() throws Exception {
		Cert cert = manager.getSignCert(0);
		// Signing needs the device logged in. The signer is fed by signUpdate and finished by
		// signFinal, and this path runs here with no licence set.
		cert.getContainer().getDevice().login(TestKeyStores.PIN);
		Signer signer = cert.createSigner("SHA1WithRSA");
		signer.signUpdate(DATA);
		byte[] signature = signer.signFinal();
		assertTrue(cert.verifySignature("SHA1WithRSA", DATA, signature));
		assertFalse(cert.verifySignature("SHA1WithRSA", "other".getBytes(), signature));
	}

	@Test
	public void encryptToCertDecryptWithContainerKey() throws Exception {
		Cert cert = manager.getEncryptCert(0);
		// Encrypting uses only the certificate's public key, so no login is needed. Decrypting
		// with crypt(false) uses the container's private key and so follows the login.
		byte[] encrypted = cert.crypt(true, DATA);
		cert.getContainer().getDevice().login(TestKeyStores.PIN);
		assertArrayEquals(DATA, cert.crypt(false, encrypted));
	}

	@Test
	public void sm3Digest() throws Exception {
		// BigInteger(1, d) reads the digest as unsigned. toString(16) drops leading zero digits,
		// and the expected value has none.
		byte[] d = Digest.Creator.create(context, Digest.SM3).digest("abc".getBytes());
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				new java.math.BigInteger(1, d).toString(16));
	}

	@Test
	public void gatedCallsRefuseWithoutLicence() throws Exception {
		try {
			// An unparseable licence is refused with CryptoConfigException, so no licence is set
			// for the gated calls below.
			manager.setLicense("not a licence");
			fail();
		} catch (CryptoConfigException e) {
		}
		Cert cert = manager.getSignCert(0);
		Device device = cert.getContainer().getDevice();
		device.login(TestKeyStores.PIN);
		try {
			cert.createSigner("SHA1WithRSA").sign(DATA);
			fail();
		} catch (SignException e) {
			assertEquals(NO_LICENSE, e.getDetailMessage());
		}
		try {
			cert.createSigner("SHA1WithRSA").signB64(DATA);
			fail();
		} catch (SignException e) {
			assertEquals(NO_LICENSE, e.getDetailMessage());
		}
		try {
			// Creating a symmetric crypter on the device is gated too.
			device.createSymCrypter("DES/ECB/NoPadding", true, new SKey("k", new byte[8]));
			fail();
		} catch (DeviceException e) {
			assertEquals(NO_LICENSE, e.getDetailMessage());
		}
		try {
			manager.createFileDevice("new", FileType.BKS, ProviderManager.FileDevicePosition.Memory);
			fail();
		} catch (DeviceException e) {
			assertEquals(NO_LICENSE, e.getDetailMessage());
		}
		try {
			manager.createFileDeviceWithPKCS12("new", FileType.PKCS12, new byte[0], "1234", ProviderManager.FileDevicePosition.Memory);
			fail();
		} catch (DeviceException e) {
			assertEquals(NO_LICENSE, e.getDetailMessage());
		}
		// The refused creations leave neither a keystore file nor an extra device.
		assertFalse(new File(context.getFilesDir(), "tellafen/new.keystore").exists());
		assertEquals(1, manager.listDevice().size());
	}
}
