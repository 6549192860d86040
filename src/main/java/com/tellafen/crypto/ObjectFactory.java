/*
 * Resolves one concrete ObjectFactory per process, whose create methods supply the default
 * provider manager, dialogs, digest, certificate and config loader. getInstance tries three
 * sources in turn: the class loader that loaded ObjectFactory, then a dex jar copied from the
 * app's assets into its private files directory and opened with DexClassLoader, then a loader from
 * Assistor. The class that is found is instantiated reflectively and cached in a static field
 * behind double-checked locking. Later calls return that cached object whatever Context they pass.
 */
package com.tellafen.crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;
import com.tellafen.crypto.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 此类是一个抽象工厂<br>
 * 主要功能是通过一组Create方法为对象提供缺省的实现类
 */
public abstract class ObjectFactory {
	/**
	 * 实例化ProviderManger
	 */
	abstract public ProviderManager createProviderManager();

	/**
	 * 默认对话框接口实例化
	 */
	abstract public Login createLogin();

	/**
	 * 默认进度条接口实例化
	 */
	abstract public Progress createProgress();

	/**
	 * 消息框接口实例化
	 */
	abstract public MessageBox createMessageBox();

	/**
	 * 证书选择接口实例化
	 */
	abstract public CertSelect createCertSelect();

	/**
	 * 设备选择接口实例化
	 */
	abstract public DeviceSelect createDeiveSelect();

	/**
	 * 摘要服务接口实例化
	 */
	abstract public Digest createDigest();

	/**
	 * 证书对象实例化
	 */
	abstract public Cert createCert();

	/**
	 * 加载CSP配置接口实例化
	 */
	abstract public CryptoConfigFactory createCryptoConfigFactory();

	/**
	 * Volatile so the unlocked null check in getInstance sees a fully constructed factory once
	 * another thread has published it.
	 */
	private static volatile ObjectFactory factory = null;

	/**
	 * 获取实例对象
	 * 
	 * @param context
	 *            应用上下文
	 * @return 工厂对象
	 * @throws ObjectCreateException
	 *             创建ObjectFactory对象失败
	 * @throws InitAssistorException
	 *             初始化Assistor对象失败
	 */
	@SuppressLint("NewApi")
	public static ObjectFactory getInstance(Context context) throws ObjectCreateException, InitAssistorException {
		if (factory == null) {
			synchronized(ObjectFactory.class){
				// Second check under the lock: another thread may have created the factory while
				// this one waited.
				if (factory != null) {
					return factory;
				}
				//实现对象
				Class<?> c;
				try {
					c = ObjectFactory.class.getClassLoader().loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
					LogUtil.debug(ObjectFactory.class.toString(),"load class from local success:com.tellafen.crypto.imp.ObjectFactoryImp");
				} catch (Exception e) {
					//文件目录
					String libFilePath = context.getFilesDir() + "/app_crypto";
					//目录对象
					File filePath = new File(libFilePath);
					try {
						// The mkdirs result is not checked; if the directory is still missing, the
						// FileOutputStream below throws and the copy is abandoned.
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						//定位文件
						File fileLib = new File(libFilePath + "/cryptoImpDex.jar");
						//判断文件是否存在，不存在则从assets中复制
						if (!fileLib.exists()) {
							// The jar is copied only when absent, so an existing copy is reused on
							// every later process start.
							InputStream is = null;
							OutputStream os = null;
							try {
								is = context.getAssets().open("cryptoImpDex.jar");
								os = new FileOutputStream(fileLib);
								byte[] buffer = new byte[1024];
								int readCount = 0;
								// read returns -1 at end of stream, which ends the loop.
								while ((readCount = is.read(buffer)) > 0) {
									os.write(buffer, 0, readCount);
								}
								LogUtil.debug(ObjectFactory.class.toString(),"copy cryptoImpDex.jar file success...");
							} catch (Exception ex) {
								ex.printStackTrace();
								// Removes a partial copy so a later call copies again instead of
								// reusing a truncated jar.
								fileLib.delete();
							} finally {
								try {
									if (is != null) is.close();
								} catch (Exception ex) {
								}
								try {
									if (os != null) os.close();
								} catch (Exception ex) {
								}
							}
						}
						// Optimized dex output goes to the same app_crypto directory. The parent
						// is ObjectFactory's own loader, so the loaded class shares the
						// ObjectFactory type that the cast below relies on.
						DexClassLoader dcl = new DexClassLoader(context.getFilesDir() + "/app_crypto/cryptoImpDex.jar", context.getFilesDir() + "/app_crypto", null, ObjectFactory.class.getClassLoader());
						c = dcl.loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
						LogUtil.debug(ObjectFactory.class.toString(),"load class from local dex file success:com.tellafen.crypto.imp.ObjectFactoryImp");
					} catch (Exception ex) {
						// Only ClassNotFoundException from this last fallback becomes
						// ObjectCreateException; other exceptions propagate to the caller.
						try {
							ClassLoader cl = Assistor.getClassLoader(context);
							c = cl.loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
							LogUtil.debug(ObjectFactory.class.toString(),"load class from assistor success:com.tellafen.crypto.imp.ObjectFactoryImp");

						} catch (ClassNotFoundException ex2) {
							LogUtil.error(ObjectFactory.class.toString(),"load class from assistor failed:com.tellafen.crypto.imp.ObjectFactoryImp",ex2);
							throw new ObjectCreateException(ex2);
						}
					}
				}
				//构建对象
				try {
					// Requires an accessible no-arg constructor. On any failure here, including a
					// failed cast, factory stays null, so the next call starts the whole lookup
					// again.
					Object o = c.newInstance();
					factory = (ObjectFactory)o;
				} catch (Exception e) {
					LogUtil.error(ObjectFactory.class.toString(),"create objectFactory object failed",e);
					throw new ObjectCreateException(e);
				}
			}
		}
		return factory;
	}
}
