/*
 * Builds the fixtures the crypto tests rely on. write generates a BKS keystore holding two RSA key
 * entries for one subject and saves it where the file provider looks. manager rebuilds the shared
 * ProviderManager from the crypto.xml asset. A file written after the manager was built shows up
 * only after the manager rescans, so tests call write first or reset the manager. Serial numbers
 * come from one static counter, so every certificate written in a run gets a distinct serial.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Keystore files as an earlier install left them, and the manager configured as the app does. */
public class TestKeyStores {
	/**
	 * PIN protects each key entry; the store file itself is saved with the password 123456.
	 */
	public static final String PIN = "12345678";
	/**
	 * The counter is incremented once per certificate, so the sign and crypt pair of one write get
	 * consecutive serials.
	 */
	private static long serial = 1000;

	/** A BKS file under filesDir/tellafen with a sign and an encrypt key pair for one subject. */
	public static File write(Context context, String label, String cn, String issuerCN) throws Exception {
		// Security.addProvider leaves an already-installed provider of the same name in place, so
		// repeated calls have no further effect.
		Security.addProvider(new org2.bouncycastle.jce.provider.BouncyCastleProvider());
		KeyStore store = KeyStore.getInstance("BKS", "BC2");
		// load(null, null) starts an empty store.
		store.load(null, null);
		String subject = "CN=" + cn + ",GIVENNAME=" + cn.toLowerCase() + "@example.test";
		// The key usage bits are what tell the two certificates apart as sign and encryption.
		addKey(store, "sign", subject, issuerCN, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		addKey(store, "crypt", subject, issuerCN, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
		File dir = new File(context.getFilesDir(), "tellafen");
		dir.mkdirs();
		// The file name without its suffix becomes the device label, for example alice.
		File file = new File(dir, label + ".keystore");
		FileOutputStream out = new FileOutputStream(file);
		store.store(out, "123456".toCharArray());
		out.close();
		return file;
	}

	private static void addKey(KeyStore store, String alias, String subject, String issuerCN, int usage) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC2");
		kpg.initialize(1024);
		KeyPair pair = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial++));
		gen.setIssuerDN(new X509Principal("CN=" + issuerCN));
		gen.setSubjectDN(new X509Principal(subject));
		// The certificate is valid from one day ago to 365 days ahead. The L suffix keeps 365 *
		// 86400000 = 31536000000 in long arithmetic, past the int range.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		gen.setPublicKey(pair.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
		// Each certificate is signed with its own private key although its issuer DN names
		// issuerCN.
		X509Certificate cert = gen.generate(pair.getPrivate(), "BC2");
		// Each entry has a one-certificate chain.
		store.setKeyEntry(alias, pair.getPrivate(), PIN.toCharArray(), new X509Certificate[]{cert});
	}

	/** The manager with the providers of the app's crypto.xml, as SplashActivity sets it up. */
	public static ProviderManager manager(Context context) throws Exception {
		ProviderManager manager = ProviderManager.Factory.getInstance(context);
		// reset and clearProviders drop devices and providers left by earlier tests before the
		// config is added again and initialize runs.
		manager.reset();
		manager.clearProviders();
		CryptoConfig config = CryptoConfigFactory.getInstance(context).create(context, context.getAssets().open("crypto.xml"));
		manager.addProvidersFromConfig(config);
		manager.initialize();
		return ProviderManager.Factory.getInstance(context);
	}
}
