/*
 * Signals that an operation is still in progress, naming that operation in this class's
 * ExceptionMessage text.
 */
package com.tellafen.crypto.exception;

/**
 * 操作正在进行中
 */
public class PendingException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public PendingException(String what) {super(ExceptionMessage.getMessageFormat(PendingException.class, what));}
}
