/*
 * Container failure, with or without a cause; both constructors take the message from
 * ExceptionMessage for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 容器操作异常
 */
public class ContainerException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public ContainerException() {super(ExceptionMessage.getMessage(ContainerException.class));}
	public ContainerException(Throwable cause) {super(ExceptionMessage.getMessage(ContainerException.class), cause);}
}
