/*
 * Signals a wrong password and formats the remaining retry count into this class's
 * ExceptionMessage text. It is still both a PasswordException and a LoginException.
 */
package com.tellafen.crypto.exception;

/**
 * 数字证书密码错误，带剩余重试次数
 */
public class PasswordWithRetryTimesException extends PasswordException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public PasswordWithRetryTimesException(int retryTimes) {super(ExceptionMessage.getMessageFormat(PasswordWithRetryTimesException.class, retryTimes));}
}
