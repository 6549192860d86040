/*
 * Asks the user how to proceed when loading, parsing or version-checking the configuration fails.
 */
package com.tellafen.crypto.config;

import android.content.Context;

/**
 * 加载配置失败时由用户决定：返回0放弃，2等待，其它值不带监听器重试
 */
public interface CryptoConfigListener {

	int onNotFoundConfig(Context context);

	int onConfigParseError(Context context);

	int onVersionCheckFailed(Context context);
}
