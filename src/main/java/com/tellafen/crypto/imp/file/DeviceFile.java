/*
 * Turns a key store file into a cryptographic device. A Bouncy Castle KeyStore of type BKS or
 * PKCS12 holds the certificate and private-key entries. A companion KeyStoreEx holds named data
 * blobs, and for PKCS12 it also holds secret keys. State is shared through keyStore (non-null
 * means opened), password and isLogined (set by login, cleared by logout), and a DES-encrypted
 * JSON "soConfig" record holding the admin password, the user PIN, a formatted flag and the
 * remaining login retries. Callers construct the device (which may seed soConfig), open it and log
 * in before key, data and container operations; setPassword, initPassword and format rewrite the
 * files and end logged out.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.DES;
import com.tellafen.crypto.util.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class DeviceFile extends DeviceBase {

	/**
	 * The static block registers the provider, so the KeyStore.getInstance calls that pass this
	 * name can find it.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Chooses between the BKS and PKCS12 branches in nearly every method below.
	 */
	private FileTypeConfig fileType;
	private String path;
	/**
	 * File name without directory or suffix; it is used as the device label, the log tag and the
	 * KeyStoreEx base name.
	 */
	private String label;
	/**
	 * Holds the PIN accepted by the last successful login; it is null again after logout.
	 */
	private String password;
	private KeyStore keyStore;
	private KeyStoreEx keyStoreEx;
	/**
	 * Only the BKS branch of open assigns this, from the first four bytes of the file.
	 */
	private int version;
	private boolean isLogined = false;

	private SecureRandom random = new SecureRandom();

	public DeviceFile(Provider provider, String path, FileTypeConfig fileType,boolean is_new) {
		super(provider);
		this.path = path;
		this.fileType = fileType;
		// If path holds no separator, lastIndexOf gives -1, so the substring starts at 0 and the
		// whole path is kept.
		this.label = path.substring(path.lastIndexOf(File.separator) + 1);
		// Removes the suffix by length, e.g. "/data/x/mykeys.bks" with suffix ".bks" gives label
		// "mykeys".
		label = label.substring(0, label.length() - fileType.getFileSuffix().length());


		// The extra store sits beside the key store file under the bare label, e.g.
		// "/data/x/mykeys" for the example above.
		this.keyStoreEx = new KeyStoreEx(path.
				 substring(0,path.lastIndexOf(File.separator) + 1)
				 +label);

		// When the device is not formatted, a default soConfig is written with "123456" as both
		// the admin and user PIN and 6 retries. is_new decides only the isFormated flag (false for
		// new, true otherwise). A soConfig that exists with isFormated false is therefore
		// overwritten on every construction.
		try {
			if(is_new){
				if(!checkDeviceFormat()){
					writeSoConfig("123456","123456",false,6);
				}
			}else{
				if(!checkDeviceFormat())
					writeSoConfig("123456","123456",true,6);
			}
		} catch (JSONException e) {
			// Every failure is printed and swallowed, so construction never fails because of
			// soConfig.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole record, so callers read soConfig first and pass back every field they
	 * want to keep. A null PIN is left out of the JSON, and the record is stored under "soConfig"
	 * with the check flag false.
	 */
	public void writeSoConfig(String soPassword, String userpin, boolean isFormated, int retryTimes) throws IOException, Exception{
		JSONObject data = new JSONObject();
		if(soPassword != null)
			data.put("soPassword", soPassword);
		if(userpin != null)
			data.put("userpin", userpin);
		data.put("isFormated", isFormated);
		data.put("retryTimes", retryTimes);
		keyStoreEx.writeData("soConfig", false, DES.encrypt(data.toString()).getBytes());
	}

	/**
	 * Throws when the record is absent, cannot be decrypted or is not valid JSON. Callers treat
	 * that either as a failure or as the default state.
	 */
	public JSONObject readSoConfig() throws JSONException, Exception{
		char[] cbuf = new String(keyStoreEx.readData("soConfig", true)).toCharArray();
		JSONObject data = new JSONObject(DES.decrypt(new String(cbuf)));
		return data;
	}

	/*
	 * 判读是否已经被格式化
	 */
	public boolean checkDeviceFormat(){
		String[] data;
		boolean isFormated = false;
		try {
			// Lists entries with the check flag false and looks for the stored name
			// "soConfig.0.dat" rather than the bare label written by writeSoConfig.
			data = keyStoreEx.enumData(false);
			if(data.length == 0){
				return isFormated;
			}
			for(int i=0; i<data.length;i++){
				if(data[i].equals("soConfig.0.dat"))
				{
					JSONObject object = readSoConfig();
					if(object.has("isFormated")&&object.getBoolean("isFormated"))
						return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, or a record without a true isFormated, leaves the result false, so an
		// unreadable config counts as unformatted.
		return isFormated;
	}

	KeyStore getKeyStore() {
		return keyStore;
	}

	String getPath() {
		return path;
	}

	public KeyStoreEx getKeyStoreEx(){
		return keyStoreEx;
	}

	@Override
	public Device.DeviceInfo getDeviceInfo() {
		Device.DeviceInfo info = new Device.DeviceInfo();
		info.setLabel(label);
		info.setManufacturerID("tellafen");

		info.setMinPinLen(4L);
		info.setMaxPinLen(32L);
		info.setDeviceName(getProvider().getConfig().getDeviceName());
		info.setType("file");
		if (fileType.getType() == FileType.BKS) {
			info.setSubType("BKS");
		} else if (fileType.getType() == FileType.PKCS12) {
			info.setSubType("PKCS12");
		}
		return info;
	}

	@Override
	public boolean isOpened() {
		// A failed open and close both null keyStore, so this is the test used for "opened".
		return keyStore != null;
	}

	private String getKeyStoreTypeName() {
		// Gives the JCA type names; any other FileType yields "", which KeyStore.getInstance
		// rejects.
		return fileType.getType() == FileType.BKS ? "bks"
				: fileType.getType() == FileType.PKCS12 ? "PKCS12"
						: "";
	}

	private String getKeyStoreTag() {
		return this.getName() + ":" +  label;
	}

	@Override
	public int getKeystoreVersion() {
		return version;
	}

	/**
	 * Counts a failed login in the soConfig and returns the retries left; 6 when the soConfig
	 * can't be read.
	 */
	private int countFailedLogin() {
		// If soConfig cannot be read or rewritten, nothing is counted and 6 is returned.
		int retryTimes = 6;
		try {
			JSONObject data = readSoConfig();
			// For example, a stored count of 3 writes 2 back and returns 2; login refuses a count
			// of 0 before it gets here.
			retryTimes = data.getInt("retryTimes")-1;
			// The userpin is carried over when present; when it is missing, null drops it from the
			// rewritten record.
			writeSoConfig(data.getString("soPassword"), data.has("userpin")?data.getString("userpin"):null, data.getBoolean("isFormated"), retryTimes);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return retryTimes;
	}

	/**
	 * Overwrites the whole file at path with the in-memory store protected by pwd; the stream is
	 * closed even if store throws.
	 */
	void storeKeyStore(char[] pwd) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(path));
		try {
			keyStore.store(out, pwd);
		} finally {
			out.close();
		}
	}

	@Override
	public void open() throws DeviceOpenException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(path));
			// A PKCS12 store is encrypted with the user PIN, so opening is handed to the base
			// class's no-argument login.
			if(fileType.getType() == FileType.PKCS12){
				this.login();
			}else{
				// BKS stores are always loaded and saved with this fixed store password; the user
				// PIN protects only the key entries.
				String pwd = "123456";
				keyStore = KeyStore.getInstance(this.getKeyStoreTypeName(), BC);
				DataInputStream dIn = new DataInputStream(in);

				// Reads a big-endian int from the start of the file. The stream is then reopened
				// because that read consumed bytes that keyStore.load needs.
				this.version = dIn.readInt();
				in.close();
				dIn.close();
				in = new FileInputStream(new File(path));
				keyStore.load(in,
						pwd.toCharArray());
				LogUtil.debug(this.getKeyStoreTag(), "open keystore success: "
						+ path);
			}
		} catch (Exception e) {
			// Any failure leaves the device closed (keyStore null) and reaches the caller only as
			// DeviceOpenException.
			LogUtil.error(this.getKeyStoreTag(), "open keystore failed: " + path, e);
			keyStore = null;
			throw new DeviceOpenException();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.error(this.getKeyStoreTag(),
							"close keystore stream failed： " + path, e);
				}
			}
		}
	}

	@Override
	public void close() {
		// Logging out first also clears the cached PIN before the store is dropped.
		if (this.isLogined()) {
			this.logout();
		}
		this.keyStore = null;
		LogUtil.debug(this.getKeyStoreTag(), "close keystore success");
	}

	/**
	 * Linear search comparing subject DN strings exactly; returns null when no container matches.
	 */
	private ContainerFile getContainer(List<ContainerFile> containers,
			String subjectName) {
		for (ContainerFile cf : containers) {
			if (cf.getContainerSubjectName().equals(subjectName)) {
				return cf;
			}
		}
		return null;
	}

	/**
	 * Groups certificates by subject DN into containers. X.509 key-usage bit 0 (digitalSignature)
	 * fills the sign slot and bit 3 (dataEncipherment) fills the crypt slot; a certificate with
	 * both bits fills both slots under one alias.
	 */
	private void putCert(List<ContainerFile> containers, X509Certificate cert,String alias) {
		if (cert == null) {
			return;
		}
		boolean ku[] = cert.getKeyUsage();

		// Certificates without a key-usage extension are ignored, so their aliases never appear in
		// any container.
		if (ku == null ) {
			return;
		}

		ContainerFile cf = getContainer(containers, cert.getSubjectDN()
				.toString());

		// A new container is added to the list only if at least one of the two bits is set.
		if (cf == null) {
			cf = new ContainerFile(this);
			LogUtil.debug(this.getKeyStoreTag(), "build a container");
			if (ku[0] && ku[3]) {
				cf.setSignAlias(alias);
				cf.setCryptAlias(alias);
				cf.setSignCert(cert);
				cf.setCryptCert(cert);
				containers.add(cf);
			} else if (ku[0]) {
				cf.setSignAlias(alias);
				cf.setSignCert(cert);
				containers.add(cf);
				LogUtil.debug(this.getKeyStoreTag(), "add a sign cert to container "
						+ cert.getSubjectDN().toString());
			} else if (ku[3]) {
				cf.setCryptAlias(alias);
				cf.setCryptCert(cert);
				containers.add(cf);
				LogUtil.debug(this.getKeyStoreTag(), "add a crypt cert to container "
						+ cert.getSubjectDN().toString());
			}
		} else {
			if (ku[0] && ku[3]) {
				cf.setSignAlias(alias);
				cf.setCryptAlias(alias);
				cf.setSignCert(cert);
				cf.setCryptCert(cert);
			} else if (ku[0]) {
				cf.setSignAlias(alias);
				cf.setSignCert(cert);
				LogUtil.debug(this.getKeyStoreTag(), "add a sign cert to container "
						+ cert.getSubjectDN().toString());
			} else if (ku[3]) {
				cf.setCryptAlias(alias);
				cf.setCryptCert(cert);
				LogUtil.debug(this.getKeyStoreTag(), "add a crypt cert to container "
						+ cert.getSubjectDN().toString());
			}
		}

	}

	@Override
	public void login(String password) throws LoginException {
		// An already logged-in device returns without checking this password.
		if(this.isLogined()){
			return;
		}
		JSONObject object = new JSONObject();
		// Defaults to 6 when soConfig cannot be read, so a missing record never locks the device.
		int retryTimes = 6;
		try {

			object = readSoConfig();
			retryTimes = object.getInt("retryTimes");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A count of 0 locks the device before any password is tried.
		if(retryTimes == 0){
			LoginException ex = new LoginException();
			ex.setDetailMessage("设备已锁定！");
			throw ex;
		}

		// For PKCS12 the PIN is the store password, so a failed load counts as a failed login and
		// throws PasswordException. Any load error counts, including an unreadable file.
		if (fileType.getType() == FileType.PKCS12) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(new File(path));
				keyStore = KeyStore.getInstance(this.getKeyStoreTypeName(), BC);
				keyStore.load(in, password.toCharArray());
				LogUtil.debug(this.getKeyStoreTag(), "open keystore success: "
						+ path);
			} catch (Exception e) {
				LogUtil.error(this.getKeyStoreTag(), "open keystore failed: " + path, e);
				keyStore = null;
				countFailedLogin();
				throw new PasswordException();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LogUtil.error(this.getKeyStoreTag(),
								"close keystore stream failed： " + path, e);
					}
				}
			}
		} else {
			// An open failure here is wrapped in LoginException and does not use up a retry.
			if(!this.isOpened())
				try {
					this.open();
				} catch (Exception e) {
					throw new LoginException(e);
				}
			try {

				// Checks the PIN by recovering every key entry that has a certificate; a wrong PIN
				// makes getEntry throw, which falls into the catch below.
				Enumeration<String> enumeration = keyStore.aliases();
				if (enumeration.hasMoreElements()) {
					String alias;
					while (enumeration.hasMoreElements()) {
						alias = enumeration.nextElement();
						if (keyStore.isKeyEntry(alias)) {
							X509Certificate cert = (X509Certificate) keyStore
									.getCertificate(alias);
							if (cert == null) {
								continue;
							}
							keyStore.getEntry(alias, new KeyStore.PasswordProtection(
									password.toCharArray()));
						}
					}
				}else if(!password.equals(object.has("userpin") ? object.getString("userpin") : "123456")){
					LogUtil.error(this.getKeyStoreTag(), "login failed");
					throw new PasswordException();
				}
			} catch (Exception e) {
				LogUtil.error(this.getKeyStoreTag(), "login failed ", e);
				// For example, 3 stored retries leave 2, so PasswordWithRetryTimesException(2) is
				// thrown; the failure that leaves 0 throws the locked LoginException instead.
				retryTimes = countFailedLogin();

				if(retryTimes > 0){
					throw new PasswordWithRetryTimesException(retryTimes);
				}else{
					LoginException ex = new LoginException();
					ex.setDetailMessage("设备已锁定！");
					throw ex;
				}
			}
		}

		// On success the PIN is cached, and soConfig is rewritten with this PIN as userpin and the
		// count reset to 6.
		this.password = password;
		isLogined = true;
		JSONObject data = new JSONObject();
		retryTimes = 6;
		try {
			data = readSoConfig();
			writeSoConfig(data.getString("soPassword"), password, data.getBoolean("isFormated"), retryTimes);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		LogUtil.debug(this.getKeyStoreTag(), "login success");
	}

	@Override
	public void setPassword(String oldPin, String newPin)
			throws SetPasswordException, DeviceException {
		// Logging out forces the login below to verify oldPin, so a wrong old PIN also uses up a
		// retry.
		if (this.isLogined()) {
			this.logout();
		}

		try {
			this.login(oldPin);
		} catch (PasswordWithRetryTimesException e) {
			SetPasswordException ex = new SetPasswordException(e);
			ex.setDetailMessage(e.getMessageAndDetail());
			throw ex;
		} catch (PasswordException e) {
			SetPasswordException e2 = new SetPasswordException(e);
			e2.setDetailMessage("旧密码不正确");
			throw e2;
		} catch (LoginException e) {
			SetPasswordException ex = new SetPasswordException();
			ex.setDetailMessage(e.getDetailMessage());
			throw ex;
		}

		Device.DeviceInfo info = this.getDeviceInfo();

		// Checked after login, so for example "123" (3 characters) is rejected even when the old
		// PIN is correct.
		if (newPin.length() < info.getMinPinLen()
				|| newPin.length() > info.getMaxPinLen()) {
			LogUtil.error(this.getKeyStoreTag(), "set password failed: 密码长度不合法");
			SetPasswordException e = new SetPasswordException();
			e.setDetailMessage("密码长度不合法");
			throw e;
		}

		if(fileType.getType() == FileType.PKCS12){//p12格式的密钥库
			try {
				// Saving under newPin re-encrypts the PKCS12 file, which is enough to change the
				// PIN for that type.
				storeKeyStore(newPin.toCharArray());
				this.password = newPin;
				LogUtil.debug(this.getKeyStoreTag(), "set password success");
				this.logout();
			} catch (Exception e) {
				LogUtil.error(this.getKeyStoreTag(), "set password failed", e);
				this.logout();
				throw new SetPasswordException(e);
			}
		}else{//BKS密钥库,所有的签名证书和加密证书都保存在一个密钥库文件里面
			try {

				// Each key entry is read with the old PIN and written back protected by newPin;
				// only the entries change, and the store itself is saved under the fixed password.
				Enumeration<String> enumeration = keyStore.aliases();
				String alias;
				while (enumeration.hasMoreElements()) {
					alias = enumeration.nextElement();
					if (keyStore.isKeyEntry(alias)) {
						X509Certificate cert = (X509Certificate) keyStore
								.getCertificate(alias);
						if (cert == null) {
							continue;
						}
						KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore
								.getEntry(alias,
										new KeyStore.PasswordProtection(
												password.toCharArray()));
						keyStore.setEntry(alias, entry,
								new KeyStore.PasswordProtection(newPin
										.toCharArray()));
					}
				}
				storeKeyStore("123456".toCharArray());
				this.password = newPin;
				JSONObject data = new JSONObject();
				int retryTimes = 6;
				try {
					data = readSoConfig();
					// password now holds newPin, so soConfig records the new userpin with 6
					// retries.
					writeSoConfig(data.getString("soPassword"), password, data.getBoolean("isFormated"), retryTimes);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				LogUtil.debug(this.getKeyStoreTag(), "set password success");
				this.logout();// 修改密码后自动注销设备
			} catch (Exception e) {
				LogUtil.error(this.getKeyStoreTag(), "set password failed", e);
				this.logout();
				SetPasswordException e2 = new SetPasswordException(e);
				// Any failure in the BKS branch is reported as a wrong old password, whatever its
				// cause.
				e2.setDetailMessage("旧密码不正确");
				throw e2;
			}
		}

	}

	@Override
	public void initPassword(String soPin, String userPin)
			throws SetPasswordException, DeviceException {
		try {
			// Lets the admin PIN reset the user PIN without the old one; the stored soPassword
			// must match soPin exactly.
			JSONObject data = readSoConfig();
			String sopass = data.getString("soPassword");
			if(!soPin.equals(sopass)){
				SetPasswordException ex = new SetPasswordException();
				ex.setDetailMessage("管理员密码不正确");
				throw ex;
			}
			//判断userPin原密码是否存在
			if(!data.has("userpin")){
				SetPasswordException ex = new SetPasswordException();
				ex.setDetailMessage("格式化异常，密码验证异常");
				throw ex;
			}

			if(fileType.getType() == FileType.PKCS12){//p12格式的密钥库
				try {
					// Saves the currently loaded keyStore under userPin, so the PKCS12 store must
					// already be loaded in memory.
					storeKeyStore(userPin.toCharArray());
					this.password = userPin;
					LogUtil.debug(this.getKeyStoreTag(), "set password success");
					this.logout();
				} catch (Exception e) {
					LogUtil.error(this.getKeyStoreTag(), "set password failed", e);
					this.logout();
					throw new SetPasswordException(e);
				}
			}else{//BKS密钥库,所有的签名证书和加密证书都保存在一个密钥库文件里面
				try {

					Enumeration<String> enumeration = keyStore.aliases();
					String alias;
					while (enumeration.hasMoreElements()) {
						alias = enumeration.nextElement();
						if (keyStore.isKeyEntry(alias)) {
							X509Certificate cert = (X509Certificate) keyStore
									.getCertificate(alias);
							if (cert == null) {
								continue;
							}
							// Entries are recovered with the stored userpin instead of a PIN typed
							// by the user, then re-protected with userPin.
							KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore
									.getEntry(alias,
											new KeyStore.PasswordProtection(
													data.getString("userpin").toCharArray()));
							keyStore.setEntry(alias, entry,
									new KeyStore.PasswordProtection(userPin
											.toCharArray()));
						}
					}
					storeKeyStore("123456".toCharArray());
					this.password = userPin;
					data = new JSONObject();

					int retryTimes = 6;
					try {
						data = readSoConfig();
						writeSoConfig(data.getString("soPassword"), password, data.getBoolean("isFormated"), retryTimes);
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					LogUtil.debug(this.getKeyStoreTag(), "set password success");
					this.logout();// 修改密码后自动注销设备
				} catch (Exception e) {
					LogUtil.error(this.getKeyStoreTag(), "set password failed", e);
					this.logout();
					SetPasswordException e2 = new SetPasswordException(e);
					e2.setDetailMessage("旧密码不正确");
					throw e2;
				}
			}

		} catch (SetPasswordException e) {
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SetPasswordException(e);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new SetPasswordException(e1);
		}




	}

	@Override
	public boolean isLogined() {
		return isLogined;
	}

	@Override
	public void logout() {
		// Only the login state is cleared; the store stays loaded and isOpened remains true.
		isLogined = false;
		password = null;
		LogUtil.debug(this.getKeyStoreTag(), "logout device");
	}

	String getPassword() {
		return password;
	}

	@Override
	public List<? extends Container> listContainer() throws DeviceException {
		checkDeviceOpened();
		List<ContainerFile> containers = new ArrayList<ContainerFile>();
		try {


			Enumeration<String> enumeration = keyStore.aliases();
			String alias;
			while (enumeration.hasMoreElements()) {
				alias = enumeration.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					X509Certificate cert = (X509Certificate) keyStore
							.getCertificate(alias);
					if (cert == null) {
						continue;
					}
					putCert(containers,cert,alias);
				}
			}

		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "list container error", e);
		}
		LogUtil.debug(this.getKeyStoreTag(),
				"list container count: " + containers.size());
		return containers;
	}

	@Override
	public String[] supportSymCryptAlgs() {
		// The fixed set of transformations offered to callers; getKeyLength only covers the DES,
		// DESede and AES prefixes they use.
		String algs[] = {"DES/ECB/NoPadding",
				"DES/CBC/NoPadding",// 无填充
				"DES/CBC/PKCS5Padding",// CBC模式
				"DESede/ECB/NoPadding",
				"DESede/CBC/NoPadding",// 无填充
				"DESede/CBC/PKCS5Padding",// PKCS5Padding模式
				"AES/ECB/NoPadding",// ECB模式
				"AES/CBC/NoPadding",// 无填充
				"AES/CBC/PKCS5Padding"// PKCS5Padding模式

		};
		return algs;
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean isEncrypt, SKey key,
			byte[] iv) throws SymCryptException, DeviceException {
		// A license result of 0 blocks creation before any cipher work.
		LICENSE.CheckLicenseResult ret = LICENSE.getInstance().checkLicense();
		if (ret.getResult() == 0) {
			DeviceException de = new DeviceException();
			de.setDetailMessage(ret.getMessage());
			throw de;
		}

		try {
			// The cipher comes from the default providers by transformation name. The key spec is
			// named with the same full transformation string.
			Cipher cipher = Cipher.getInstance(alg);
			IvParameterSpec ivspec = null;
			// The IV is passed only when SymCrypterBase.isNeedIv says the transformation needs
			// one; otherwise a null spec is used.
			if (SymCrypterBase.isNeedIv(alg)) {
				ivspec = new IvParameterSpec(iv);
			}
			if (isEncrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key
						.getKey(), alg), ivspec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(),
						alg), ivspec);
			}
			return new SymCrypterFile(cipher, alg);
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "create symCrypter failed", e);
			// Every failure from lookup or init reaches the caller as SymCryptException.
			throw new SymCryptException(e);
		}
	}

	private int getKeyLength(String alg) throws NoSuchAlgorithmException {
		int keyLength = 8;
		// "DESede" must be tested before "DES" because it also starts with "DES";
		// "DESede/CBC/PKCS5Padding" gives 24 bytes and "AES/ECB/NoPadding" gives 16.
		if (alg.startsWith("DESede")) {
			keyLength = 24;
		} else if (alg.startsWith("DES")) {
			keyLength = 8;
		} else if (alg.startsWith("AES")) {
			keyLength = 16;
		} else {
			throw new NoSuchAlgorithmException("算法" + alg + "不支持");
		}
		return keyLength;
	}

	@Override
	public SKey generateKey(String label, String alg) throws DeviceException,
			KeyException {
		this.checkDeviceOpened();
		try {
			// Key size comes from the algorithm prefix, so an unsupported algorithm fails here
			// before any key is stored.
			byte key[] = new byte[getKeyLength(alg)];
			random.nextBytes(key);
			// PKCS12 keys go to KeyStoreEx as raw bytes. BKS keys become SecretKeyEntry objects
			// protected by the fixed password and are saved to the file at once; an existing alias
			// with the same label is replaced.
			if(fileType.getType() == FileType.PKCS12){
				keyStoreEx.writeKey(label, key);
			}else{
				SecretKey skey = new SecretKeySpec(key, alg);
				KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(skey);
				keyStore.setEntry(label, skEntry, new KeyStore.PasswordProtection(
						"123456".toCharArray()));
				storeKeyStore("123456".toCharArray());
			}
			LogUtil.debug(this.getKeyStoreTag(), "skey create success(" + label + ")");
			return new SKey(label, key);
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "skey create failed:" + label, e);
			throw new KeyException(e);
		}
	}
	/**
	 * 导入对称密钥
	 * @param label 密钥标识
	 * @param alg 密钥算法
	 * @param the_key 密钥
	 * @throws DeviceException
	 * @throws KeyException
	 */
	@Override
	public SKey importKey(String label, String alg,byte[] the_key) throws DeviceException,
			KeyException {
		this.checkDeviceOpened();
		try {
			// The given bytes are stored as they are, with no length check against alg.
			byte key[] = the_key;

			if(fileType.getType() == FileType.PKCS12){
				keyStoreEx.writeKey(label, key);
			}else{
				SecretKey skey = new SecretKeySpec(key, alg);
				KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(skey);
				keyStore.setEntry(label, skEntry, new KeyStore.PasswordProtection(
						"123456".toCharArray()));
				storeKeyStore("123456".toCharArray());
			}
			LogUtil.debug(this.getKeyStoreTag(), "skey create success(" + label + ")");
			return new SKey(label, key);
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "skey create failed:" + label, e);
			throw new KeyException(e);
		}
	}

	@Override
	public SKey getKey(String label) throws DeviceException, KeyException {
		checkDeviceOpened();
		try {
			SKey key = null;
			// Keys are read from the same place generateKey and importKey put them for each file
			// type.
			if(fileType.getType() == FileType.PKCS12){
				key = new SKey(label, keyStoreEx.readKey(label));
			}else{
				KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore
						.getEntry(label, new KeyStore.PasswordProtection("123456".toCharArray()));
				// getEntry returns null for an unknown alias. The KeyException built here is
				// wrapped again by the catch below, as is the cast failure when the alias names a
				// private key.
				if (entry == null) {
					KeyException e = new KeyException();
					e.setDetailMessage("密钥不存在");
					throw e;
				}
				key = new SKey(label, entry.getSecretKey().getEncoded());
			}
			return key;
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "get skey failed", e);
			throw new KeyException(e);
		}
	}

	@Override
	public void deleteKey(SKey key) throws DeviceException, KeyException {
		checkDeviceOpened();
		try {
			// The BKS branch must save the file, or the deletion would be lost when the store is
			// reloaded.
			if(fileType.getType() == FileType.PKCS12){
				keyStoreEx.deleteKey(key.getName());
			}else{
				keyStore.deleteEntry(key.getName());
				storeKeyStore("123456".toCharArray());
			}
			LogUtil.debug(this.getKeyStoreTag(), "delete skey success:" + key.getName());
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "delete skey failed:" + key.getName(), e);
			throw new KeyException(e);
		}
	}

	@Override
	public byte[] getRandom(int byteLen) throws DeviceException {
		checkDeviceOpened();
		// A negative byteLen throws NegativeArraySizeException unwrapped, since it sits outside
		// any try.
		byte[] ret = new byte[byteLen];
		random.nextBytes(ret);
		LogUtil.debug(this.getKeyStoreTag(), "generate random success,length:" + byteLen);
		return ret;
	}
	@Override
	public byte[] readData(String label) throws DataException,
			DeviceException, LoginException {
		checkDeviceOpened();
		try {
			// The current login state is passed so KeyStoreEx can decide which entries are
			// readable.
			byte d[] = keyStoreEx.readData(label,this.isLogined());
			LogUtil.debug(this.getKeyStoreTag(), "read data " + label);
			return d;
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "read data failed " + label);
			throw new DataException(e);
		}
	}

	@Override
	public void writeData(String label, byte[] data,boolean is_check)
			throws DataException, DeviceException, LoginException {
		checkDeviceOpened();
		// Writing uses the base class's no-argument login first; is_check is passed through
		// unchanged.
		this.login();
		try {
			keyStoreEx.writeData(label,is_check, data);
			LogUtil.debug(this.getKeyStoreTag(), "write data " + label);
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "write data failed " + label);
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String label) throws DataException,
			DeviceException, LoginException {
		checkDeviceOpened();
		// Like writeData, this logs in through the base class before removing the entry.
		this.login();
		try {
			keyStoreEx.deleteData(label);
			LogUtil.debug(this.getKeyStoreTag(), "delete data " + label);
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "delete data failed " + label);
			throw new DataException(e);
		}
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		checkDeviceOpened();
		try {
			String[] d = keyStoreEx.enumData(this.isLogined());
			// The joined list, which ends with a trailing comma, is built only when the log level
			// check passes.
			if (LogUtil.checkLevel(1)) {
				String str = "";
				for (String s : d) {
					str = str + s + ",";
				}
				LogUtil.debug(this.getKeyStoreTag(), "enum data: " + str);
			}
			return d;
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "enum data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void format(String soPin, String label)
			throws FormatDeviceException, DeviceException {
		try {
			// The admin PIN is checked only when the device is already formatted, so an
			// unformatted device can be formatted with any soPin.
			if(!checkDeviceFormat()){
				ProviderFile f=(ProviderFile)this.getProvider();
				String deviceSubType=this.getDeviceInfo().getSubType();
				File file = new File(this.path);
				// Removes the key store file and the KeyStoreEx storage. The provider then creates
				// a new device of the same subtype, in memory when the path contains the app
				// package name and on the SD card otherwise. The new device gets soPin, no
				// userpin, isFormated true and 6 retries.
				file.delete();
				keyStoreEx.deleteKeyStoreEx();

				f.createFileDevice(label,deviceSubType.equals("PKCS12")?FileType.PKCS12:FileType.BKS,(path.
						contains(f.getContext().getPackageName())?ProviderManager.FileDevicePosition.Memory:
						ProviderManager.FileDevicePosition.SDCard)).writeSoConfig(soPin,null,true,6);
			}else{
				// The two branches differ only in this soPassword comparison. This instance's
				// keyStore field is not reset by either of them.
				String sopass = readSoConfig().getString("soPassword");
				if(!soPin.equals(sopass)){
					FormatDeviceException ex = new FormatDeviceException();
					ex.setDetailMessage("管理员密码错误");
					throw ex;
				}
				ProviderFile f=(ProviderFile)this.getProvider();
				String deviceSubType=this.getDeviceInfo().getSubType();
				File file = new File(this.path);
				file.delete();
				keyStoreEx.deleteKeyStoreEx();

				f.createFileDevice(label,deviceSubType.equals("PKCS12")?FileType.PKCS12:FileType.BKS,(path.
						contains(f.getContext().getPackageName())?ProviderManager.FileDevicePosition.Memory:
						ProviderManager.FileDevicePosition.SDCard)).writeSoConfig(soPin,null,true,6);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new FormatDeviceException(e);
		}
	}

	@Override
	public Container createContainer(String containerLabel)
			throws ContainerException, DeviceException, LoginException {
		// Both an opened device and a login are needed; no entry is written until the container
		// itself stores something.
		checkDeviceOpened();
		this.login();
		return new ContainerFile(this, containerLabel);
	}

	@Override
	public void deleteContainer(Container container)
			throws ContainerException, DeviceException, LoginException {
		// The cast means only containers of this implementation can be deleted.
		ContainerFile c=(ContainerFile)container;
		checkDeviceOpened();
		this.login();
		try {
			if(c.getSignAlias()!=null)
				keyStore.deleteEntry(c.getSignAlias());
			if(c.getCryptAlias()!=null)
				keyStore.deleteEntry(c.getCryptAlias());
			// The file is saved with the password its type uses: the login PIN for PKCS12, or the
			// fixed password for BKS.
			storeKeyStore((fileType.getType() == FileType.PKCS12 ? password : "123456").toCharArray());
		} catch (Exception e) {
			LogUtil.error(this.getKeyStoreTag(), "delete container failed");
			throw new ContainerException(e);
		}
	}

}
