package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.ProviderConfig;

import java.util.List;

/**
 * A vendor's provider, kept by a ProviderManager. Its initialized flag is set from outside through
 * setInitialized. Because finalize shares its name with Object.finalize, an implementing class
 * overrides it, so the garbage collector may also call it.
 */
public interface Provider {
	/**
	 * 返回配置信息，这些配置信息是在程序中静态指定的。
	 *
	 * @return 配置信息
	 */
	public ProviderConfig getConfig();

	/**
	 * 寻找系统中的所有设备。
	 *
	 * @return 发现的所有设备。
	 */
	public List<? extends Device> listDevices();

	/**
	 * 初始化本provider。
	 *
	 * @return 初始化成功返回<i>true</i>, 初始化失败返回<i>false</i>。
	 */
	public boolean initialize();

	/**
	 * 反初始化本provider。
	 */
	public void finalize();

	/**
	 * 判断本provider是否已被初始化。
	 *
	 * @return 已被初始化返回<i>true</i>, 未被初始化返回<i>false</i>
	 */
	public boolean isInitialized();

	/**
	 * 获取程序上下文
	 *
	 * @return 程序上下文
	 */
	public Context getContext();

	/**
	 * 保存程序上下文，方便之后使用
	 *
	 * @param context 程序上下文
	 */
	public void setContext(Context context);

	/**
	 * 保存本provider的初始化标志
	 *
	 * @param b 已被初始化返回<i>true</i>, 未被初始化返回<i>false</i>
	 */
	public void setInitialized(boolean b);

	/**
	 * 保存ProviderManager对象
	 *
	 * @param manager ProviderManager对象
	 */
	public void setManager(ProviderManager manager);

	/**
	 * 获取ProviderManager对象
	 *
	 * @return ProviderManager对象
	 */
	public ProviderManager getManager();

}
