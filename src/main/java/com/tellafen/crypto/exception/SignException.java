/*
 * Signals a signing failure. ContainerPkcs11 throws it for an unsupported algorithm, a missing
 * signing key or a token error.
 */
package com.tellafen.crypto.exception;

/**
 * 签名异常
 */
public class SignException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public SignException() {super(ExceptionMessage.getMessage(SignException.class));}
	public SignException(Throwable cause) {super(ExceptionMessage.getMessage(SignException.class), cause);}
}
