/*
 * Open failure; as a DeviceException subclass it is also caught by a catch of DeviceException, and
 * its message comes from ExceptionMessage for this class.
 */
package com.tellafen.crypto.exception;

/**
 * 设备打开错误
 */
public class DeviceOpenException extends DeviceException {
	private static final long serialVersionUID = 1L;

	/**-----构造函数-----**/
	public DeviceOpenException() {super(ExceptionMessage.getMessage(DeviceOpenException.class));}
	public DeviceOpenException(Throwable cause) {super(ExceptionMessage.getMessage(DeviceOpenException.class), cause);}
}
