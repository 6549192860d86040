/*
 * Signals a symmetric encryption or decryption failure, with this class's ExceptionMessage text
 * and an optional cause.
 */
package com.tellafen.crypto.exception;

/**
 * 对称加解密异常
 */
public class SymCryptException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public SymCryptException() {super(ExceptionMessage.getMessage(SymCryptException.class));}
	public SymCryptException(Throwable cause) {super(ExceptionMessage.getMessage(SymCryptException.class), cause);}
}
