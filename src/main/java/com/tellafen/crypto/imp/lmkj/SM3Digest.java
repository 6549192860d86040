/*
 * Computes an SM3 hash with the digest inherited from SM3WithSM2Signature, after engineInitVerify
 * has run with the given public key. SignerLmkj uses it to hash SM2 input before signing.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class SM3Digest extends SM3WithSM2Signature {

	public SM3Digest(PublicKey pubKey) throws InvalidKeyException {
		super.engineInitVerify(pubKey);
	}

	/**
	 * 计算been_sign的SM3 摘要
	 * 
	 * @param buff
	 *            待摘要数据
	 * @return 摘要
	 */
	public byte[] Digest(byte[] buff) {
		// Hashes the whole buffer in one step, so a null buff throws NullPointerException.
		digest.update(buff, 0, buff.length);
		int len = digest.getDigestSize();
		byte[] hash = new byte[len];
		digest.doFinal(hash, 0);
		return hash;
	}

}
