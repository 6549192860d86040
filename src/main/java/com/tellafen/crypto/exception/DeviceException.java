/*
 * Base device error; DeviceOpenException extends it, so catching this type also catches open
 * failures.
 */
package com.tellafen.crypto.exception;

/**
 * 设备异常
 */
public class DeviceException extends CryptoException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public DeviceException() {super(ExceptionMessage.getMessage(DeviceException.class));}
	public DeviceException(Throwable cause) {super(ExceptionMessage.getMessage(DeviceException.class), cause);}
	/**
	 * These two constructors take the caller's own message instead of the ExceptionMessage text.
	 */
	public DeviceException(String message) {super(message);}
	public DeviceException(String message, Throwable cause) {super(message, cause);}
}
