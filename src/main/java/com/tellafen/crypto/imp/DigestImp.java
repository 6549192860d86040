/*
 * Computes message digests by wrapping a Bouncy Castle digest engine, accepting only SM3. init
 * must run first, because every other method uses the engine it creates.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Digest;
import com.tellafen.ext.digest.sm3.SM3Engine;

public class DigestImp implements Digest{
	private org.bouncycastle.crypto.Digest digest;
	@Override
	public void init(String alg) {
		// Name match is exact and case-sensitive.
		if (alg.equals("SM3")){
			digest = new SM3Engine();
		} else {
			throw new IllegalArgumentException("Unsupported digest algorithm: " + alg);
		}
	}

	@Override
	public void update(byte[] data, int start, int length) {
		digest.update(data, start, length);
	}

	@Override
	public byte[] getDigest() {
		byte[] ret = new byte[digest.getDigestSize()];
		// Bouncy Castle's doFinal resets the engine, so the same object can hash another message
		// without a new init.
		digest.doFinal(ret, 0);
		return ret;
	}

	@Override
	public byte[] digest(byte[] data, int start, int length) {
		update(data, start, length);
		return getDigest();
	}

	@Override
	public byte[] digest(byte[] data) {
		update(data, 0, data.length);
		return getDigest();
	}

}
