/*
 * Exception for a failed certificate response install; the static block registers the class's
 * default message with ExceptionMessage when the class is first loaded.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

public class CertResponseInstallException extends CryptoException {
	static {
		ExceptionMessage.setMessage(CertResponseInstallException.class, "证书回应安装异常");
	}

	public CertResponseInstallException() {
		super(CertResponseInstallException.class);
	}

	/**
	 * Uses the given code instead of the class key and passes the cause to setDetailMessage.
	 */
	public CertResponseInstallException(String code, Throwable e) {
		super(code, e);
		setDetailMessage(e);
	}

	public CertResponseInstallException(Throwable e) {
		super(CertResponseInstallException.class, e);
	}

}
