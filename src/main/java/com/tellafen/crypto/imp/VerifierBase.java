/*
 * Base verifier that builds one-shot verification on two abstract steps: verifyUpdate feeds the
 * signed data, then verifyFinal checks the signature and returns the result.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Verifier;
import com.tellafen.crypto.exception.VerifyException;

/**
 * 验签器基类<br>
 * 将verifyUpdate和verifyFinal方法作为抽象方法由具体库实现
 *
 */
public abstract class VerifierBase implements Verifier {
	@Override
	public abstract void verifyUpdate(byte[] source, int start, int length) throws VerifyException;

	@Override
	public abstract boolean verifyFinal(byte[] signature) throws VerifyException;

	@Override
	public boolean verify(byte[] source, int start, int length, byte[] signature) throws VerifyException {
		// Only the slice from start to start+length is verified.
		verifyUpdate(source, start, length);
		return verifyFinal(signature);
	}

	@Override
	public boolean verify(byte[] source, byte[] signature) throws VerifyException {
		verifyUpdate(source, 0, source.length);
		return verifyFinal(signature);
	}
}
