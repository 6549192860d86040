package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.filter.CertFilter;

import java.util.List;

/**
 * Gathers devices, containers and certificates across every added provider. Instances are obtained
 * through Factory.getInstance, which shares one manager per process.
 */
public interface ProviderManager {

    /**
     * Turns the progress dialog on or off; isEnableProgress reads it back.
     */
    void setEnableProgress(boolean enable);

    /**
     * 是否启用进度条。
     *
     * @return 是否启用
     */
    boolean isEnableProgress();

    /**
     * 添加厂商的提供者。
     *
     * @param provider 提供者。
     */
    void addProvider(Provider provider);

    /**
     * 添加多个provider。
     *
     * @param providers provider的列表。
     */
    void addProviders(List<Provider> providers);

    /**
     * 设置provider列表。
     *
     * @param providers provider的列表。
     */
    void setProviders(List<Provider> providers);

    /**
     * 获取所有的provider。
     *
     * @return provider的列表。
     */
    List<Provider> getProviders();

    /**
     * 为provider进行初始化。
     */
    void initialize();

    /**
     * 重置所有的Provider。
     */
    void reset();

    /**
     * 清除所有的Provider。
     */
    void clearProviders();

    /**
     * 获取版本。
     *
     * @return 版本。
     */
    Version getVersion();


    /**
     * 获取系统中的（所有provider的）所有设备。
     *
     * @return 系统中的设备。
     */
    List<Device> listDevice();

    /**
     * 获取系统中的（所有provider的）所有容器。
     *
     * @return 系统中的容器。
     */
    List<Container> listContainer() throws DeviceException;

    /**
     * 获取所有的证书。
     *
     * @return 证书的列表。
     */
    List<Cert> listCert() throws DeviceException, ConnectionException;

    /**
     * 获取设备数量
     *
     * @return 设备数
     */
    int getDeviceCount();

    /**
     * 获取容器
     *
     * @return 容器列表
     */
    List<Container> getContainers();

    List<Cert> getCerts();

    Device getDevice(int index) throws NoDeviceExistException;

    /**
     * 获取选择的设备。
     *
     * @return 已选择的设备。
     */
    Device getSelectDevice();

    /**
     * 获取选择的证书。
     *
     * @return 已选择的证书。
     */
    Cert getSelectCert();

    /**
     * 选择一个设备。
     *
     * @param bGUI
     *            是否有用户界面。
     * @return 用户选择的设备。
     * @throws NoDeviceExistException
     *             如果未找到设备
     * @throws CancelException
     *             如果在对话框中取消操作
     */
    Device selectDevice(boolean bGUI) throws NoDeviceExistException, CancelException;

    /**
     * 选择一个设备。
     *
     * @param bGUI
     *            是否有用户界面。
     * @param deviceSelect
     *            选择设备回调函数。
     * @return 用户选择的设备。
     * @throws NoDeviceExistException
     *             如果未找到设备
     * @throws CancelException
     *             如果在对话框中取消操作
     */
    Device selectDevice(boolean bGUI, DeviceSelect deviceSelect) throws NoDeviceExistException, CancelException;

    /**
     * 关闭所有设备。
     */
    void closeAllDevice();

    /**
     * 获取缺省的登录对话框。
     *
     * @return 缺省登录对话框。
     */
    Login getDefaultLogin();

    /**
     * 设置默认的登录。
     *
     * @param login
     *            登录类。
     */
    void setDefaultLogin(Login login);

    /**
     * 获取缺省的进度条对话框。
     *
     * @return 缺省进度条对话框。
     */
    Progress getDefaultProgress();

    /**
     * 设置默认的进度条
     *
     * @param defaultProgress
     *            进度条
     */
    void setDefaultProgress(Progress defaultProgress);

    /**
     * 查询设备
     *
     * @return 设备列表
     */
    List<Device> getDevices();

    /**
     * 设置设备监听
     *
     * @param listener
     *            设备监听
     */
    void setDeviceListener(DeviceListener listener);

    /**
     * 获取设备监听
     *
     * @return 设备监听
     */
    DeviceListener getDeviceListener();

    /**
     * 从assistor中获取Provider
     *
     * @param context
     * @throws CryptoConfigException
     */
    void addProvidersFromAssistor(Context context) throws CryptoConfigException;

    /**
     * 使用指定的配置加载Provider
     *
     * @param config
     */
    void addProvidersFromConfig(CryptoConfig config);

    /**
     * 设置许可证
     *
     * @param license
     */
    void setLicense(String license) throws CryptoConfigException;

    /**
     * 从assistor中获取Provider
     *
     * @param context
     * @param listener
     * @param checker
     * @throws CryptoConfigException
     */
    void addProvidersFromAssistor(Context context, CryptoConfigListener listener, VersionChecker checker) throws CryptoConfigException, VersionCheckException,
            PendingException;

    /**
     * 设置Context
     *
     * @param context
     */
    void setContext(Context context);

    /**
     * 判断是否已经初始化
     *
     * @return
     */
    boolean isInited();


    /**
     * The index counts certificates the way getCertCount does. getSignCert and getEncryptCert
     * likewise pair with their own counts.
     */
    Cert getCert(int index) throws DeviceException, NoCertExistException;

    /**
     * 获取签名证书
     *
     * @param index 证书序号。
     * @return 签名证书对象。
     */
    Cert getSignCert(int index) throws DeviceException, NoCertExistException;

    /**
     * 获取加密证书个数
     */
    int getEncryptCertCount() throws DeviceException;

    /**
     * 获取证书个数
     *
     * @return 证书个数。
     */
    int getCertCount() throws DeviceException;

    /**
     * 获取加密证书
     *
     * @param index 证书序号。
     * @return 加密证书对象。
     */
    Cert getEncryptCert(int index) throws DeviceException, NoCertExistException;

    /**
     * 获取签名证书个数
     */
    int getSignCertCount() throws DeviceException;

    /**
     * 选择一个证书。
     *
     * @param bGUI
     * @return 用户选择的证书
     * @throws CancelException
     * @throws DeviceException
     * @throws NoCertExistException
     */
    Cert selectCert(boolean bGUI) throws NoCertExistException, DeviceException, CancelException;

    /**
     * 选择一个证书。
     *
     * @param bGUI
     * @return 用户选择的证书
     * @throws CancelException
     * @throws DeviceException
     * @throws NoCertExistException
     */
    Cert selectCert(boolean bGUI, CertSelect select) throws NoCertExistException, DeviceException, CancelException;

    /**
     * 选择一个签名证书。
     *
     * @param bGUI
     * @return 签名证书
     * @throws CancelException
     * @throws DeviceException
     * @throws NoCertExistException
     */
    Cert selectSignCert(boolean bGUI) throws NoCertExistException, DeviceException, CancelException;

    /**
     * 选择一个加密证书。
     *
     * @param bGUI
     * @return 用户选择的加密证书
     * @throws CancelException
     * @throws DeviceException
     * @throws NoCertExistException
     */
    Cert selectEncryptCert(boolean bGUI) throws NoCertExistException, DeviceException, CancelException;

    /**
     * 选择一个签名证书。
     *
     * @param bGUI
     * @param select
     * @return 用户选择的签名证书
     * @throws CancelException
     * @throws DeviceException
     * @throws NoCertExistException
     */
    Cert selectSignCert(boolean bGUI, CertSelect select) throws NoCertExistException, DeviceException,
            CancelException;

    /**
     * 选择一个加密证书。
     *
     * @param bGUI
     * @param select
     * @return 用户选择的加密证书
     * @throws CancelException
     * @throws DeviceException
     * @throws NoCertExistException
     */
    Cert selectEncryptCert(boolean bGUI, CertSelect select) throws NoCertExistException, DeviceException,
            CancelException;

    /**
     * This shares its name with Object.finalize, so an implementing class overrides it and the
     * garbage collector may call it as well.
     */
    void finalize();


    /**
     * Where createFileDevice and createFileDeviceWithPKCS12 place the device file: on the SD card
     * or in internal memory.
     */
    public enum FileDevicePosition {
        SDCard, Memory
    }

    /**
     * Builds a file-backed device from the file at p12FilePath. fileType tells the implementation
     * how to read that file.
     */
    Device createFileDevice(String p12FilePath, FileType fileType, FileDevicePosition fileDevicePosition) throws DeviceException;

    void deleteFileDevice(Device device) throws DeviceException;

    /**
     * Like createFileDevice, but the PKCS#12 content comes in as bytes together with its password
     * instead of as a path.
     */
    Device createFileDeviceWithPKCS12(String label, FileType type,byte[] pkcs12Bytes,String pkcs12Password,FileDevicePosition position) throws DeviceException;

    public class Factory {

        /**
         * Null until the first successful getInstance; after that every caller shares this one
         * manager.
         */
        private static ProviderManager manager = null;

        public static synchronized ProviderManager getInstance(Context context) throws CryptoException {
            if (manager == null) {
                try {
                    manager = ObjectFactory.getInstance(context).createProviderManager();
                    // Every call, including those that hit the cache, replaces the context with
                    // the one just passed. All holders of the manager see whichever context was
                    // set last.
                    manager.setContext(context);
                    return manager;
                } catch (Exception e) {
                    // Any failure, including ObjectCreateException and InitAssistorException,
                    // becomes a CryptoException that keeps only the message. If creation itself
                    // fails, manager stays null and the next call retries.
                    throw new CryptoException("创建ProviderManager失败: " + e.getMessage());
                }
            } else {
                manager.setContext(context);
                return manager;
            }
        }

    }

    /**
     * Interface fields are implicitly public static final, so this shared filter reference cannot
     * be reassigned, though the filter object itself may still change.
     */
    public static CertFilter certFilter=CertFilter.getInstance();

}
