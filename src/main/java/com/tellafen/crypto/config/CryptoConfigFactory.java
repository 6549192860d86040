/*
 * Builds a CryptoConfig either from a given input stream or through the assistor; getInstance
 * obtains the concrete factory from ObjectFactory for the given context. The three-argument
 * createFromAssistor also takes a CryptoConfigListener, which decides what happens when loading
 * fails, and a VersionChecker. For that reason it can raise VersionCheckException or
 * PendingException besides CryptoConfigException.
 */
package com.tellafen.crypto.config;

import android.content.Context;

import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;

import java.io.InputStream;

/**
 * 读取密码库配置
 */
public abstract class CryptoConfigFactory {

	public static CryptoConfigFactory getInstance(Context context) throws ObjectCreateException, InitAssistorException {
		return ObjectFactory.getInstance(context).createCryptoConfigFactory();
	}

	public abstract CryptoConfig create(Context context, InputStream stream) throws CryptoConfigException;

	public abstract CryptoConfig createFromAssistor(Context context) throws CryptoConfigException;

	public abstract CryptoConfig createFromAssistor(Context context, CryptoConfigListener listener, VersionChecker checker)
			throws CryptoConfigException, VersionCheckException, PendingException;
}
