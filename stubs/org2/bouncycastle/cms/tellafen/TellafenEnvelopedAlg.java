/*
 * Stand-in for the fork's org2.bouncycastle.cms.tellafen.TellafenEnvelopedAlg (can't be had): the
 * envelope algorithms the mail client names, "SM4" (on the crypto device) and "DES_EDE3_CBC".
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.ext.exception.NoSuchAlgException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;

public class TellafenEnvelopedAlg {
	/** SM4 in CBC mode; its parameter is the IV. */
	static final ASN1ObjectIdentifier SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

	public static boolean isDeviceAlg(String alg) {
		return "SM4".equals(alg);
	}

	/** The device's SymCrypter algorithm for a device envelope algorithm. */
	public static String getSymCrypterAlg(String alg) {
		if (isDeviceAlg(alg))
			return SymCrypter.SMS4_CBC_PKCS5Padding;
		throw new NoSuchAlgException("not a device envelope algorithm: " + alg, alg);
	}

	public static ASN1ObjectIdentifier getCMSAlgOID(String alg) {
		if ("DES_EDE3_CBC".equals(alg))
			return CMSAlgorithm.DES_EDE3_CBC;
		if (isDeviceAlg(alg))
			return SM4_CBC;
		throw new NoSuchAlgException("unknown envelope algorithm: " + alg, alg);
	}
}
