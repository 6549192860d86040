/*
 * Encrypts and decrypts strings with single DES under a key built from a constant in this class,
 * so every call uses the same key. Each call makes a fresh Cipher, so calls share no cipher state.
 * Text from encrypt decodes with decrypt only in the same unwrapped Base64 form.
 */
package com.tellafen.crypto.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 字符串的DES加解密（ECB/PKCS5Padding，UTF-8），密文为Base64文本
 */
public class DES {

	private static final String KEY = "Tlf#2015";

	private static Cipher cipher(int mode) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, factory.generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))));
		return cipher;
	}

	public static String encrypt(String plain) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decrypt(String text) throws Exception {
		byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(data, "UTF-8");
	}
}
