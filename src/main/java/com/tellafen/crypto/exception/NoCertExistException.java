/*
 * Signals that no certificate exists, using the message ExceptionMessage holds for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 数字证书不存在
 */
public class NoCertExistException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public NoCertExistException() {super(ExceptionMessage.getMessage(NoCertExistException.class));}
}
