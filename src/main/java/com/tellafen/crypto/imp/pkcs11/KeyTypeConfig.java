/*
 * Immutable pair of an algorithm name and the token key type number it maps to.
 */
package com.tellafen.crypto.imp.pkcs11;

/**
 * 算法名称与设备密钥类型(CKK)的对应
 */
public class KeyTypeConfig {
	private String alg;
	private long keyType;

	public KeyTypeConfig(String alg, long keyType) {
		this.alg = alg;
		this.keyType = keyType;
	}

	public String getAlg() {
		return alg;
	}

	public long getKeyType() {
		return keyType;
	}
}
