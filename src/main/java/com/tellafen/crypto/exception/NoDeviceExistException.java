/*
 * Signals that no certificate device exists, using the message ExceptionMessage holds for this
 * class.
 */
package com.tellafen.crypto.exception;

/**
 * 数字证书设备不存在
 */
public class NoDeviceExistException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public NoDeviceExistException() {super(ExceptionMessage.getMessage(NoDeviceExistException.class));}
}
