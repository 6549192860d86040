/*
 * Signs and verifies SM2 signatures with BouncyCastle EC key parameters, and serves as the DSA
 * engine of SM3WithSM2Signature. init must run first: it stores the key and, for signing, a random
 * source. generateSignature and verifySignature both reduce the input bytes with calculateE and do
 * all scalar arithmetic modulo the curve order n. The nonce field inherited from SM2SignerBase
 * replaces the random k whenever it is non-null.
 */
package com.tellafen.ext.signature.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;

public final class SM2Signer extends SM2SignerBase {

	/**
	 * Holds an ECPrivateKeyParameters after init(true, …) and an ECPublicKeyParameters after
	 * init(false, …); the casts in generateSignature and verifySignature depend on this.
	 */
	private ECKeyParameters keyParams;
	private SecureRandom random;

	/**
	 * Keeps only the leftmost bitLength(n) bits of the input as an unsigned integer. A 32-byte
	 * digest with a 256-bit n is used whole, while a 40-byte input would be shifted right by 64
	 * bits.
	 */
	private static BigInteger calculateE(BigInteger n, byte[] message) {
		int log2 = n.bitLength();
		int messageBitLength = message.length << 3;

		BigInteger e = new BigInteger(1, message);
		if (log2 < messageBitLength) {
			e = e.shiftRight(messageBitLength - log2);
		}
		return e;
	}

	@Override
	public final void init(boolean forSigning, CipherParameters param) {
		CipherParameters baseParam = param;
		if (forSigning) {
			if (baseParam instanceof ParametersWithRandom) {
				ParametersWithRandom withRandom = (ParametersWithRandom) baseParam;
				this.random = withRandom.getRandom();
				baseParam = withRandom.getParameters();
			} else {
				this.random = new SecureRandom();
			}
			if (baseParam instanceof ECPrivateKeyParameters)
				this.keyParams = (ECPrivateKeyParameters) baseParam;
			else
				throw new IllegalArgumentException(
						"EC private key required for signing");
		} else if (baseParam instanceof ECPublicKeyParameters) {
			this.keyParams = (ECPublicKeyParameters) baseParam;
		} else {
			throw new IllegalArgumentException(
					"EC public key required for verification");
		}
	}

	/**
	 * 验证签名
	 */
	@Override
	public final boolean verifySignature(byte[] e, BigInteger r, BigInteger s) {
		boolean result = false;
		BigInteger n = this.keyParams.getParameters().getN();
		// A non-positive value is read again from its two's-complement bytes as an unsigned
		// magnitude; zero stays zero and then fails the range check below.
		if (r.signum() <= 0)
			r = toUnsigned(r);
		if (s.signum() <= 0)
			s = toUnsigned(s);
		if ((r.signum() > 0) && (s.signum() > 0) && (r.compareTo(n) < 0)
				&& (s.compareTo(n) < 0)) {
			BigInteger _e = calculateE(n, e);
			// t = (r + s) mod n; a zero t rejects the signature.
			BigInteger _t = r.add(s).mod(n);
			if (_t.signum() != 0) {
				// x(s·G + t·Q) + e mod n must equal r for a valid signature.
				BigInteger v = ECAlgorithms.sumOfTwoMultiplies(
						this.keyParams.getParameters().getG(), s,
						((ECPublicKeyParameters) this.keyParams).getQ(), _t).getX().toBigInteger()
						.add(_e).mod(n);

				result = v.equals(r);
			}
		}
		return result;
	}

	@Override
	public final BigInteger[] generateSignature(byte[] e) {
		BigInteger n = this.keyParams.getParameters().getN();
		BigInteger _e = calculateE(n, e);
		BigInteger k = null;
		BigInteger r = null;
		BigInteger s = null;
		do {
			// Without a fixed nonce, k is drawn by rejection until 1 ≤ k ≤ n−1.
			if (this.nonce == null) {
				do {
					k = new BigInteger(n.bitLength(), this.random);
				} while ((k.signum() == 0) || (k.compareTo(n) >= 0));
			} else {
				k = this.nonce;
			}
			r = this.keyParams.getParameters().getG().multiply(k).getX().toBigInteger()
					.add(_e).mod(n);
			if (r.signum() != 0) {
				// SM2 rejects an r with r + k = n; continue jumps to the loop test, which is
				// always true, so a new k is chosen.
				if (r.add(k).compareTo(n) == 0)
					continue;
				BigInteger d = ((ECPrivateKeyParameters) this.keyParams).getD();

				// s = (1 + d)⁻¹ · (k − r·d) mod n.
				s = k.subtract(r.multiply(d)).mod(n);
				s = d.add(BigInteger.ONE).modInverse(n).multiply(s).mod(n);

				if (s.signum() != 0) {
					break;
				}
			}
		} while (true);
		return new BigInteger[] { r, s };
	}
}
