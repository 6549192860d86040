/*
 * Reverses FileEncrypter. The constructor base64-decodes the wrapped AES key and unwraps it with
 * the user context's crypt certificate, and getDecryptStream then yields plaintext as the
 * encrypted stream is read. The cipher and the fixed 16-byte zero IV match the encrypting side, so
 * data decrypts only with the key string FileEncrypter produced for it.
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
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileDecrypter {
	private static final String DEFAULT_CRYPT_ALG = "AES/CBC/PKCS5Padding";
	private String cryptAlg;
	private byte[] key;
	private byte[] iv;
	private byte[] cryptKey;
	
	public FileDecrypter(Context c, String alg, String cryptKey) throws CryptoException {
		
		// Only this exact transformation string is accepted; any other value, including one
		// differing only in case, throws CryptoException.
		if(!alg.equals(DEFAULT_CRYPT_ALG)) {
			throw new CryptoException("不支持加密算法");
		}
		
		this.cryptAlg = DEFAULT_CRYPT_ALG;
		
		// convert base64 to byte[]
		this.cryptKey = Base64.decode(cryptKey, Base64.DEFAULT);
		
		// decrypt key
		App app = (App)c.getApplicationContext();
		Cert cert = app.getUserContext().getCryptCert();
		
		// Passing false mirrors FileEncrypter, which wraps the key by passing true, and recovers
		// the raw AES key bytes.
		this.key = cert.crypt(false, this.cryptKey);
		
		this.iv = new byte[16];
		Arrays.fill(iv, (byte)0);
	}

	
	public InputStream getDecryptStream(InputStream s)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException {
		// A fresh Cipher per call lets several streams be decrypted independently; the padding is
		// checked when the stream reaches its end.
		Cipher cp = Cipher.getInstance(cryptAlg);
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		cp.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivspec);
		return new CipherInputStream(s, cp);
	}
}
