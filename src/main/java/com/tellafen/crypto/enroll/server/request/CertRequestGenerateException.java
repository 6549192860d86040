/*
 * Crypto exception raised when building a certificate request fails.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

/**
 * 生成证书请求异常
 */
public class CertRequestGenerateException extends CryptoException {
	
	static {
		// Runs once, when the class is first initialised, so the default text is registered before
		// any instance is built.
		ExceptionMessage.setMessage(CertRequestGenerateException.class, "生成证书请求异常");
	}
	
	public CertRequestGenerateException() {
		super(CertRequestGenerateException.class);
	}
	
	public CertRequestGenerateException(String message, Throwable throwable) {
		super(message, throwable);
		// Only this constructor passes the cause to setDetailMessage as well as to super.
		this.setDetailMessage(throwable);
	}

	public CertRequestGenerateException(Throwable throwable) {
		super(CertRequestGenerateException.class, throwable);
	}
	
}
