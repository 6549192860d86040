/*
 * Checks a signature with a certificate's public key, either streamed through verifyUpdate and
 * finished with verifyFinal, or in one verify call; each returns whether the signature matches.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.VerifyException;

/**
 * 验证签名：用证书的公钥验证签名
 */
public interface Verifier {

	void verifyUpdate(byte[] source, int start, int length) throws VerifyException;

	boolean verifyFinal(byte[] signature) throws VerifyException;

	boolean verify(byte[] source, int start, int length, byte[] signature) throws VerifyException;

	boolean verify(byte[] source, byte[] signature) throws VerifyException;
}
