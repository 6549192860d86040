/*
 * Wraps the cause of a failed object creation under the message ExceptionMessage holds for this
 * class.
 */
package com.tellafen.crypto.exception;

/**
 * 对象创建异常
 */
public class ObjectCreateException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public ObjectCreateException(Throwable cause) {super(ExceptionMessage.getMessage(ObjectCreateException.class), cause);}
}
