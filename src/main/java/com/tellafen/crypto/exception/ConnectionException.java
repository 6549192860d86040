/*
 * A device connection failure; both constructors use the text registered for ConnectionException
 * in ExceptionMessage, and one also takes a cause.
 */
package com.tellafen.crypto.exception;

/**
 * 设备连接异常
 */
public class ConnectionException extends DeviceException {
	private static final long serialVersionUID = 1L;
	
	/**-----构造函数-----**/	
	public ConnectionException() {super(ExceptionMessage.getMessage(ConnectionException.class), null);}
	public ConnectionException(Throwable cause) {super(ExceptionMessage.getMessage(ConnectionException.class), cause);}
}
