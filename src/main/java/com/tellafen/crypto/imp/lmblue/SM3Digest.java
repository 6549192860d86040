/*
 * Hashes a byte array with the digest inherited from the SM3-with-SM2 signature class, once that
 * class has been set up to verify with a given public key.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class SM3Digest extends SM3WithSM2Signature {

    public SM3Digest(PublicKey pubKey) throws InvalidKeyException
    {
        super.engineInitVerify(pubKey);
    }

    public byte[] Digest(byte[] buff)
    {
        // Feeds the buffer into the inherited digest in whatever state engineInitVerify left it,
        // then finishes it into a digest-sized array.
        digest.update(buff, 0, buff.length);
        int len = digest.getDigestSize();
        byte[] hash = new byte[len];
        digest.doFinal(hash, 0);
        return hash;
    }
}
