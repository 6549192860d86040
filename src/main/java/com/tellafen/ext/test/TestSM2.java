/*
 * Loads an X.509 certificate from embedded Base64 through provider BC2. It encrypts "hello" ten
 * times with the certificate's public key using BC2's SM2 Cipher, then prints the elapsed seconds
 * and the last ciphertext in Base64. Finally it parses that ciphertext as an ASN.1 sequence and
 * prints each INTEGER in decimal and each OCTET STRING in hex.
 */
package com.tellafen.ext.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class TestSM2 {

	public static void main(String[] args) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, CertificateException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		Security.addProvider(new BouncyCastleProvider());

		{
			ByteArrayInputStream inStream = new ByteArrayInputStream(Base64.decode(
					"MIIDdDCCAxmgAwIBAgIIdB8AaQAAwlowDAYIKoEcz1UBg3UFADBmMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRAwDgYDVQQDDAdIQlNNMkNBMB4XDTEzMDMyNjA2MjY1NVoXDTE0MDMyNjA2MjY1NVowggEWMQswCQYDVQQGEwJDTjEPMA0GA1UECAwG5rKz5YyXMRIwEAYDVQQHDAnnn7PlrrbluoQxDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEnMCUGA1UECwwe5rKz5YyX5Zyw56iO5py65omT5Y+R56Wo57O757ufMRswGQYDVQQqDBLliqnmiYvmtYvor5U1OTUyMDAxEzARBgNVBAEMCjg4ODg4ODg4ODExGzAZBggqgRyG70oBAgwNODg4ODg4ODg4ODg4ODEWMBQGCCqBHIbvSgEDDAgxNjc3NzQ3NDEbMBkGCCqBHIbvSgEBDA04ODg4ODg4ODg4ODg4MRUwEwYDVQQDDAzliqnmiYvmtYvor5UwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATkmBaQqCLowl4k3hVHpdEbTTGY4n4rW/X/6PXWP1LnI6ntKXDXuSePTLgrdxmVwcNbj3sMSABIWWsuPcPCu51Io4H8MIH5MAwGA1UdEwQFMAMBAQAwEwYDVR0lBAwwCgYIKwYBBQUHAwQwCwYDVR0PBAQDAgAwMB8GA1UdIwQYMBaAFHowvaXh9jXCrV0PZtV1Wbo+hZUdMD0GA1UdHwQ2MDQwMqAwoC6GLGh0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hCU00yQ0EuY3JsMEgGCCsGAQUFBwEBBDwwOjA4BggrBgEFBQcwAoYsaHR0cDovL2NybC5oZWJjYS5jb20vY3JsZG93bmxvYWQvSEJTTTJDQS5jZXIwHQYDVR0OBBYEFDhgf8mGPGZwaPH/y8Zwmpt77ln6MAwGCCqBHM9VAYN1BQADRwAwRAIgkj1BDm1zc5HahMQNTlhjEXRVto71Wylq8cW/XXaH6wQCIE32dZcEc9W1O3xcF1fBqHHNucV34MdDC3CONQmzYHwE"
					.getBytes()));
			CertificateFactory fact = CertificateFactory.getInstance("X.509",
					"BC2");
			X509Certificate cert = (X509Certificate) fact
					.generateCertificate(inStream);
			inStream.close();

			PublicKey publicKey = cert.getPublicKey();
			// Prints the runtime key class, which depends on the provider's certificate factory.
			System.out.println(publicKey.getClass().getName());

			Cipher cipher = Cipher.getInstance("SM2", "BC2");
			byte[] output = null;
			long start = System.currentTimeMillis();
			// Each pass re-initializes the cipher and encrypts again; only the last output is
			// kept.
			for (int i = 0; i < 10; i++) {
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				output = cipher.doFinal("hello".getBytes());
			}
			// Total seconds for all ten passes, not per pass: 2500 ms prints 2.5.
			System.out.println((System.currentTimeMillis() - start) / 1000.0);

			System.out.println(new String(Base64.encode(output)));

			// Assumes the ciphertext is an ASN.1 SEQUENCE; the loop below walks its elements in
			// order.
			Enumeration elements = ASN1Sequence.getInstance(output)
					.getObjects();

			while (elements.hasMoreElements()) {
				Object obj = elements.nextElement();
				// Elements that are neither INTEGER nor DEROctetString are skipped without output.
				if (obj instanceof ASN1Integer) {
					ASN1Integer ai = (ASN1Integer) obj;

					System.out.println(ai.getValue());
				} else if (obj instanceof DEROctetString) {
					DEROctetString dos = (DEROctetString) obj;
					System.out.println(new String(Hex.encode(dos.getOctets())));
				}
			}
		}
	}
}
