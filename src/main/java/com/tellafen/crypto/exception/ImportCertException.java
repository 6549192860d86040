/*
 * Certificate import failure, with an optional cause; the message is ExceptionMessage's entry for
 * this class.
 */
package com.tellafen.crypto.exception;

/**
 * 证书导入失败
 */
public class ImportCertException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public ImportCertException() {super(ExceptionMessage.getMessage(ImportCertException.class));}
	public ImportCertException(Throwable cause) {super(ExceptionMessage.getMessage(ImportCertException.class), cause);}
}
