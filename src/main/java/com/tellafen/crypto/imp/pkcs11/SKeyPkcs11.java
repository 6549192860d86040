/*
 * Pairs a key's name and bytes, held by SKey, with the matching IAIK SecretKey object, which
 * getP11Key returns.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.SKey;

import iaik.pkcs.pkcs11.objects.SecretKey;

public class SKeyPkcs11 extends SKey {
    private SecretKey p11Key;


    public SKeyPkcs11(String name, byte[] key, SecretKey p11Key) {
        super(name, key);
        this.p11Key = p11Key;
    }

    public SecretKey getP11Key() {
        return p11Key;
    }
}
