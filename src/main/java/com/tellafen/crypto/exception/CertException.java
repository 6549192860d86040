/*
 * The only constructor takes a cause; the message is ExceptionMessage's text for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 证书编码或解码过程异常
 */
public class CertException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public CertException(Throwable cause) {super(ExceptionMessage.getMessage(CertException.class), cause);}
}
