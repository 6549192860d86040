/*
 * Has only a no-argument constructor, so it never carries a cause; the message comes from
 * ExceptionMessage for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 没有与证书关联的容器
 */
public class CertDetachedContainerException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public CertDetachedContainerException() {super(ExceptionMessage.getMessage(CertDetachedContainerException.class));}
}
