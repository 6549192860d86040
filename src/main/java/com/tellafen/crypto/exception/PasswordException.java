/*
 * Signals a wrong certificate password. Because it is a LoginException, any LoginException handler
 * also catches it, and its message comes from ExceptionMessage or from the caller.
 */
package com.tellafen.crypto.exception;

/**
 * 数字证书密码错误
 */
public class PasswordException extends LoginException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public PasswordException() {super(ExceptionMessage.getMessage(PasswordException.class));}
	public PasswordException(Throwable cause) {super(ExceptionMessage.getMessage(PasswordException.class), cause);}
	public PasswordException(String message) {super(message);}
}
