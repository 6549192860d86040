package com.tellafen.crypto.enroll.alipay;

/**
 * The payment's result could not be read.
 */
public class ResultDataParseException extends Exception {

	public ResultDataParseException(String message) {
		super(message);
	}

}
