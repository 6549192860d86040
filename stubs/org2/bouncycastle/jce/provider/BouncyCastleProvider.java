/*
 * Stand-in for the JCE provider "BC2" of the BouncyCastle fork the project was built with (that fork
 * can't be had). It offers every service of real BouncyCastle 1.46, plus Signature SM3WithSM2,
 * Cipher SM2 and MessageDigest SM3 from com.tellafen.ext, and an X.509 certificate factory whose
 * certificates decode public keys on the SM2 curve (SMNamedCurves), which 1.46 cannot.
 */
package org2.bouncycastle.jce.provider;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.crypto.sm2.SM2Cipher;
import com.tellafen.ext.digest.sm3.SM3Engine;
import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.io.InputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.provider.JDKMessageDigest;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

public final class BouncyCastleProvider extends Provider {
	public static final String PROVIDER_NAME = "BC2";

	static {
		// BouncyCastle's own classes ask for their provider by this name (key stores, certificate
		// checks); in the fork it was "BC2", so they reach this provider.
		org.bouncycastle.jce.provider.BouncyCastleProvider.PROVIDER_NAME = PROVIDER_NAME;
	}

	public BouncyCastleProvider() {
		super(PROVIDER_NAME, 1.46, "BouncyCastle 1.46 with SM2, SM3 and SM3WithSM2");
		putAll(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		put("Signature.SM3WithSM2", SM3WithSM2Signature.class.getName());
		put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WithSM2");
		put("Cipher.SM2", SM2Cipher.class.getName());
		// BouncyCastle's CMS wraps a content key for an EC (SM2) recipient under the key's algorithm
		put("Alg.Alias.Cipher.1.2.840.10045.2.1", "SM2");
		put("MessageDigest.SM3", SM3.class.getName());
		put("Alg.Alias.MessageDigest.1.2.156.10197.1.401", "SM3");
		put("CertificateFactory.X.509", X509.class.getName());
	}

	public static class SM3 extends JDKMessageDigest {
		public SM3() {
			super(new SM3Engine());
		}
	}

	/** BouncyCastle's X.509 factory, its certificates read through SM2Certificate. */
	public static class X509 extends JDKX509CertificateFactory {
		public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
			return sm2(super.engineGenerateCertificate(in));
		}

		public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
			List<Certificate> certs = new ArrayList<Certificate>();
			for (Object cert : super.engineGenerateCertificates(in))
				certs.add(sm2((Certificate) cert));
			return certs;
		}

		private static Certificate sm2(Certificate cert) throws CertificateException {
			// null marks the end of the stream
			return cert == null ? null : new SM2Certificate(X509CertificateStructure.getInstance(cert.getEncoded()));
		}
	}

	/** A certificate whose key on a curve of SMNamedCurves decodes to an EC key of that curve. */
	static class SM2Certificate extends X509CertificateObject {
		private final SubjectPublicKeyInfo keyInfo;

		SM2Certificate(X509CertificateStructure c) throws CertificateParsingException {
			super(c);
			keyInfo = c.getSubjectPublicKeyInfo();
		}

		public PublicKey getPublicKey() {
			Object oid = keyInfo.getAlgorithmId().getParameters();
			X9ECParameters curve = oid instanceof DERObjectIdentifier ? SMNamedCurves
					.GetByOid((DERObjectIdentifier) oid) : null;
			if (curve == null)
				return super.getPublicKey();
			// named by its OID, so the key encodes as it stands in the certificate
			ECNamedCurveParameterSpec spec = new ECNamedCurveParameterSpec(oid.toString(),
					curve.getCurve(), curve.getG(), curve.getN(), curve.getH(), curve.getSeed());
			return new JCEECPublicKey("EC", new ECPublicKeySpec(curve.getCurve().decodePoint(
					keyInfo.getPublicKeyData().getBytes()), spec));
		}
	}
}
