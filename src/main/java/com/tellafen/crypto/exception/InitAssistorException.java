/*
 * Signals that the certificate assistor could not be initialised, with this class's
 * ExceptionMessage text and an optional cause.
 */
package com.tellafen.crypto.exception;

/**
 * 初始化数字证书助手异常
 */
public class InitAssistorException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public InitAssistorException() {super(ExceptionMessage.getMessage(InitAssistorException.class));}
	public InitAssistorException(Throwable cause) {super(ExceptionMessage.getMessage(InitAssistorException.class), cause);}
}
