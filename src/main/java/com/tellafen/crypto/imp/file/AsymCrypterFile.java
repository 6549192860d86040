/*
 * Wraps a Cipher the caller already initialised; each crypt runs one doFinal over the whole input
 * in that cipher's mode and key.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import javax.crypto.Cipher;

public class AsymCrypterFile implements AsymCrypter {

    private Cipher cipher;

    public AsymCrypterFile(Cipher cipher) {

        this.cipher = cipher;
    }

    @Override
    public byte[] crypt(byte[] data) throws AsymCryptException {
        try {
            return cipher.doFinal(data);
        } catch (Exception ex) {
            throw new AsymCryptException(ex);
        }
    }
}
