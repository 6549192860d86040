/*
 * Declares one-shot asymmetric encryption or decryption of a byte array, with RSA or SM2.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;

/**
 * 非对称加解密（RSA/SM2）
 */
public interface AsymCrypter {

	byte[] crypt(byte[] data) throws AsymCryptException, ConnectionException;
}
