/*
 * Signals a failed key operation. Both constructors take their message from ExceptionMessage for
 * this class, and one also keeps a cause.
 */
package com.tellafen.crypto.exception;

/**
 * 密钥操作异常
 */
public class KeyException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public KeyException() {super(ExceptionMessage.getMessage(KeyException.class));}
	public KeyException(Throwable cause) {super(ExceptionMessage.getMessage(KeyException.class), cause);}
}
