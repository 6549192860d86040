/*
 * Wraps the cause of a failed signature verification under this class's ExceptionMessage text.
 */
package com.tellafen.crypto.exception;

/**
 * 签名验证异常
 */
public class VerifyException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public VerifyException(Throwable cause) {super(ExceptionMessage.getMessage(VerifyException.class), cause);}
}
