/*
 * Has only a no-argument constructor, so configuration failures carry no cause; the message comes
 * from ExceptionMessage.
 */
package com.tellafen.crypto.exception;

/**
 * 加载密码库配置异常
 */
public class CryptoConfigException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public CryptoConfigException() {super(ExceptionMessage.getMessage(CryptoConfigException.class));}
}
