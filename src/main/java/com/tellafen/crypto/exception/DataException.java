/*
 * Data item failure, with or without a cause; the message comes from ExceptionMessage for this
 * class.
 */
package com.tellafen.crypto.exception;

/**
 * 数据操作异常
 */
public class DataException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public DataException() {super(ExceptionMessage.getMessage(DataException.class));}
	public DataException(Throwable cause) {super(ExceptionMessage.getMessage(DataException.class), cause);}
}
