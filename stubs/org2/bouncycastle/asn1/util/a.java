/*
 * Stand-in for the fork's helper org2.bouncycastle.asn1.util.a as com.tellafen.ext.test.SM2 uses it
 * (no BouncyCastle counterpart): SM2 public-key encryption step by step (GB/T 32918.4).
 * C1 = kG, C2 = M xor KDF(x2 || y2), C3 = SM3(x2 || M || y2), where (x2, y2) = kP.
 */
package org2.bouncycastle.asn1.util;

import com.tellafen.ext.digest.sm3.SM3Engine;
import com.tellafen.ext.test.SM2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.math.ec.ECPoint;

public class a {
	private byte[] x2, y2;
	private final SM3Engine c3 = new SM3Engine();

	/** Picks k in [1, n-1], keeps kP for the steps below and returns C1 = kG. */
	public ECPoint a(SM2 sm2, ECPoint p) {
		SecureRandom random = new SecureRandom();
		BigInteger k;
		do {
			k = new BigInteger(sm2.order.bitLength(), random);
		} while (k.signum() == 0 || k.compareTo(sm2.order) >= 0);
		ECPoint kp = p.multiply(k);
		int size = (sm2.order.bitLength() + 7) / 8;
		x2 = fixed(kp.getX().toBigInteger(), size);
		y2 = fixed(kp.getY().toBigInteger(), size);
		c3.update(x2, 0, x2.length);
		return sm2.domainParameters.multiply(k);
	}

	/** Feeds m to C3, then turns m into C2 in place. */
	public void a(byte[] m) {
		c3.update(m, 0, m.length);
		byte[] t = new byte[32];
		for (int ct = 1, off = 0; off < m.length; ct++, off += 32) {
			SM3Engine kdf = new SM3Engine();
			kdf.update(x2, 0, x2.length);
			kdf.update(y2, 0, y2.length);
			for (int shift = 24; shift >= 0; shift -= 8)
				kdf.update((byte) (ct >>> shift));
			kdf.doFinal(t, 0);
			for (int i = 0; i < 32 && off + i < m.length; i++)
				m[off + i] ^= t[i];
		}
	}

	/** Writes the 32 bytes of C3. */
	public void b(byte[] out) {
		c3.update(y2, 0, y2.length);
		c3.doFinal(out, 0);
	}

	private static byte[] fixed(BigInteger v, int size) {
		byte[] b = v.toByteArray();
		byte[] out = new byte[size];
		int n = Math.min(b.length, size);
		System.arraycopy(b, b.length - n, out, size - n, n);
		return out;
	}
}
