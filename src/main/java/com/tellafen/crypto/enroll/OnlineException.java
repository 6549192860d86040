package com.tellafen.crypto.enroll;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

/**
 * 在线业务办理异常: the error of every online enrolment call; the reason the user sees is the
 * detail message.
 */
public class OnlineException extends CryptoException {

	static {
		ExceptionMessage.setMessage(OnlineException.class, "在线业务办理异常");
	}

	public OnlineException() {
		super(OnlineException.class);
	}

}
