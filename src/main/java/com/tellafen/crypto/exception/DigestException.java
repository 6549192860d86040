/*
 * Digest failure; it shares its simple name with java.security.DigestException, so imports must
 * pick the right one.
 */
package com.tellafen.crypto.exception;

/**
 * 摘要异常
 */
public class DigestException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public DigestException() {super(ExceptionMessage.getMessage(DigestException.class));}
	public DigestException(Throwable cause) {super(ExceptionMessage.getMessage(DigestException.class), cause);}
}
