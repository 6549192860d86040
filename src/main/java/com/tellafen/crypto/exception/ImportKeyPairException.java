/*
 * Signals that importing a key pair failed, with the message ExceptionMessage holds for this class
 * and an optional cause.
 */
package com.tellafen.crypto.exception;

/**
 * 导入密钥对失败
 */
public class ImportKeyPairException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public ImportKeyPairException() {super(ExceptionMessage.getMessage(ImportKeyPairException.class));}
	public ImportKeyPairException(Throwable cause) {super(ExceptionMessage.getMessage(ImportKeyPairException.class), cause);}
}
