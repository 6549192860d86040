/*
 * Asymmetric encryption or decryption failure, with or without a cause; the message comes from
 * ExceptionMessage for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 非对称加解密异常
 */
public class AsymCryptException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public AsymCryptException() {super(ExceptionMessage.getMessage(AsymCryptException.class));}
	public AsymCryptException(Throwable cause) {super(ExceptionMessage.getMessage(AsymCryptException.class), cause);}
}
