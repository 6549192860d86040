/*
 * Immutable pair of an algorithm name and the token mechanism number used for it.
 */
package com.tellafen.crypto.imp.pkcs11;

/**
 * 算法名称与设备机制号(CKM)的对应
 */
public class MechanismConfig {
	private String alg;
	private long mechanism;

	public MechanismConfig(String alg, long mechanism) {
		this.alg = alg;
		this.mechanism = mechanism;
	}

	public String getAlg() {
		return alg;
	}

	public long getMechanism() {
		return mechanism;
	}
}
