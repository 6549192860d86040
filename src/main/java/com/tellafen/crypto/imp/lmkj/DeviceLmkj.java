/*
 * Adapts a hardware key reached through the SOF device and app libraries to the DeviceBase
 * contract. open() connects with the device name and auth code, fills the label, serial and
 * version buffers, then fetches the app handle; a non-null handle is what counts as opened, and
 * most operations go through it. Each non-zero library result is handled the same way: the last
 * error code is fetched and passed to ErrorMessage.checkMessage, which throws and may also reset
 * this object's connection state. Data files, containers and certificates are read from the
 * device, while symmetric keys live only in an in-memory map whose key bytes come from the
 * device's random generator. Formatting, container creation and deletion, and initPassword are
 * refused outright.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceLmkj extends DeviceBase {
    private String devName;
    private String authCode;
    /**
     * Filled by SOF_GetDeviceInfo in open(); getDeviceInfo turns the whole 128-byte buffer into
     * the serial string.
     */
    private byte[] label = new byte[128];
    private byte[] serialNumber = new byte[128];
    /**
     * One-element out-parameter for the device version, which getDeviceInfo reports as both the
     * hardware and the firmware version.
     */
    private int[] version = new int[1];
    private String appName;
    /**
     * Password of the last successful login, reused by login() with no argument; setPassword
     * replaces it, logout clears it and disconnect leaves it as it is.
     */
    private String pin;
    /**
     * Handle for the named application on the device; isOpened() is simply a test of this field
     * for null.
     */
    private SOF_AppLib app = null;
    private boolean isLogined = false;
    /**
     * Symmetric keys by name, held only in this object; generateKey and importKey replace any
     * entry with the same name.
     */
    private Map<String, SKey> keys = new HashMap<String, SKey>();

    static final int MaxObjectCount = 128;

    public DeviceLmkj(Provider provider, String name, String authCode, String appName) {
        super(provider);
        this.devName = name;
        this.authCode = authCode;
        this.appName = appName;
    }

    /**
     * Tag used on every log line; it is the device name held by the base class.
     */
    private String getKeyTag() {
        return getName();
    }

    /**
     * open() returns without throwing when no application handle can be obtained, so this null
     * check is what turns that case into a DeviceException.
     */
    public SOF_AppLib GetApp() throws DeviceException {
        open();
        if (app == null)
            throw new DeviceException("设备未连接", null);

        return app;
    }

    @Override
    public Device.DeviceInfo getDeviceInfo() throws DeviceException {
        try {
            checkDeviceOpened();
            Device.DeviceInfo info = new Device.DeviceInfo();

            info.setDeviceName(getProvider().getConfig().getDeviceName());
            // "lmblue" for a bluetooth key, "lmkj" for OTG: the names the mail screens show
            info.setType(((ProviderConfigLmkj) getProvider().getConfig()).getCommunicateType().equals("bluetooth") ? "lmblue" : "lmkj");
            info.setSubType(getProvider().getConfig().getName());
            info.setLabel(info.getDeviceName());
            info.setManufacturerID("tellafen");
            // These bounds drive the length check in setPassword: a new password must be 4 to 32
            // characters long.
            info.setMinPinLen(4L);
            info.setMaxPinLen(32L);
            info.setSerialNumber(new String(serialNumber));
            info.setHardwareVersion(Integer.toString(version[0]));
            info.setFirmwareVersion(Integer.toString(version[0]));

            info.setManufacturerID("LMKJ");
            return info;
        } catch (Exception e) {
            LogUtil.error("获取设备信息失败", e.getMessage());
            throw new DeviceException(e);
        }
    }

    @Override
    public int getKeystoreVersion() {
        return 0;
    }

    @Override
    public void open() throws DeviceOpenException, ConnectionException {
        // Calling open() again is a no-op once the app handle is set.
        if (isOpened())
            return;

        try {
            // checkMessage throws for every non-zero code, so each later step runs only after the
            // previous library call returned 0.
            int rtn = SOF_DeviceLib.SOF_Connect(this.devName, this.authCode);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(devName, "连接失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
            }

            rtn = SOF_DeviceLib.SOF_GetDeviceInfo(label, serialNumber, version);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(devName, "获取设备信息失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
            }

            // If the named application cannot be found, the connection is dropped and the failure
            // is only logged, which leaves app null so isOpened() stays false.
            app = SOF_DeviceLib.SOF_GetInstance(this.appName);
            if (app == null) {
                SOF_DeviceLib.SOF_Disconnect();
                if (rtn != 0) {
                    int errCode = SOF_DeviceLib.SOF_GetLastError();
                    LogUtil.error(devName, "连接失败，错误码:" + errCode);
                    ErrorMessage.checkMessage(errCode, this);
                }
                LogUtil.error(devName, "连接失败错误码: " + SOF_DeviceLib.SOF_GetLastError());
            }
        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            LogUtil.error(devName, "connect failed");
            throw new DeviceOpenException(e);
        }
    }

    @Override
    public boolean isOpened() {
        return this.app != null;
    }

    /**
     * Resets local state only and makes no library call; ErrorMessage calls it on connection-class
     * error codes, and the cached pin is kept.
     */
    public void disconnect() {
        this.app = null;
        this.isLogined = false;
    }

    @Override
    public void close() {
        // Logout runs first because it needs this.app, which is cleared below.
        logout();
        if (this.app != null) {
            try {
                // A failed disconnect is only logged; app is cleared in either case, so the object
                // reports closed.
                SOF_DeviceLib.SOF_Disconnect();
            } catch (Exception e) {
                LogUtil.error(getKeyTag(), "断开连接失败，错误码");
            }

            this.app = null;
        }
    }

    @Override
    public void login() throws LoginException, ConnectionException {
        // Falls back to the base class's default login when no password has been cached yet.
        if (pin == null)
            login(getDefaultLogin());
        else
            login(pin);
    }

    @Override
    public void login(String password) throws LoginException, ConnectionException {
        try {
            // When a session is already active the call returns at once, so the password passed in
            // is not checked against the device.
            if (!isLogined()) {
                if (!isOpened()) {
                    try {
                        open();
                    } catch (ConnectionException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new DeviceOpenException(e);
                    }
                }

                int[] left = new int[1];
                int rtn = this.app.SOF_Login(password, left);
                if (rtn != 0) {
                    try {
                        int errCode = SOF_DeviceLib.SOF_GetLastError();
                        LogUtil.error(getKeyTag(), "登陆失败，错误码:" + errCode);
                        // checkMessage always throws here; a DeviceException is re-wrapped, and
                        // the outer handler turns it into a LoginException.
                        ErrorMessage.checkMessage(errCode, this);
                    } catch (ConnectionException e) {
                        throw e;
                    } catch (DeviceException de) {
                        throw new DeviceException(de);
                    }
                }

                // The flag and the cached pin are set only after the device accepted the password.
                this.isLogined = true;
                this.pin = password;
            }
        } catch (ConnectionException e) {
            throw e;
        } catch (DeviceException de) {
            throw new LoginException(de);
        }
    }

    @Override
    public void setPassword(String oldPassword, String newPassword)
            throws SetPasswordException, DeviceException, ConnectionException {

        checkDeviceOpened();

        Device.DeviceInfo info = getDeviceInfo();
        // Checked before the device is touched; for example, a new password of "123" has length 3,
        // which is below 4, so an IllegalArgumentException is thrown.
        if (newPassword.length() < info.getMinPinLen() || newPassword.length() > info.getMaxPinLen()) {
            throw new IllegalArgumentException("密码长度不合法");
        }

        try {
            // The old password is presented first; if a session is already open, login() skips
            // this step.
            login(oldPassword);
            int[] retry = new int[1];
            int rtn = this.app.SOF_ChanegPassWd(oldPassword, newPassword, retry);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "登陆失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
            }

            // Caching the new password lets later login() calls and the automatic logins in
            // writeData and deleteData keep working.
            this.pin = newPassword;
        } catch (DeviceException de) {
            throw new SetPasswordException(de);
        } catch (LoginException de) {
            throw new SetPasswordException(de);
        }
    }

    @Override
    public void initPassword(String soPassword, String initUserPassword)
            throws SetPasswordException, DeviceException {
        SetPasswordException ex = new SetPasswordException();
        ex.setDetailMessage("不支持该操作");
        throw ex;
    }

    @Override
    public boolean isLogined() {
        return this.isLogined;
    }

    @Override
    public void logout() {
        // Does nothing without an active session; a failed logout is only logged, and the flag and
        // cached pin are cleared either way.
        if (isLogined()) {
            try {
                int rtn = this.app.SOF_Logout();

                if (rtn != 0) {
                    int errCode = SOF_DeviceLib.SOF_GetLastError();
                    LogUtil.error(getKeyTag(), "登出失败，错误码:" + errCode);
                }

                LogUtil.debug(getKeyTag(), "logout success");
            } catch (Exception e) {
                LogUtil.error(getKeyTag(), "logout session failed");
            }

            this.isLogined = false;
            this.pin = null;
        }
    }

    /**
     * Maps the container type code from SOF_GetContainerInfo: 1 gives "RSA", 2 gives "SM2", and
     * any other value gives an empty string.
     */
    private String getContainerType(int[] type) {
        if (type[0] == 1)
            return "RSA";
        else if (type[0] == 2)
            return "SM2";
        else
            return "";
    }

    /**
     * signFlag selects the certificate: listContainer passes 1 for the signing pair and 0 for the
     * exchange pair; parse errors and device errors both reach the caller as DeviceException.
     */
    private Cert getCert(String containerName, int signFlag) throws DeviceException {
        try {
            checkDeviceOpened();

            // The device writes the certificate into a 4096-byte buffer and reports its real
            // length in certLen.
            byte[] cert = new byte[4096];
            int certLen[] = new int[1];
            int rtn = this.app.SOF_ExportUserCert(containerName, signFlag, cert, certLen);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "获取证书失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
                return null;
            } else {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Only the first certLen bytes are copied, so the parser sees the certificate
                // without the unused tail of the buffer.
                buf.write(cert, 0, certLen[0]);

                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(buf.toByteArray());
                    buf.close();
                    CertImp imp = new CertImp(bis);
                    bis.close();
                    return imp;
                } catch (Exception e) {
                    throw new CertException(e);
                }
            }
        } catch (Exception e) {
            throw new DeviceException(e);
        }
    }

    /**
     * Builds one ContainerLmkj per enumerated name and attaches the certificate and public key of
     * each key pair the device marks as present.
     */
    @Override
    public List<? extends Container> listContainer()
            throws DeviceException, ConnectionException {
        try {
            checkDeviceOpened();

            List<ContainerLmkj> containers = new ArrayList<ContainerLmkj>();
            List<String> containerNames = new ArrayList<String>();
            int rtn = this.app.SOF_EnumContainers(containerNames);

            // A non-zero enumeration result yields an empty list rather than an error.
            if (rtn == 0) {
                for (int i = 0; i < containerNames.size(); i++) {
                    String containerName = containerNames.get(i);

                    int[] containerType = new int[1];
                    int[] signKeyLen = new int[1];
                    int[] exchKeyLen = new int[1];
                    int[] signCertFlag = new int[1];
                    int[] exchCertFlag = new int[1];
                    int result = this.app.SOF_GetContainerInfo(containerName, containerType, signKeyLen, exchKeyLen,
                            signCertFlag, exchCertFlag);
                    if (result == 0) {
                        ContainerLmkj ctner = new ContainerLmkj(this, getContainerType(containerType), containerName);
                        // A pair is loaded only when its flag is 1; its key length is recorded and
                        // the public key is taken from the certificate itself.
                        if (signCertFlag[0] == 1) {
                            // 签名
                            ctner.setKeyLen(true, signKeyLen[0]);
                            Cert signCert = getCert(containerName, 1);
                            if (signCert != null) {
                                X509Certificate cert = signCert.getX509Certificate();
                                ctner.setSignX509Cert(cert);
                                ctner.setSignPubKey(cert.getPublicKey());
                            }
                        }

                        if (exchCertFlag[0] == 1) {
                            // 加密
                            ctner.setKeyLen(false, exchKeyLen[0]);
                            Cert cryptCert = getCert(containerName, 0);
                            if (cryptCert != null) {
                                X509Certificate cert = cryptCert.getX509Certificate();
                                ctner.setCryptX509Cert(cert);
                                ctner.setCryptPubKey(cert.getPublicKey());
                            }
                        }

                        containers.add(ctner);
                    } else {
                        int errCode = SOF_DeviceLib.SOF_GetLastError();
                        LogUtil.error(getKeyTag(), "枚举容器失败，错误码:" + errCode);
                        ErrorMessage.checkMessage(errCode, this);
                    }
                }
            }

            return containers;
        } catch (CryptoException e) {
            throw new DeviceException(e);
        }
    }

    @Override
    public String[] supportSymCryptAlgs() {
        return new String[]{
                "DES/ECB/NoPadding",
                "DES/CBC/NoPadding",
                "DES/CBC/PKCS5Padding",
                "DESede/ECB/NoPadding",
                "DESede/CBC/NoPadding",
                "DESede/CBC/PKCS5Padding",
                "AES/ECB/NoPadding",
                "AES/CBC/NoPadding",
                "AES/CBC/PKCS5Padding",
                "SSF33/ECB/NoPadding",
                "SSF33/CBC/NoPadding",
                "SSF33/CBC/PKCS5Padding",
                "SCB2/ECB/NoPadding",
                "SCB2/CBC/NoPadding",
                "SCB2/CBC/PKCS5Padding",
                "SMS4/ECB/NoPadding",
                "SMS4/CBC/NoPadding",
                "SMS4/CBC/PKCS5Padding"};
    }

    @Override
    public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv)
            throws SymCryptException, DeviceException {
        checkDeviceOpened();

        try {
            // The raw key bytes are handed to SymCrypterLmkj, and any failure while setting it up
            // becomes a SymCryptException.
            return new SymCrypterLmkj(this, alg, encrypt, key.getKey(), iv);
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
            throw new SymCryptException(e);
        }
    }

    /**
     * getKey throws KeyException for an unknown name, which is swallowed here, so replacing a key
     * also works when none existed yet.
     */
    void deleteKeyIfExist(String name) throws DeviceException, KeyException {
        try {
            SKey key = getKey(name);
            deleteKey(key);
        } catch (KeyException e) {
        }
    }

    /**
     * Returns the key size in bytes; "DESede" is tested before "DES" because it also starts with
     * "DES", so "DESede/CBC/PKCS5Padding" gives 24 and "DES/ECB/NoPadding" gives 8; unknown names
     * throw.
     */
    private int getKeyLength(String alg) throws NoSuchAlgorithmException {
        int i = 16;
        if (alg.startsWith("DESede"))
            i = 24;
        else if (alg.startsWith("DES"))
            i = 8;
        else if (alg.startsWith("AES"))
            i = 16;
        else if (alg.startsWith("SSF33"))
            i = 16;
        else if (alg.startsWith("SCB2"))
            i = 16;
        else if (alg.startsWith("SMS4"))
            i = 16;
        else
            throw new NoSuchAlgorithmException("算法" + alg + "不支持");

        return i;
    }

    @Override
    public SKey generateKey(String name, String alg) throws KeyException, DeviceException {
        checkDeviceOpened();

        deleteKeyIfExist(name);

        try {
            int keyLen = getKeyLength(alg);
            // Key material comes from the device's random generator; for an AES algorithm this
            // requests 16 bytes.
            byte[] bkey = getRandom(keyLen);

            SKey skey = new SKey(name, bkey);
            keys.put(name, skey);

            LogUtil.debug(getKeyTag(), "generateKey success");
            return skey;
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "generateKey failed");
            throw new KeyException(e);
        }
    }

    @Override
    public SKey importKey(String name, String alg, byte[] key) throws KeyException, DeviceException {
        checkDeviceOpened();

        deleteKeyIfExist(name);
        try {
            SKey skey = new SKey(name, key);
            keys.put(name, skey);

            LogUtil.debug(getKeyTag(), "generateKey success");
            return skey;
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "createObject skey failed");
            throw new KeyException(e);
        }
    }

    @Override
    public SKey getKey(String name) throws KeyException, DeviceException {
        checkDeviceOpened();

        SKey skey = null;
        try {
            // The KeyException thrown for a missing name is caught just below and wrapped in a
            // second KeyException.
            if (keys.containsKey(name)) {
                skey = keys.get(name);
            } else {
                LogUtil.debug(getKeyTag(), "can not find skey " + name);
                throw new KeyException();
            }
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "find key " + name + " failed");
            throw new KeyException(e);
        }

        return skey;
    }

    @Override
    public void deleteKey(SKey key) throws KeyException, DeviceException {
        checkDeviceOpened();

        // A null key is ignored, and removing a name that is not in the map leaves the map
        // unchanged.
        if (key != null) {
            try {
                keys.remove(key.getName());
                LogUtil.debug(getKeyTag(), "delete key " + key.getName() + " success");
            } catch (Exception e) {
                LogUtil.error(getKeyTag(), "delete key " + key.getName() + " failed");
                throw new KeyException(e);
            }
        }
    }

    @Override
    public byte[] getRandom(int byteLen) throws DeviceException {
        try {
            checkDeviceOpened();

            // A negative byteLen fails when the array is created, and that error reaches the
            // caller as a DeviceException.
            byte[] data = new byte[byteLen];
            int rtn = SOF_DeviceLib.SOF_GenRandom(byteLen, data);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "获取随机数失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
            }

            return data;
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "generateRandom failed");
            throw new DeviceException(e);
        }
    }

    @Override
    public byte[] readData(String name) throws DataException, DeviceException, LoginException {
        checkDeviceOpened();
        try {
            int[] fileSize = new int[1];
            int[] readRights = new int[1];
            int[] writeRights = new int[1];
            // The file size is read first so that the whole file can be read in one call from
            // offset 0 into a buffer of exactly that size.
            int rtn = this.app.SOF_GetFileInfo(name, fileSize, readRights, writeRights);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
                throw new DataException();
            }

            byte[] output = new byte[fileSize[0]];
            rtn = this.app.SOF_ReadFile(name, 0, fileSize[0], output);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "读文件失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
                LogUtil.error(getKeyTag(), "读文件失败，错误码:" + SOF_DeviceLib.SOF_GetLastError());
                throw new DataException();
            }

            return output;
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "find data " + name + " failed");
            throw new DataException(e);
        }
    }

    @Override
    public void writeData(String name, byte[] data, boolean needLogin)
            throws DataException, DeviceException, LoginException, ConnectionException {
        checkDeviceOpened();

        // Writing needs a session; login() uses the cached pin or the default login.
        login();

        // Any file with this name is removed first, so the new file can be created with the exact
        // size of data and written from offset 0.
        deleteData(name);

        // needLogin chooses the rights value, 0x10 or 0xFF, which is passed as both the read right
        // and the write right.
        final int rights = needLogin ? 0x10 : 0xFF;
        try {
            int rtn = this.app.SOF_CreaterFile(name, data.length, rights, rights);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "创建文件失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
                throw new DataException();
            }

            rtn = this.app.SOF_WriteFile(name, 0, data, data.length);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "写文件失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
                throw new DataException();
            }

            LogUtil.debug(getKeyTag(), "createObject data success");
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "createObject data failed");
            throw new DataException(e);
        }
    }

    @Override
    public void deleteData(String name)
            throws DataException, DeviceException, LoginException, ConnectionException {
        checkDeviceOpened();

        // Like writing, deletion logs in first; writeData's own call to login() makes this one
        // return at once.
        login();
        try {
            int rtn = this.app.SOF_DeleteFile(name);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
                // 0x6A93: no such file, nothing to delete
                if (errCode != 0x6A93) {
                    ErrorMessage.checkMessage(errCode, this);
                    throw new DataException();
                }
            }

            LogUtil.debug(getKeyTag(), "createObject data success");
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "createObject data failed");
            throw new DataException(e);
        }
    }

    @Override
    public String[] enumData() throws DataException, DeviceException {
        try {
            checkDeviceOpened();

            List<String> files = new ArrayList<String>();
            // The library fills the list with file names, which are returned as an array; a
            // non-zero result ends in a DataException.
            int result = this.app.SOF_EnumFiles(files);
            if (result != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "枚举文件失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
                throw new DataException();
            }

            LogUtil.debug(getKeyTag(), "createObject data success");
            return files.toArray(new String[0]);
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "createObject data failed");
            throw new DataException(e);
        }
    }

    /**
     * Refused on this device: formatting, container creation and container deletion each throw
     * with a detail message and change nothing.
     */
    @Override
    public void format(String soPassword, String label)
            throws FormatDeviceException, DeviceException {
        FormatDeviceException ex = new FormatDeviceException();
        ex.setDetailMessage("不支持格式化操作");
        throw ex;
    }

    @Override
    public Container createContainer(String type)
            throws ContainerException, DeviceException, LoginException {
        ContainerException ex = new ContainerException();
        ex.setDetailMessage("不支持创建容器操作");
        throw ex;
    }

    @Override
    public void deleteContainer(Container container)
            throws ContainerException, DeviceException, LoginException {
        ContainerException ex = new ContainerException();
        ex.setDetailMessage("不支持删除容器操作");
        throw ex;
    }
}
