/*
 * Format failure; it extends CryptoException, not DeviceException, so a catch of DeviceException
 * does not catch it.
 */
package com.tellafen.crypto.exception;

/**
 * 设备格式化异常
 */
public class FormatDeviceException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public FormatDeviceException() {super(ExceptionMessage.getMessage(FormatDeviceException.class));}
	public FormatDeviceException(Throwable cause) {super(ExceptionMessage.getMessage(FormatDeviceException.class), cause);}
}
