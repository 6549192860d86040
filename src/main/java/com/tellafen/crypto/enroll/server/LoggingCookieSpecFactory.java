/*
 * Cookie spec factory that ignores its parameters and hands out a new LoggingCookieSpec on every
 * call.
 */
package com.tellafen.crypto.enroll.server;

import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.params.HttpParams;

/**
 * 创建记录日志并校验cookie的CookieSpec
 */
final class LoggingCookieSpecFactory implements CookieSpecFactory {

	LoggingCookieSpecFactory(HttpTransport httpTransport) {
	}

	@Override
	public CookieSpec newInstance(HttpParams httpParams) {
		// Each call returns a separate instance, and httpParams is not used.
		return new LoggingCookieSpec(this);
	}
}
