/*
 * Approves or rejects the configuration's Version and each driver's config.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

/**
 * 检查配置及各驱动的版本是否可用
 */
public interface VersionChecker {

	boolean checkVersion(Version version);

	boolean checkProviderVersion(ProviderConfig config);
}
