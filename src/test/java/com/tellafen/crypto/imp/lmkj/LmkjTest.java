/*
 * Runs a plugged-in key through the provider built from crypto.xml. Before each test, plugIn()
 * builds an app named "mail" with PIN 123456 holding an RSA and an SM2 container, each with a
 * signing and an encryption key pair and their DeviceTests certificates. It plugs the app into
 * SOF_DeviceLib as "key-1", builds the manager from the one-provider config and keeps its first
 * device; unplug() removes the key after each test. The tests cover listing, signing, encryption,
 * PIN retries and lock, PIN change, data files, random bytes and session keys, the bluetooth
 * config, and pulling the key out.
 */
package com.tellafen.crypto.imp.lmkj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.imp.DeviceTests;
import com.tellafen.crypto.imp.lmblue.ProviderLmblue;
import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;

/** A Longmai key (virtual, plugged in by the test) through the provider that crypto.xml names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LmkjTest {
	/**
	 * The default element's authCode and appName match the code and app name that plugIn() gives
	 * the key; communicateType otg is the part the bluetooth test rewrites.
	 */
	static final String OTG = "<provider type=\"lmkj\" name=\"lmkj-otg\" deviceName=\"OTG数字证书设备\" version=\"1.0\">"
			+ "<default authCode=\"code-1\" appName=\"mail\" communicateType=\"otg\"/></provider>";
	static final byte[] DATA = "mail to sign".getBytes();

	Context context = RuntimeEnvironment.getApplication();
	ProviderManager manager;
	Device device;

	@Before
	public void plugIn() throws Exception {
		// Security.addProvider changes nothing when a provider of that name is already installed,
		// so repeating this before every test adds no duplicate.
		Security.addProvider(new BouncyCastleProvider());
		KeyPair sign = DeviceTests.rsa(), crypt = DeviceTests.rsa();
		// SM2 key pairs come from an EC generator set to the curve, base point, order and cofactor
		// found under the SM2 OID.
		X9ECParameters curve = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
		KeyPairGenerator sm2 = KeyPairGenerator.getInstance("EC", "BC2");
		sm2.initialize(new ECParameterSpec(curve.getCurve(), curve.getG(), curve.getN(), curve.getH()));
		KeyPair sm2Sign = sm2.generateKeyPair(), sm2Crypt = sm2.generateKeyPair();
		SOF_AppLib app = new SOF_AppLib("mail", "123456");
		app.putContainer("rsa", sign, DeviceTests.cert("Zhang", sign.getPublic(), true),
				crypt, DeviceTests.cert("Zhang", crypt.getPublic(), false));
		app.putContainer("sm2", sm2Sign, DeviceTests.cert("Li", sm2Sign.getPublic(), true),
				sm2Crypt, DeviceTests.cert("Li", sm2Crypt.getPublic(), false));
		// The serial given here is what the listed device's serial number must start with.
		SOF_DeviceLib.plugIn("key-1", "code-1", "SN0001", app);
		manager = DeviceTests.manager(context, OTG);
		// Only one key is plugged in, so the list holds a single device.
		device = manager.listDevice().get(0);
	}

	@After
	public void unplug() {
		SOF_DeviceLib.unplug("key-1");
	}

	/**
	 * Scans the signing list for the subject "CN=" + cn and fetches the match again by index; no
	 * match fails the test with the name as its message.
	 */
	private Cert signCert(String cn) throws Exception {
		for (int i = 0; i < manager.getSignCertCount(); i++)
			if (manager.getSignCert(i).getSubject().equals("CN=" + cn))
				return manager.getSignCert(i);
		throw new AssertionError(cn);
	}

	private Cert cryptCert(String cn) throws Exception {
		for (int i = 0; i < manager.getEncryptCertCount(); i++)
			if (manager.getEncryptCert(i).getSubject().equals("CN=" + cn))
				return manager.getEncryptCert(i);
		throw new AssertionError(cn);
	}

	@Test
	public void testPluggedKeyListsItsCertificates() throws Exception {
		// Two containers, each with one signing and one encryption certificate, give two of each
		// kind.
		assertEquals(1, manager.getDeviceCount());
		assertEquals(2, manager.getSignCertCount());
		assertEquals(2, manager.getEncryptCertCount());
		Device.DeviceInfo info = device.getDeviceInfo();
		// the type CertDelActivity names: an OTG key
		assertEquals("lmkj", info.getType());
		assertEquals("OTG数字证书设备", info.getDeviceName());
		assertTrue(info.getSerialNumber().startsWith("SN0001"));
		// The SM2 container's signing certificate reports itself as SM2, although the test CA
		// signs it with RSA.
		assertTrue(signCert("Li").isSM2Cert());
	}

	@Test
	public void testSignOnKeyVerifiesWithCertificate() throws Exception {
		device.login("123456");
		// Each row pairs a container's subject with its signature algorithm, SHA1WithRSA for the
		// RSA container and SM3WithSM2 for the SM2 container; the same signature must then fail on
		// other data.
		for (String[] c : new String[][]{{"Zhang", "SHA1WithRSA"}, {"Li", "SM3WithSM2"}}) {
			Cert cert = signCert(c[0]);
			com.tellafen.crypto.Signer signer = cert.createSigner(c[1]);
			signer.signUpdate(DATA);
			byte[] signature = signer.signFinal();
			assertTrue(c[0], cert.verifySignature(c[1], DATA, signature));
			assertFalse(c[0], cert.verifySignature(c[1], "other".getBytes(), signature));
		}
	}

	@Test
	public void testEncryptToCertificateDecryptOnKey() throws Exception {
		device.login("123456");
		for (String cn : new String[]{"Zhang", "Li"}) {
			Cert cert = cryptCert(cn);
			// Ciphertext made by the container's crypter with true must come back to DATA through
			// the certificate's crypt(false).
			byte[] onKey = cert.getContainer().createAsymCrypter(true).crypt(DATA);
			assertArrayEquals(cn, DATA, cert.crypt(false, onKey));
		}
		// the key's SM2 ciphertext carries C1's coordinates as non-negative INTEGERs
		for (int i = 0; i < 16; i++) {
			ASN1Sequence seq = ASN1Sequence.getInstance(cryptCert("Li").getContainer().createAsymCrypter(true).crypt(DATA));
			assertTrue(DERInteger.getInstance(seq.getObjectAt(0)).getValue().signum() >= 0
					&& DERInteger.getInstance(seq.getObjectAt(1)).getValue().signum() >= 0);
		}
		// The RSA encryption certificate also round-trips on its own, first crypt(true) and then
		// crypt(false).
		Cert rsa = cryptCert("Zhang");
		assertArrayEquals(DATA, rsa.crypt(false, rsa.crypt(true, DATA)));
	}

	@Test
	public void testWrongPinCountsDownThenLocks() throws Exception {
		// Wrong PINs one to five each raise LoginException, and the count in the message goes from
		// 5 down to 1.
		for (int left = 5; left > 0; left--) {
			try {
				device.login("000000");
				fail();
			} catch (LoginException e) {
				assertEquals("数字证书密码错误，您还有" + left + "次重试机会！", e.getDetailMessage());
			}
		}
		// The sixth wrong PIN raises PasswordException with the locked message instead.
		try {
			device.login("000000");
			fail();
		} catch (PasswordException e) {
			assertEquals("设备已锁定！", e.getDetailMessage());
		}
		// The right PIN fails as well once the PIN is locked, and the device stays logged out.
		try {
			device.login("123456");
			fail("a locked PIN takes no right PIN either");
		} catch (PasswordException e) {
			assertFalse(device.isLogined());
		}
	}

	@Test
	public void testChangePin() throws Exception {
		// The PIN is changed without logging in first; logout ends any session, so the next login
		// must check the old PIN, and that login has to fail.
		device.setPassword("123456", "654321");
		device.logout();
		try {
			device.login("123456");
			fail();
		} catch (LoginException e) {
		}
		device.login("654321");
		assertTrue(device.isLogined());
	}

	@Test
	public void testDataFileWriteReadEnumerateDelete() throws Exception {
		device.login("123456");
		// a new file: the delete before the write finds nothing, which is no error
		device.writeData("settings", DATA, true);
		// With true, the second write replaces the file, so the read returns only the second
		// contents.
		device.writeData("settings", "second".getBytes(), true);
		assertArrayEquals("second".getBytes(), device.readData("settings"));
		assertArrayEquals(new String[]{"settings"}, device.enumData());
		// After deletion the list is empty, and reading the name raises DataException.
		device.deleteData("settings");
		assertEquals(0, device.enumData().length);
		try {
			device.readData("settings");
			fail();
		} catch (DataException e) {
		}
	}

	@Test
	public void testRandomAndSessionKey() throws Exception {
		assertEquals(16, device.getRandom(16).length);
		// Two 16-byte draws match with a chance of 2^-128, so an equal pair means the source
		// repeats.
		assertFalse(java.util.Arrays.equals(device.getRandom(16), device.getRandom(16)));
		// The key is generated under the name "session". Encryption looks it up by name and
		// decryption uses the returned object, so both must hold the same 16 bytes.
		SKey key = device.generateKey("session", "AES/CBC/PKCS5Padding");
		assertEquals(16, key.getKey().length);
		byte[] iv = new byte[16];
		SymCrypter enc = device.createSymCrypter("AES/CBC/PKCS5Padding", true, device.getKey("session"), iv);
		byte[] cipher = enc.symCrypt(DATA);
		// The 12 bytes of DATA plus 4 bytes of PKCS5 padding fill exactly one 16-byte AES block.
		assertEquals(16, cipher.length);
		assertArrayEquals(DATA, device.createSymCrypter("AES/CBC/PKCS5Padding", false, key, iv).symCrypt(cipher));
	}

	@Test
	public void testLmblueConfigBuildsLmkjProviderOverBluetooth() throws Exception {
		// The shadow Bluetooth adapter is enabled before the bluetooth provider is built.
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The name is replaced before "otg", so "lmkj-otg" becomes "lmblue" and not
		// "lmkj-bluetooth"; the replace is case-sensitive, so the "OTG" in deviceName stays as it
		// is.
		manager = DeviceTests.manager(context, OTG.replace("\"lmkj\"", "\"lmblue\"")
				.replace("lmkj-otg", "lmblue").replace("otg", "bluetooth"));
		// The lmblue type yields a ProviderLmkj that is not a ProviderLmblue, while its device
		// still reports the type lmblue.
		assertTrue(manager.getProviders().get(0) instanceof ProviderLmkj);
		assertFalse(manager.getProviders().get(0) instanceof ProviderLmblue);
		assertEquals("lmblue", manager.listDevice().get(0).getDeviceInfo().getType());
		assertEquals(2, manager.getSignCertCount());
	}

	@Test
	public void testNoKeyPluggedListsNothing() throws Exception {
		// The key is removed before the manager is built; unplug() runs again after the test.
		SOF_DeviceLib.unplug("key-1");
		manager = DeviceTests.manager(context, OTG);
		assertEquals(0, manager.listDevice().size());
		assertEquals(0, manager.getSignCertCount());
	}

	@Test
	public void testKeyPulledOutIsConnectionLoss() throws Exception {
		device.login("123456");
		Cert cert = signCert("Zhang");
		SOF_DeviceLib.unplug("key-1");
		// Creating the signer and feeding it data raise nothing after the key is removed;
		// signFinal must raise ConnectionException and leave the device marked as not opened.
		com.tellafen.crypto.Signer signer = cert.createSigner("SHA1WithRSA");
		signer.signUpdate(DATA);
		try {
			signer.signFinal();
			fail();
		} catch (ConnectionException e) {
			assertFalse(device.isOpened());
		}
	}
}
