/*
 * Signals that setting a password failed, with this class's ExceptionMessage text and, optionally,
 * the underlying cause.
 */
package com.tellafen.crypto.exception;

/**
 * 设置密码错误
 */
public class SetPasswordException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public SetPasswordException() {super(ExceptionMessage.getMessage(SetPasswordException.class));}
	public SetPasswordException(Throwable cause) {super(ExceptionMessage.getMessage(SetPasswordException.class), cause);}
}
