/*
 * Adapts an already initialised JCE Cipher to AsymCrypter, running one doFinal per call and
 * wrapping any failure in AsymCryptException.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import javax.crypto.Cipher;

class JceAsymCrypter implements AsymCrypter {
	private Cipher	cipher	= null;

	public JceAsymCrypter(Cipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public byte[] crypt(byte[] input) throws AsymCryptException {
		try {
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
}
