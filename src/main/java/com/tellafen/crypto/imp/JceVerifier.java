/*
 * Adapts a JCE Signature, which the caller must already have initialised for verification, to the
 * update and final steps of VerifierBase, turning every JCE exception into VerifyException.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.exception.VerifyException;

import java.security.Signature;

public class JceVerifier extends VerifierBase {
	private Signature	sign	= null;

	public JceVerifier(Signature sign) {
		this.sign = sign;
	}

	@Override
	public void verifyUpdate(byte[] source, int start, int length) throws VerifyException {
		try {
			sign.update(source, start, length);
		} catch (Exception e) {
			throw new VerifyException(e);
		}
	}

	@Override
	public boolean verifyFinal(byte[] signature) throws VerifyException {
		try {
			// verify resets the Signature, so the same object can check another message.
			return sign.verify(signature);
		} catch (Exception e) {
			throw new VerifyException(e);
		}
	}
}
