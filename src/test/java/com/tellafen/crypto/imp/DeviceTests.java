/*
 * Shared set-up for the device tests: manager() tears down the process-wide ProviderManager and
 * refills it from an in-memory crypto.xml, while rsa() and cert() make 1024-bit RSA key pairs and
 * certificates signed by one CA key that is created once. The manager steps keep a fixed order:
 * finalize, clear, add the config's providers, set the context, initialize, then reset.
 */
package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Test helper for the device providers: the manager as the app builds it, and certificates. */
public class DeviceTests {
	/**
	 * CA key pair, made on the first cert() call and reused for every later certificate in the
	 * same class loader.
	 */
	private static KeyPair ca;

	/** The shared manager, built afresh from a crypto.xml holding the given provider elements. */
	public static ProviderManager manager(Context context, String providers) throws Exception {
		// getInstance gives back the same shared manager each time, so what an earlier test left
		// is torn down and its providers cleared before this config's are added.
		ProviderManager manager = ProviderManager.Factory.getInstance(context);
		manager.finalize();
		manager.clearProviders();
		// The caller's provider elements are pasted in as they are, so they must already be
		// well-formed XML.
		String xml = "<crypto version=\"1.0\"><providers>" + providers + "</providers></crypto>";
		CryptoConfig config = CryptoConfigFactory.getInstance(context).create(context,
				new ByteArrayInputStream(xml.getBytes("UTF-8")));
		for (Provider p : config.createProviders())
			manager.addProvider(p);
		manager.setContext(context);
		manager.initialize();
		manager.reset();
		return manager;
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// The CA key comes from here too, which suits the SHA1WithRSAEncryption signature that
		// cert() asks for.
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** A certificate for the key, from a test CA: for signing, or else for encryption. */
	public static X509Certificate cert(String name, PublicKey key, boolean sign) throws Exception {
		if (ca == null)
			ca = rsa();
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// nanoTime gives the certificates made in one run different serials.
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setIssuerDN(new X509Principal("CN=Test CA"));
		g.setSubjectDN(new X509Principal("CN=" + name));
		// Validity runs from one minute back to 86400000 ms (24 hours) ahead, so a certificate is
		// valid as soon as it is made.
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA1WithRSAEncryption");
		// The critical key usage is digitalSignature when sign is true and dataEncipherment
		// otherwise; the tests expect each certificate to be listed as a signing or an encryption
		// certificate by this usage.
		g.addExtension(X509Extensions.KeyUsage, true,
				new KeyUsage(sign ? KeyUsage.digitalSignature : KeyUsage.dataEncipherment));
		return g.generate(ca.getPrivate());
	}
}
