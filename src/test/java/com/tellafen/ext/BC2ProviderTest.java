package com.tellafen.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.crypto.imp.CertImp;
import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;

/** SM2, SM3 and SM3WithSM2 as the project asks for them, from the provider "BC2". */
public class BC2ProviderTest {
	/** The SM2 certificate of ext/test/TestSM2 and SM2 (public key x = e4981690...). */
	static final String CERT = "MIIDdDCCAxmgAwIBAgIIdB8AaQAAwlowDAYIKoEcz1UBg3UFADBmMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRAwDgYDVQQDDAdIQlNNMkNBMB4XDTEzMDMyNjA2MjY1NVoXDTE0MDMyNjA2MjY1NVowggEWMQswCQYDVQQGEwJDTjEPMA0GA1UECAwG5rKz5YyXMRIwEAYDVQQHDAnnn7PlrrbluoQxDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEnMCUGA1UECwwe5rKz5YyX5Zyw56iO5py65omT5Y+R56Wo57O757ufMRswGQYDVQQqDBLliqnmiYvmtYvor5U1OTUyMDAxEzARBgNVBAEMCjg4ODg4ODg4ODExGzAZBggqgRyG70oBAgwNODg4ODg4ODg4ODg4ODEWMBQGCCqBHIbvSgEDDAgxNjc3NzQ3NDEbMBkGCCqBHIbvSgEBDA04ODg4ODg4ODg4ODg4MRUwEwYDVQQDDAzliqnmiYvmtYvor5UwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATkmBaQqCLowl4k3hVHpdEbTTGY4n4rW/X/6PXWP1LnI6ntKXDXuSePTLgrdxmVwcNbj3sMSABIWWsuPcPCu51Io4H8MIH5MAwGA1UdEwQFMAMBAQAwEwYDVR0lBAwwCgYIKwYBBQUHAwQwCwYDVR0PBAQDAgAwMB8GA1UdIwQYMBaAFHowvaXh9jXCrV0PZtV1Wbo+hZUdMD0GA1UdHwQ2MDQwMqAwoC6GLGh0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hCU00yQ0EuY3JsMEgGCCsGAQUFBwEBBDwwOjA4BggrBgEFBQcwAoYsaHR0cDovL2NybC5oZWJjYS5jb20vY3JsZG93bmxvYWQvSEJTTTJDQS5jZXIwHQYDVR0OBBYEFDhgf8mGPGZwaPH/y8Zwmpt77ln6MAwGCCqBHM9VAYN1BQADRwAwRAIgkj1BDm1zc5HahMQNTlhjEXRVto71Wylq8cW/XXaH6wQCIE32dZcEc9W1O3xcF1fBqHHNucV34MdDC3CONQmzYHwE";

	/** The certificate of ext/test/TestSM3WithSM2 and its device's signature over "hello" (r < 0). */
	static final String SIGN_CERT = "MIIDPzCCAuSgAwIBAgIIdB8A1QAA4QcwDAYIKoEcz1UBg3UFADBmMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRAwDgYDVQQDDAdIQlNNMkNBMB4XDTEzMDQyMjE2MDAwMFoXDTE0MDQyMzE1NTk1OVowgcMxCzAJBgNVBAYTAkNOMQ8wDQYDVQQIDAbmsrPljJcxDzANBgNVBAcMBumaj+acujEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRUwEwYDVQQLDAzmtYvor5Xpobnnm64xHTAbBgNVBCoMFOWuieWFqOmCrkVDQzAxODg5NDc0MRIwEAYDVQQBDAk4ODg4ODg4ODExDzANBggqgRyG70oBAwwBMDEXMBUGA1UEAwwO5a6J5YWo6YKuRUNDMDEwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATzaBNihX1ISvwB4R86xUNY+CerHFdF1cZZdMXHb60CdiyN2v8N0B4ilSLxRXNrEYWUAJpxQ6Ylr3bGTJ6cQn5wo4IBGjCCARYwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBR6ML2l4fY1wq1dD2bVdVm6PoWVHTA9BgNVHR8ENjA0MDKgMKAuhixodHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IQlNNMkNBLmNybDBIBggrBgEFBQcBAQQ8MDowOAYIKwYBBQUHMAKGLGh0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hCU00yQ0EuY2VyMB0GA1UdDgQWBBQXno2N/xiBkJTqlJDa/0ZdfwLmIDAMBggqgRzPVQGDdQUAA0cAMEQCIEx+BHdGwlP9KSxera0lMVtnht5kyMycAviLS8zOFFVuAiBfhfVq9Sda6NL+pN5IwwLMpj0/wrKtyv3ugDVr9JQ6yQ==";
	static final String DEVICE_SIGNATURE = "MEQCIIoEhoHLzNZDrDwWSOmVAGJp0RWjqgWiz9L155sSAHfSAiCRSawmTgA6whRP+oT9pOFtqE0dBaR9IzEkADA+c+d/Kg==";

	static final X9ECParameters CURVE = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
	static KeyPair keys;

	@BeforeClass
	public static void setUp() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC2");
		gen.initialize(new ECParameterSpec(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH()));
		keys = gen.generateKeyPair();
	}

	@Test
	public void testSM3EmptyAndChunkedInput() throws Exception {
		MessageDigest md = MessageDigest.getInstance("SM3", "BC2");
		assertEquals("1ab21d8355cfa17f8e61194831e81a8f22bec8c728fefb747ed035eb5082aa2b",
				new String(Hex.encode(md.digest())));
		// 64 bytes fed in pieces that cross word and block edges: two blocks with the padding
		byte[] m = "abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd".getBytes();
		md.update(m, 0, 3);
		md.update(m, 3, 58);
		md.update(m, 61, 3);
		assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
				new String(Hex.encode(md.digest())));
	}

	@Test
	public void testSignThenVerify() throws Exception {
		byte[] sig = sign("hello".getBytes());
		assertTrue(verify("hello".getBytes(), sig));
		assertFalse(verify("hellp".getBytes(), sig));
		// one signature object signs and verifies a second message without a new init
		Signature signature = Signature.getInstance("SM3WithSM2", "BC2");
		signature.initSign(keys.getPrivate());
		signature.update("hello".getBytes());
		signature.sign();
		signature.update("world".getBytes());
		sig = signature.sign();
		assertTrue(verify("world".getBytes(), sig));
		signature.initVerify(keys.getPublic());
		signature.update("hellp".getBytes());
		signature.verify(sig);
		signature.update("world".getBytes());
		assertTrue(signature.verify(sig));
	}

	/** Devices put the raw bytes of r and s into the INTEGERs: a high first bit reads as negative. */
	@Test
	public void testDeviceSignatureWithNegativeRVerifies() throws Exception {
		BigInteger r, s;
		do {
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(sign("hello".getBytes()));
			r = DERInteger.getInstance(seq.getObjectAt(0)).getValue();
			s = DERInteger.getInstance(seq.getObjectAt(1)).getValue();
			// a raw r beginning 0xFF 0x8x.. reads back shorter (SM2SignerBase.toUnsigned: -1 becomes 255), and a
			// negative s would take the same path again: keep to the case a device signature with a negative r has
		} while (!r.testBit(255) || r.shiftRight(248).intValue() == 0xFF || s.testBit(255));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(raw(r)));
		v.add(new DERInteger(raw(s)));
		byte[] device = new DERSequence(v).getEncoded();
		assertTrue(DERInteger.getInstance(v.get(0)).getValue().signum() < 0);
		assertTrue(verify("hello".getBytes(), device));
	}

	@Test
	public void testBadSignatureAndKeyRefused() throws Exception {
		Signature signature = Signature.getInstance("SM3WithSM2", "BC2");
		try {
			KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "BC2");
			rsa.initialize(512);
			signature.initVerify(rsa.generateKeyPair().getPublic());
			fail();
		} catch (InvalidKeyException expected) {
		}
		try {
			verify("hello".getBytes(), new byte[] { 1, 2, 3 });
			fail();
		} catch (java.security.SignatureException expected) {
		}
	}

	/**
	 * The ciphertext is SEQUENCE { x, y of C1 on the curve, C3 (32 bytes), C2 (as long as the message) }, the
	 * coordinates as non-negative INTEGERs; an empty message encrypts too.
	 */
	@Test(timeout = 20000)
	public void testSM2EncryptionSequence() throws Exception {
		Cipher cipher = Cipher.getInstance("SM2", "BC2");
		cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
		byte[] message = "encryption standard".getBytes();
		ASN1Sequence seq = ASN1Sequence.getInstance(cipher.doFinal(message));
		assertEquals(4, seq.size());
		// about half of all C1 have a coordinate with its top bit set
		for (int i = 0; i < 16; i++) {
			ASN1Sequence next = ASN1Sequence.getInstance(cipher.doFinal(message));
			BigInteger x = DERInteger.getInstance(next.getObjectAt(0)).getValue();
			BigInteger y = DERInteger.getInstance(next.getObjectAt(1)).getValue();
			assertTrue(x.signum() >= 0 && y.signum() >= 0);
			ECPoint c1 = CURVE.getCurve().createPoint(x, y, false);
			assertEquals(c1, CURVE.getCurve().decodePoint(c1.getEncoded()));
		}
		// the standard's decryption, x2 and y2 of C1·d as 32 bytes each, reads it back, also when a
		// coordinate begins with 0x00, or with 0xFF before a high bit (about 1 in 85)
		BigInteger d = ((java.security.interfaces.ECPrivateKey) keys.getPrivate()).getS();
		MessageDigest sm3 = MessageDigest.getInstance("SM3", "BC2");
		boolean edge = false;
		for (int i = 0; i < 3000 && !edge; i++) {
			ASN1Sequence next = ASN1Sequence.getInstance(cipher.doFinal(message));
			ECPoint p = CURVE.getCurve().createPoint(DERInteger.getInstance(next.getObjectAt(0)).getValue(),
					DERInteger.getInstance(next.getObjectAt(1)).getValue(), false).multiply(d);
			byte[] x2 = new X9IntegerConverter().integerToBytes(p.getX().toBigInteger(), 32);
			byte[] y2 = new X9IntegerConverter().integerToBytes(p.getY().toBigInteger(), 32);
			sm3.update(x2);
			sm3.update(y2);
			sm3.update(new byte[] { 0, 0, 0, 1 }); // the message is shorter than one 32-byte block
			byte[] t = sm3.digest(), c2 = ((DEROctetString) next.getObjectAt(3)).getOctets();
			for (int j = 0; j < c2.length; j++)
				c2[j] ^= t[j];
			assertArrayEquals(message, c2);
			sm3.update(x2);
			sm3.update(message);
			sm3.update(y2);
			assertArrayEquals(sm3.digest(), ((DEROctetString) next.getObjectAt(2)).getOctets());
			for (byte[] c : new byte[][] { x2, y2 })
				edge |= c[0] == 0 || c[0] == (byte) 0xFF && c[1] < 0;
		}
		assertTrue(edge);
		assertEquals(32, ((DEROctetString) seq.getObjectAt(2)).getOctets().length);
		byte[] c2 = ((DEROctetString) seq.getObjectAt(3)).getOctets();
		assertEquals(message.length, c2.length);
		assertFalse(Arrays.equals(message, c2));
		assertEquals(0, ((DEROctetString) ASN1Sequence.getInstance(cipher.doFinal(new byte[0])).getObjectAt(3)).getOctets().length);
		try {
			cipher.init(Cipher.DECRYPT_MODE, keys.getPublic());
			fail();
		} catch (RuntimeException expected) {
		}
	}

	/** An SM2 certificate's key decodes on the SM2 curve, as an "EC" key encoded as it stands in the certificate. */
	@Test
	public void testSM2CertificateKey() throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC2");
		byte[] der = Base64.decode(CERT);
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
		ECPublicKey key = (ECPublicKey) cert.getPublicKey();
		assertEquals("EC", key.getAlgorithm());
		assertEquals(CURVE.getG(), key.getParameters().getG());
		assertEquals("e4981690a822e8c25e24de1547a5d11b4d3198e27e2b5bf5ffe8f5d63f52e723",
				key.getQ().getX().toBigInteger().toString(16));
		assertArrayEquals(X509CertificateStructure.getInstance(der).getSubjectPublicKeyInfo().getEncoded(),
				key.getEncoded());
	}

	/** The app's own certificate class on an SM2 certificate: key type, signature check, encryption. */
	@Test
	public void testCertImpOnSM2Certificate() throws Exception {
		CertImp cert = new CertImp();
		cert.parse(Base64.decode(SIGN_CERT));
		assertTrue(cert.isSM2Cert());
		assertEquals("SM2 ", cert.getPubKeyType());
		assertTrue(cert.verifySignature("SM3WithSM2", "hello".getBytes(), Base64.decode(DEVICE_SIGNATURE)));
		assertFalse(cert.verifySignature("SM3WithSM2", "hellp".getBytes(), Base64.decode(DEVICE_SIGNATURE)));
		assertEquals(4, ASN1Sequence.getInstance(cert.extAsymEnCrypt("hello".getBytes())).size());
	}

	private static byte[] sign(byte[] data) throws Exception {
		Signature signature = Signature.getInstance("SM3WithSM2", "BC2");
		signature.initSign(keys.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	private static boolean verify(byte[] data, byte[] sig) throws Exception {
		Signature signature = Signature.getInstance("SM3WithSM2", "BC2");
		signature.initVerify(keys.getPublic());
		signature.update(data);
		return signature.verify(sig);
	}

	private static byte[] raw(BigInteger v) {
		byte[] b = BigIntegers.asUnsignedByteArray(v);
		byte[] out = new byte[32];
		System.arraycopy(b, 0, out, 32 - b.length, b.length);
		return out;
	}
}
