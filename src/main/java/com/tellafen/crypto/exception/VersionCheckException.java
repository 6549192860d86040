/*
 * Signals a failed version check, using the message ExceptionMessage holds for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 版本检查失败
 */
public class VersionCheckException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public VersionCheckException() {super(ExceptionMessage.getMessage(VersionCheckException.class));}
}
