/*
 * Encrypts streams with a random AES key made per instance and hands out that key wrapped by the
 * user context's crypt certificate. The caller keeps getCryptKey and getCryptAlg alongside the
 * ciphertext so FileDecrypter can later rebuild the same key and cipher. The IV is fixed at 16
 * zero bytes on both sides.
 */
package com.tellafen.mail.cache.file;

import android.content.Context;
import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.mail.App;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileEncrypter {
	private static final String DEFAULT_CRYPT_ALG = "AES/CBC/PKCS5Padding";
	private SecureRandom random = new SecureRandom();
	private String cryptAlg = DEFAULT_CRYPT_ALG;
	private byte[] key;
	private byte[] iv;
	private byte[] cryptKey;
	
	public FileEncrypter(Context c) throws CryptoException {
		App app = (App)c.getApplicationContext();
		Cert cert = app.getUserContext().getCryptCert();
		
		// Sixteen random bytes make an AES-128 key, and each new FileEncrypter gets its own key.
		this.key = new byte[16];
		random.nextBytes(key);
		
		this.iv = new byte[16];
		Arrays.fill(iv, (byte)0);
		
		this.cryptKey = cert.crypt(true, key);
	}
	
	/**
	 * Base64.DEFAULT inserts line breaks into long output; FileDecrypter decodes with the same
	 * flag, which accepts them.
	 */
	public String getCryptKey() {
		// convert byte[] to base64
		return Base64.encodeToString(cryptKey, Base64.DEFAULT);
	}
	
	public String getCryptAlg() {
		return this.cryptAlg;
	}

	/**
	 * Reading the returned stream gives ciphertext padded up to the next 16-byte boundary: a
	 * 20-byte input yields 32 bytes, and an exact 32-byte input yields 48 because a full padding
	 * block is added.
	 */
	public InputStream getEncryptStream(InputStream s) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cp = Cipher.getInstance(cryptAlg);
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		cp.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), ivspec);
		return new CipherInputStream(s, cp);
	}
}
