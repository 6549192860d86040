package com.tellafen.crypto.enroll.alipay;

/**
 * The outcome of a payment.
 */
public class Result {

	private final boolean success;

	public Result(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

}
