/*
 * Key pair generation failure, with or without a cause; the message comes from ExceptionMessage
 * for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 生成密钥对异常
 */
public class GenKeyPairException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public GenKeyPairException() {super(ExceptionMessage.getMessage(GenKeyPairException.class));}
	public GenKeyPairException(Throwable cause) {super(ExceptionMessage.getMessage(GenKeyPairException.class), cause);}
}
