/*
 * Pairs a symmetric key's name with its raw bytes; the array is stored and returned as is, not
 * copied.
 */
package com.tellafen.crypto;

/**
 * 设备中以名称保存的对称密钥
 */
public class SKey {
	private String name;
	private byte[] key;

	public SKey(String name, byte[] key) {
		this.name = name;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public byte[] getKey() {
		return key;
	}
}
