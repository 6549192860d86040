/*
 * Holds the state every provider shares: an initialised flag, and its manager, which stays null
 * until setManager is called. initialize only raises the flag and returns true, and finalize
 * lowers it. Because finalize also overrides Object.finalize, the garbage collector may call it as
 * well.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;

/**
 * 驱动的公共状态：是否已初始化及所属的驱动管理器
 */
public abstract class ProviderBase implements Provider {

	private boolean initialized = false;

	private ProviderManager manager;

	@Override
	public boolean initialize() {
		setInitialized(true);
		return true;
	}

	@Override
	public void finalize() {
		setInitialized(false);
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public void setManager(ProviderManager manager) {
		this.manager = manager;
	}

	@Override
	public ProviderManager getManager() {
		return manager;
	}
}
