/*
 * The checked exception for certificate operations. Its message is either given directly or looked
 * up in ExceptionMessage by exception class, and the cause's own message is kept separately as a
 * detail.
 */
package com.tellafen.crypto.exception;

/**
 * 数字证书操作异常
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**-----成员变量-----**/
	//详细异常信息
	private String detailMessage = "";
	
	/**-----构造函数-----**/
	public CryptoException() {super(ExceptionMessage.getMessage(CryptoException.class));}
	public CryptoException(Class<? extends Throwable> exClass) {super(ExceptionMessage.getMessage(exClass));}
	public CryptoException(Class<? extends Throwable> exClass, Throwable cause){
		super(ExceptionMessage.getMessage(exClass),cause);
		setDetailMessage(cause);
	}
	public CryptoException(String message) {super(message);}
	public CryptoException(String message, Throwable cause){
		super(message,cause);
		setDetailMessage(cause);
	}
	public CryptoException(Throwable cause){
		super(ExceptionMessage.getMessage(CryptoException.class), cause);
		setDetailMessage(cause);
	}
	
	/**-----get/set方法-----**/
	public String getDetailMessage() {
		return detailMessage;
	}
	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
	/**
	 * A null cause leaves the detail unchanged, but a cause whose getMessage returns null sets the
	 * detail to null.
	 */
	public void setDetailMessage(Throwable cause) {
		if(cause!=null)
			this.detailMessage = cause.getMessage();
	}
	
	/**
	 * 返回消息和详细信息的组合
	 */
	public String getMessageAndDetail() {
		// Appends the detail only when it is non-null and non-empty. For example, message "X" with
		// detail "timeout" gives "X: timeout"; otherwise only the message is returned.
		return (this.detailMessage == null || this.detailMessage.length() == 0)?this.getMessage():(this.getMessage()+": "+this.getDetailMessage());
	}
}
