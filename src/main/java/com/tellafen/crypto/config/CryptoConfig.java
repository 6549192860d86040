/*
 * Holds the parsed library configuration, a list of ProviderConfig entries and a Version. It
 * leaves createProviders to subclasses, which turn those entries into Provider objects. Both
 * fields stay null until set.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.Version;

import java.util.List;

/**
 * 解析后的密码库配置（crypto.xml）
 */
public abstract class CryptoConfig {
	private List<ProviderConfig> providerConfigs;
	private Version version;

	public List<ProviderConfig> getProviderConfigs() {
		return providerConfigs;
	}

	public void setProviderConfigs(List<ProviderConfig> providerConfigs) {
		this.providerConfigs = providerConfigs;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	/**
	 * 按配置创建驱动
	 */
	public abstract List<Provider> createProviders();
}
