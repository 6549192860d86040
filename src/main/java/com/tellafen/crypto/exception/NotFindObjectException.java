/*
 * Signals that an object was not found, formatting the given name into this class's
 * ExceptionMessage text.
 */
package com.tellafen.crypto.exception;

/**
 * 找不到对象
 */
public class NotFindObjectException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public NotFindObjectException(String what) {super(ExceptionMessage.getMessageFormat(NotFindObjectException.class, what));}
}
