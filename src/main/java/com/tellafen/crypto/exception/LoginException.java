/*
 * Signals a failed certificate login, with either this class's ExceptionMessage text or the
 * caller's own text, with or without a cause. PasswordException extends it, so catching this type
 * also catches password errors.
 */
package com.tellafen.crypto.exception;

/**
 * 数字证书登录错误
 */
public class LoginException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public LoginException() {super(ExceptionMessage.getMessage(LoginException.class));}
	public LoginException(Throwable cause) {super(ExceptionMessage.getMessage(LoginException.class), cause);}
	public LoginException(String message) {super(message);}
	public LoginException(String message, Throwable cause) {super(message, cause);}
}
