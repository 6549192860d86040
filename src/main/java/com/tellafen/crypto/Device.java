/*
 * Declares what a certificate device offers: opening and closing it, logging in, changing
 * passwords and formatting, plus managing containers, named data items and named symmetric keys.
 * It also covers building symmetric ciphers and listing or selecting certificates. Login can go
 * through a Login dialog, which receives this device back in its login call. Certificate choice
 * can go through a CertSelect dialog, which returns an index into the list it is given. Failures
 * surface as the library's own exception types, and several methods also declare
 * ConnectionException. DeviceInfo carries the descriptive values that getDeviceInfo reports.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;

import java.util.List;

/**
 * 数字证书设备：一个密钥库文件、一个PKCS#11槽或一个蓝牙/OTG Key
 */
public interface Device {

	Provider getProvider();

	void reset();

	String getName();

	/**
	 * Supplies a Login dialog that can be handed to login(Login).
	 */
	Login getDefaultLogin();

	// 设备访问
	void open() throws DeviceOpenException, ConnectionException;

	void close();

	boolean isOpened();

	/**
	 * There are three ways to log in: with an explicit password, through a Login that obtains it,
	 * or with no argument; all three report failure as LoginException.
	 */
	void login(String password) throws LoginException, ConnectionException;

	void login(Login login) throws LoginException, ConnectionException;

	void login() throws LoginException, ConnectionException;

	void logout();

	boolean isLogined();

	/**
	 * The old password is required here, while initPassword sets the user password by giving the
	 * admin password instead.
	 */
	void setPassword(String oldPassword, String newPassword) throws SetPasswordException, DeviceException, ConnectionException;

	void initPassword(String adminPassword, String userPassword) throws SetPasswordException, DeviceException;

	/**
	 * FormatDeviceException extends CryptoException, not DeviceException, so a caller must catch
	 * the two types separately.
	 */
	void format(String soPassword, String label) throws FormatDeviceException, DeviceException;

	DeviceInfo getDeviceInfo() throws DeviceException;

	/**
	 * len is the number of random bytes requested.
	 */
	byte[] getRandom(int len) throws DeviceException;

	int getKeystoreVersion();

	// 容器
	List<? extends Container> listContainer() throws DeviceException, ConnectionException;

	/**
	 * Create and delete can raise LoginException as well as ContainerException, so callers must
	 * handle both.
	 */
	Container createContainer(String name) throws ContainerException, DeviceException, LoginException;

	void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException;

	// 数据
	String[] enumData() throws DataException, DeviceException;

	byte[] readData(String name) throws DataException, DeviceException, LoginException;

	/**
	 * The encipher flag is passed through with the item; readData takes the same name to fetch it
	 * back.
	 */
	void writeData(String name, byte[] data, boolean encipher) throws DataException, DeviceException, LoginException, ConnectionException;

	void deleteData(String name) throws DataException, DeviceException, LoginException, ConnectionException;

	// 对称密钥
	SKey importKey(String name, String alg, byte[] keyData) throws KeyException, DeviceException;

	SKey generateKey(String name, String alg) throws KeyException, DeviceException;

	SKey getKey(String name) throws KeyException, DeviceException;

	void deleteKey(SKey key) throws KeyException, DeviceException;

	/**
	 * The overload without iv serves callers that have no initialisation vector;
	 * supportSymCryptAlgs and isSupportSymCryptAlg report which alg names the device accepts.
	 */
	SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv) throws SymCryptException, DeviceException;

	SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key) throws SymCryptException, DeviceException;

	String[] supportSymCryptAlgs();

	boolean isSupportSymCryptAlg(String alg);

	// 证书
	List<Cert> listCert() throws DeviceException, ConnectionException;

	/**
	 * Unlike listCert, this declares no checked exception.
	 */
	List<Cert> getCerts();

	int getCertCount() throws DeviceException, ConnectionException;

	/**
	 * index runs over the full list counted by getCertCount; NoCertExistException reports an index
	 * with no certificate behind it.
	 */
	Cert getCert(int index) throws DeviceException, NoCertExistException, ConnectionException;

	/**
	 * Sign and encryption certificates each have their own count and index range, separate from
	 * the full list.
	 */
	int getSignCertCount() throws DeviceException, ConnectionException;

	Cert getSignCert(int index) throws DeviceException, NoCertExistException, ConnectionException;

	int getEncryptCertCount() throws DeviceException, ConnectionException;

	Cert getEncryptCert(int index) throws DeviceException, NoCertExistException, ConnectionException;

	Cert getSelectCert();

	/**
	 * CancelException comes from a CertSelect dialog when the user backs out; force is passed
	 * through to the selection.
	 */
	Cert selectCert(boolean force) throws NoCertExistException, DeviceException, CancelException, ConnectionException;

	Cert selectCert(boolean force, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;

	Cert selectSignCert(boolean force) throws NoCertExistException, DeviceException, CancelException, ConnectionException;

	Cert selectSignCert(boolean force, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;

	Cert selectEncryptCert(boolean force) throws NoCertExistException, DeviceException, CancelException, ConnectionException;

	Cert selectEncryptCert(boolean force, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;

	// 事务通知
	void beginTrans(String name);

	/**
	 * Pairs with the beginTrans call of the same name; success carries the outcome.
	 */
	void endTrans(String name, boolean success);

	/**
	 * 设备信息
	 */
	public static class DeviceInfo {
		/**
		 * Plain holder filled through setters: strings stay null and numbers stay 0 for any value
		 * a device does not report.
		 */
		private String label;
		private String manufacturerID;
		private String deviceName;
		private String type;
		private String subType;
		private String serialNumber;
		private String hardwareVersion;
		private String firmwareVersion;
		/**
		 * PIN length range as reported by the device; the setters accept any value.
		 */
		private long minPinLen;
		private long maxPinLen;
		/**
		 * Free and total memory, each split into private and public, as the device gives them.
		 */
		private long freePrivateMemory;
		private long freePublicMemory;
		private long totalPrivateMemory;
		private long totalPublicMemory;

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getManufacturerID() {
			return manufacturerID;
		}

		public void setManufacturerID(String manufacturerID) {
			this.manufacturerID = manufacturerID;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getSubType() {
			return subType;
		}

		public void setSubType(String subType) {
			this.subType = subType;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public void setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
		}

		public String getHardwareVersion() {
			return hardwareVersion;
		}

		public void setHardwareVersion(String hardwareVersion) {
			this.hardwareVersion = hardwareVersion;
		}

		public String getFirmwareVersion() {
			return firmwareVersion;
		}

		public void setFirmwareVersion(String firmwareVersion) {
			this.firmwareVersion = firmwareVersion;
		}

		public long getMinPinLen() {
			return minPinLen;
		}

		public void setMinPinLen(long minPinLen) {
			this.minPinLen = minPinLen;
		}

		public long getMaxPinLen() {
			return maxPinLen;
		}

		public void setMaxPinLen(long maxPinLen) {
			this.maxPinLen = maxPinLen;
		}

		public long getFreePrivateMemory() {
			return freePrivateMemory;
		}

		public void setFreePrivateMemory(long freePrivateMemory) {
			this.freePrivateMemory = freePrivateMemory;
		}

		public long getFreePublicMemory() {
			return freePublicMemory;
		}

		public void setFreePublicMemory(long freePublicMemory) {
			this.freePublicMemory = freePublicMemory;
		}

		public long getTotalPrivateMemory() {
			return totalPrivateMemory;
		}

		public void setTotalPrivateMemory(long totalPrivateMemory) {
			this.totalPrivateMemory = totalPrivateMemory;
		}

		public long getTotalPublicMemory() {
			return totalPublicMemory;
		}

		public void setTotalPublicMemory(long totalPublicMemory) {
			this.totalPublicMemory = totalPublicMemory;
		}
	}
}
