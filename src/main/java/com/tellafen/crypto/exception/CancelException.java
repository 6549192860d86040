/*
 * Signals that the user cancelled; the message comes from ExceptionMessage for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 用户取消操作
 */
public class CancelException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public CancelException() {super(ExceptionMessage.getMessage(CancelException.class));}
}
