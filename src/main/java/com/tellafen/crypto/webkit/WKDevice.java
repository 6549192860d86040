/*
 * Wraps one Device for script-facing use, routing every failure into the owning WKCertManager's
 * error field and returning 0, null or an empty string instead of throwing. Byte data crosses this
 * boundary as Base64 text. Algorithms may be given as names or as numeric ids, which are resolved
 * through SymCrypter.AlgMap. The one-shot encrypt and decrypt methods create a fresh SymCrypter on
 * each call. The streaming methods share the defaultCrypter field: an init call must come first,
 * then any number of update calls, then a final call.
 */
package com.tellafen.crypto.webkit;

import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.DeviceException;

import java.security.NoSuchAlgorithmException;

public class WKDevice {
	private WKCertManager manager;

	private Device device;
	
	/**
	 * Crypter for the streaming calls, null until an init succeeds. The encrypt and decrypt inits
	 * both write it, so starting one replaces any stream of the other that is in progress; a
	 * failed init leaves the previous value in place.
	 */
	private SymCrypter defaultCrypter = null;

	public WKDevice(WKCertManager manager, Device device) {
		this.manager = manager;
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Unlike the other methods, this lets failures propagate as DeviceException instead of
	 * recording them on the manager.
	 */
	public Device.DeviceInfo getDeviceInfo() throws DeviceException {
		return device.getDeviceInfo();
	}

	public String getName() {
		return device.getName();
	}

	public WKCertManager getManager() {
		return manager;
	}

	public void uiLogin() {
		try {
			device.login();
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}

	public void login(String password) {
		try {
			device.login(password);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}

	public int getCertCount() {
		try {
			return device.getCertCount();
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return 0;
		}
	}

	/**
	 * Same index-parsing pattern as WKCertManager.getCert, but reads only from this device;
	 * results are wrapped with the shared manager.
	 */
	public WKCert getCert(String index) {
		try {
			Cert cert = device.getCert(Integer.parseInt(index));
			if (cert == null)
				manager.setError("\u6ca1\u6709\u5bf9\u5e94\u7684\u8bc1\u4e66");
			else
				return new WKCert(manager, cert);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return null;
	}

	public int getSignCertCount() {
		try {
			return device.getSignCertCount();
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return 0;
		}
	}

	public WKCert getSignCert(String index) {
		try {
			Cert cert = device.getSignCert(Integer.parseInt(index));
			if (cert == null)
				manager.setError("\u6ca1\u6709\u5bf9\u5e94\u7684\u8bc1\u4e66");
			else
				return new WKCert(manager, cert);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return null;
	}

	public int getEncryptCertCount() {
		try {
			return device.getEncryptCertCount();
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return 0;
		}
	}

	public WKCert getEncryptCert(String index) {
		try {
			Cert cert = device.getEncryptCert(Integer.parseInt(index));
			if (cert == null)
				manager.setError("\u6ca1\u6709\u5bf9\u5e94\u7684\u8bc1\u4e66");
			else
				return new WKCert(manager, cert);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return null;
	}

	/**
	 * Wraps the device's result directly, so null comes back only when an exception is caught.
	 */
	public WKCert selectCert(boolean validTime) {
		try {
			Cert cert = device.selectCert(validTime);
			return new WKCert(manager, cert);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return null;
		}
	}

	public WKCert selectSignCert(boolean validTime) {
		try {
			Cert cert = device.selectSignCert(validTime);
			return new WKCert(manager, cert);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return null;
		}
	}

	public WKCert selectEncryptCert(boolean validTime) {
		try {
			Cert cert = device.selectEncryptCert(validTime);
			return new WKCert(manager, cert);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return null;
		}
	}

	/**
	 * Has no try block and records no message: a null selection returns null silently, and any
	 * unchecked exception from the device reaches the caller.
	 */
	public WKCert getSelectCert() {
		Cert cert = device.getSelectCert();
		if (cert == null)
			return null;
		return new WKCert(manager, cert);
	}

	/**
	 * Clears the manager's error after the reset, which also discards errors recorded by other
	 * devices and certificates that share that manager.
	 */
	public void reset() {
		device.reset();
		manager.cleanError();
	}
	
	/**
	 * A string that parses as an int is treated as an id and resolved through AlgMap, whose lookup
	 * may throw NoSuchAlgorithmException. Any other string, including null, is returned unchanged
	 * as an algorithm name.
	 */
	String getAlg(String algOrId) throws NoSuchAlgorithmException
	{
		int id;
		try
		{
			id = Integer.parseInt(algOrId);
		}catch(Exception e)
		{
			return algOrId;
		}
		return SymCrypter.AlgMap.getAlgById(id);
	}
	
	/**
	 * Any exception on the id path, whether from parsing, the id lookup or the device check, falls
	 * back to asking about the raw string; an exception from that fallback call is not caught
	 * here.
	 */
	public boolean supportEncryptAlg(String algOrId) {
		try
		{
			int id = Integer.parseInt(algOrId);
			return device.isSupportSymCryptAlg(SymCrypter.AlgMap.getAlgById(id));
		}catch(Exception e)
		{
			return device.isSupportSymCryptAlg(algOrId);
		}
	}
	
	public SKey generateKey(String label, String algOrId) {
		try {
			return device.generateKey(label, getAlg(algOrId));
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Decodes the key bytes from Base64 before import; malformed Base64 throws
	 * IllegalArgumentException, which is recorded, and null is returned.
	 */
	public SKey importKeyB64(String label, String algOrId, String b64Key) {
		try {
			return device.importKey(label, getAlg(algOrId), Base64.decode(b64Key, Base64.DEFAULT));
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Reads the raw bytes from the SKey itself without touching the device.
	 */
	public String exportKeyB64(SKey key) {
		try {
			return Base64.encodeToString(key.getKey(), Base64.DEFAULT);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return null;
	}
	
	public SKey getKey(String label) {
		try {
			return device.getKey(label);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return null;
		}
	}
	
	public void deleteKey(SKey key) {
		try {
			device.deleteKey(key);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}
	
	/**
	 * Encodes the text with DefualtTextCharset, encrypts it in one pass with a new crypter and
	 * returns Base64, which Base64.DEFAULT wraps with line breaks. Failure returns an empty string
	 * rather than null, so only hasError tells a failure from empty output.
	 */
	public String encryptText(String text, String algOrId, SKey key) {
		try {
			SymCrypter crypter = device.createSymCrypter(getAlg(algOrId), true, key);
			byte[] out = crypter.symCrypt(text.getBytes(WKCertManager.DefualtTextCharset));
			return Base64.encodeToString(out, Base64.DEFAULT);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
	}
	
	/**
	 * Reverses encryptText: decode the Base64, decrypt with a new crypter, then turn the bytes
	 * back into text with the same charset.
	 */
	public String decryptText(String textEn, String algOrId, SKey key) {
		try {
			SymCrypter crypter = device.createSymCrypter(getAlg(algOrId), false, key);
			byte[] deByte = Base64.decode(textEn, Base64.DEFAULT);
			byte[] out = crypter.symCrypt(deByte);
			return new String(out, WKCertManager.DefualtTextCharset);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
	}
	
	/**
	 * Same as encryptText, except the plaintext already arrives as Base64 bytes, so no charset is
	 * involved.
	 */
	public String encryptB64(String dataB64, String algOrId, SKey key) {
		try {
			SymCrypter crypter = device.createSymCrypter(getAlg(algOrId), true, key);
			byte[] out = crypter.symCrypt(Base64.decode(dataB64, Base64.DEFAULT));
			return Base64.encodeToString(out, Base64.DEFAULT);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
	}
	
	public String decryptB64(String dataB64En, String algOrId, SKey key) {
		try {
			SymCrypter crypter = device.createSymCrypter(getAlg(algOrId), false, key);
			byte[] out = crypter.symCrypt(Base64.decode(dataB64En, Base64.DEFAULT));
			return Base64.encodeToString(out, Base64.DEFAULT);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
	}
	
	/**
	 * A null or empty IV selects the crypter factory call without an IV; otherwise the IV is
	 * Base64-decoded and passed along. defaultCrypter is replaced only if creation succeeds.
	 */
	public void encryptInitB64(String algOrId, SKey key, String ivB64) {
		try {
			if(ivB64 == null || ivB64.length() == 0) {
				defaultCrypter = device.createSymCrypter(getAlg(algOrId), true, key);
			}
			else {
				defaultCrypter = device.createSymCrypter(getAlg(algOrId), true, key, Base64.decode(ivB64, Base64.DEFAULT));
			}
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}
	
	/**
	 * Returns the bytes this chunk gives as Base64.
	 */
	public String encryptUpdateB64(String dataB64) {
		
		// An update needs a crypter from a prior init; without one, a fixed message is recorded
		// and an empty string returned.
		if(defaultCrypter == null) {
			manager.setError("\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\u52a0\u5bc6");
			return "";
		}
		
		try {
			byte[] data = Base64.decode(dataB64, Base64.DEFAULT);
			return Base64.encodeToString(defaultCrypter.symCryptUpdate(data), Base64.DEFAULT);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
	}
	
	/**
	 * Finishes the stream with no further input. Output goes into a 128-byte buffer and only the
	 * first outLen bytes are encoded, so a final 16-byte block yields the Base64 of 16 bytes.
	 * defaultCrypter stays set afterwards.
	 */
	public String encryptFinalB64() {
		if(defaultCrypter == null) {
			manager.setError("\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\u52a0\u5bc6");
			return "";
		}

		try {
			byte[] data = new byte[0];
			byte[] out = new byte[128];
			int outLen = defaultCrypter.symCryptFinal(data, 0, data.length, out, 0);
			return Base64.encodeToString(out, 0, outLen, Base64.DEFAULT);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
	}
	
	/**
	 * Mirrors encryptInitB64 with the crypter in decrypt mode, writing the same field.
	 */
	public void decryptInitB64(String algOrId, SKey key, String ivB64) {
		try {
			if(ivB64 == null || ivB64.length() == 0) {
				defaultCrypter = device.createSymCrypter(getAlg(algOrId), false, key);
			}
			else {
				defaultCrypter = device.createSymCrypter(getAlg(algOrId), false, key, Base64.decode(ivB64, Base64.DEFAULT));
			}
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}
	
	/**
	 * Identical to encryptUpdateB64 apart from its message; the direction comes only from the mode
	 * chosen at init.
	 */
	public String decryptUpdateB64(String dataB64) {
		
		if(defaultCrypter == null) {
			manager.setError("\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\u89e3\u5bc6");
			return "";
		}
		
		try {
			byte[] data = Base64.decode(dataB64, Base64.DEFAULT);
			return Base64.encodeToString(defaultCrypter.symCryptUpdate(data), Base64.DEFAULT);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
	}
	
	/**
	 * Uses the same 128-byte buffer as encryptFinalB64 and encodes only outLen bytes.
	 */
	public String decryptFinalB64() {
		if(defaultCrypter == null) {
			manager.setError("\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\u89e3\u5bc6");
			return "";
		}

		try {
			byte[] data = new byte[0];
			byte[] out = new byte[128];
			int outLen = defaultCrypter.symCryptFinal(data, 0, data.length, out, 0);
			return Base64.encodeToString(out, 0, outLen, Base64.DEFAULT);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
	}

	/**
	 * Forwards soPin and the new label to the device; a failure is recorded rather than thrown.
	 */
	public void format(String soPin, String label) {
		try {
			device.format(soPin, label);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}

	public void initPassword(String soPin, String initUserPass) {
		try {
			device.initPassword(soPin, initUserPass);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}

	/**
	 * A failure to open is recorded on the manager, so call hasError afterwards to learn whether
	 * the device opened.
	 */
	public void connectDevice() {
		try {
			device.open();
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}

	public void disconnectDevice() {
		try {
			device.close();
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}
}
