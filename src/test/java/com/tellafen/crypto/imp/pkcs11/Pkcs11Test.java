/*
 * Runs a PKCS#11 token through the provider built from crypto.xml. Before each test, library()
 * copies a JDK library to a fresh temp path, a blank token is plugged into the Module for that
 * path, and the manager is built with that path as the wrapper. Enrolment then creates two RSA
 * containers on the token, gives one a signing certificate and the other an encryption
 * certificate, and resets the manager. The tests cover listing, signing, encryption, PIN retries
 * and lock, PIN change, unlock and format with the SO PIN, data objects, random bytes and stored
 * keys, and a missing token or library.
 */
package com.tellafen.crypto.imp.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceTests;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Token;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A PKCS#11 token (virtual, plugged in by the test) through the provider that crypto.xml names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Pkcs11Test {
	static final byte[] DATA = "mail to sign".getBytes();

	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Path of this test's library copy; Module.getInstance is called with it both to plug the
	 * token in and to unplug it.
	 */
	String lib;
	Token token;
	ProviderManager manager;

	/** crypto.xml's provider: the wrapper library serves as the module (no module element). */
	static String provider(String wrapper) {
		return "<provider type=\"pkcs11\" name=\"token\" deviceName=\"PKCS11数字证书设备\" version=\"1.0\">"
				+ "<wrapper path=\"" + wrapper + "\"/></provider>";
	}

	/** A loadable native library of its own (System.load keeps one per class loader and path). */
	static String library() throws Exception {
		// A new temp file on each call gives each test a path of its own.
		File copy = File.createTempFile("pkcs11", ".so");
		copy.deleteOnExit();
		// REPLACE_EXISTING is needed because createTempFile has already made the file; without it
		// the copy would fail with FileAlreadyExistsException.
		Files.copy(Paths.get(System.getProperty("java.home"), "lib", "libsyslookup.so"), copy.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return copy.getPath();
	}

	static PublicKey publicKey(byte[] encoded) throws Exception {
		// Takes X.509 SubjectPublicKeyInfo bytes, which is the form the listing test expects
		// getPubKey(true) to return.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}

	/**
	 * Plugs a blank token in; then, as enrolment does, makes a signing and an encryption key pair
	 * on it and imports a certificate for each.
	 */
	@Before
	public void plugInAndEnrol() throws Exception {
		lib = library();
		// Label, serial, SO PIN and user PIN, as the info, unlock and login checks below use them.
		token = new Token("Token 1", "T0001", "so-pin", "123456");
		Module.getInstance(lib, lib).plugIn(token);
		manager = DeviceTests.manager(context, provider(lib));
		Device device = manager.listDevice().get(0);
		// The login comes first, because the containers and key pairs are made on the token.
		device.login("123456");
		// The first pass issues a signing certificate and the second an encryption certificate;
		// both go through setCert(true, ...), and the boolean only chooses the key usage that
		// cert() writes.
		for (boolean sign : new boolean[]{true, false}) {
			ContainerPkcs11 container = (ContainerPkcs11) device.createContainer("RSA");
			container.generateKeyPair(1024);
			PublicKey key = publicKey(container.getPubKey(true));
			container.setCert(true, new CertImp(DeviceTests.cert("Wang", key, sign).getEncoded()));
		}
		// The manager is reset once enrolment is done, before any test reads its lists.
		manager.reset();
	}

	private Device device() throws Exception {
		// The device is reached through the first signing certificate's container, not through
		// listDevice.
		return manager.getSignCert(0).getContainer().getDevice();
	}

	@Test
	public void testEnrolledTokenListsItsCertificates() throws Exception {
		assertEquals(1, manager.getSignCertCount());
		assertEquals(1, manager.getEncryptCertCount());
		Cert sign = manager.getSignCert(0);
		// The signing and the encryption certificate are expected in one and the same container
		// object.
		assertSame(sign.getContainer(), manager.getEncryptCert(0).getContainer());
		// The container's public key must equal the encoding of the certificate's key byte for
		// byte.
		assertArrayEquals(sign.getX509Certificate().getPublicKey().getEncoded(), sign.getContainer().getPubKey(true));
		Device.DeviceInfo info = device().getDeviceInfo();
		assertEquals("pkcs11", info.getType());
		assertEquals("Token 1", info.getLabel());
		assertEquals("T0001", info.getSerialNumber());
	}

	@Test
	public void testSignOnTokenVerifiesWithCertificate() throws Exception {
		device().login("123456");
		Cert cert = manager.getSignCert(0);
		Signer signer = cert.createSigner("SHA1WithRSA");
		signer.signUpdate(DATA);
		byte[] signature = signer.signFinal();
		assertTrue(cert.verifySignature("SHA1WithRSA", DATA, signature));
		assertFalse(cert.verifySignature("SHA1WithRSA", "other".getBytes(), signature));
	}

	@Test
	public void testEncryptToCertificateDecryptOnToken() throws Exception {
		device().login("123456");
		Cert cert = manager.getEncryptCert(0);
		// First a round trip entirely through the certificate, then ciphertext made by the
		// container's crypter and recovered by the certificate.
		assertArrayEquals(DATA, cert.crypt(false, cert.crypt(true, DATA)));
		assertArrayEquals(DATA, cert.crypt(false, cert.getContainer().createAsymCrypter(true).crypt(DATA)));
	}

	/**
	 * fail() throws AssertionError, which is an Error, so the catch for Exception lets it through;
	 * any other exception becomes an AssertionError that carries it as the cause.
	 */
	private void wrongPin(Device device, String detail) {
		try {
			device.login("000000");
			fail();
		} catch (PasswordException e) {
			assertEquals(detail, e.getDetailMessage());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void testWrongPinCountsDownThenLocks() throws Exception {
		Device device = device();
		// Six wrong PINs give counts from 5 down to 0, and the seventh gives the locked message.
		for (int left = 5; left >= 0; left--)
			wrongPin(device, "数字证书密码错误，您还有" + left + "次重试机会！");
		wrongPin(device, "设备已锁定！");
		try {
			device.login("123456");
			fail("a locked PIN takes no right PIN either");
		} catch (PasswordException e) {
			assertFalse(device.isLogined());
		}
	}

	@Test
	public void testChangePin() throws Exception {
		Device device = device();
		// A wrong old PIN raises SetPasswordException with 5 tries left; after the good change, a
		// wrong login again shows 5.
		try {
			device.setPassword("000000", "654321");
			fail();
		} catch (SetPasswordException e) {
			assertEquals("数字证书密码错误，您还有5次重试机会！", e.getDetailMessage());
		}
		device.setPassword("123456", "654321");
		wrongPin(device, "数字证书密码错误，您还有5次重试机会！");
		device.login("654321");
		assertTrue(device.isLogined());
	}

	@Test
	public void testUnlockLockedPinAndFormatWithSoPin() throws Exception {
		Device device = device();
		// Seven wrong logins, the same sequence as the count test, lock the user PIN; each
		// exception is ignored.
		for (int i = 0; i < 7; i++)
			try {
				device.login("000000");
			} catch (PasswordException e) {
			}
		try {
			// A wrong SO PIN must not unlock; the right one sets the user PIN to 111111, which
			// then logs in.
			device.initPassword("wrong-so", "111111");
			fail();
		} catch (SetPasswordException e) {
		}
		device.initPassword("so-pin", "111111");
		device.login("111111");
		assertTrue(device.isLogined());
		// the opened token is formatted: a new label, and the user PIN is 123456 again
		device.format("so-pin", "Token 2");
		assertEquals("Token 2", device.getDeviceInfo().getLabel());
		device.login("123456");
		assertTrue(device.isLogined());
	}

	@Test
	public void testDataObjectWriteReadEnumerateDelete() throws Exception {
		Device device = device();
		device.login("123456");
		device.writeData("settings", DATA, true);
		// a private object is read before login: the read logs in to find it
		device.logout();
		// The read calls back here to log in with the user PIN.
		manager.setDefaultLogin(new Login() {
			public void setContext(Context context) {
			}

			public void login(Device device, Container container) throws LoginException, ConnectionException {
				device.login("123456");
			}
		});
		assertArrayEquals(DATA, device.readData("settings"));
		// With false the write still replaces the object, so the read returns only the new bytes.
		device.writeData("settings", "second".getBytes(), false);
		assertArrayEquals("second".getBytes(), device.readData("settings"));
		assertArrayEquals(new String[]{"settings"}, device.enumData());
		device.deleteData("settings");
		assertEquals(0, device.enumData().length);
		try {
			device.readData("settings");
			fail();
		} catch (DataException e) {
		}
	}

	@Test
	public void testRandomAndSymmetricKeys() throws Exception {
		Device device = device();
		assertEquals(16, device.getRandom(16).length);
		assertFalse(java.util.Arrays.equals(device.getRandom(16), device.getRandom(16)));
		SKey generated = device.generateKey("session", "AES/CBC/PKCS5Padding");
		assertEquals(16, generated.getKey().length);
		// Looking up "session" by name gives back the same 16 bytes that generateKey produced.
		assertArrayEquals(generated.getKey(), device.getKey("session").getKey());
		// 24 random bytes make a DESede key, which is three 8-byte DES keys.
		byte[] value = device.getRandom(24);
		device.importKey("imported", "DESede/ECB/NoPadding", value);
		assertArrayEquals(value, device.getKey("imported").getKey());
		// After deletion, looking the name up raises KeyException.
		device.deleteKey(device.getKey("session"));
		try {
			device.getKey("session");
			fail();
		} catch (KeyException e) {
		}
		try {
			// Building a symmetric crypter raises DeviceException even for a key stored on the
			// token.
			device.createSymCrypter("DESede/ECB/NoPadding", true, device.getKey("imported"), null);
			fail("symmetric crypt stays behind the licence");
		} catch (DeviceException e) {
		}
	}

	@Test
	public void testNoTokenOrNoLibraryListsNothing() throws Exception {
		// With the token unplugged, a new manager lists no device.
		Module.getInstance(lib, lib).unplug(token);
		manager = DeviceTests.manager(context, provider(lib));
		assertEquals(0, manager.listDevice().size());
		// a file that is no library: the provider fails to start, the manager goes on
		File notLibrary = File.createTempFile("pkcs11", ".so");
		notLibrary.deleteOnExit();
		// An empty temp file cannot load as a library; the provider stays uninitialized, while the
		// manager still builds and reports no certificates.
		manager = DeviceTests.manager(context, provider(notLibrary.getPath()));
		assertFalse(manager.getProviders().get(0).isInitialized());
		assertEquals(0, manager.getSignCertCount());
	}
}
