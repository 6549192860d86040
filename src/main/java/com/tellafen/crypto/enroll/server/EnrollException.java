/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.tellafen.crypto.enroll.server;

public final class EnrollException extends Exception {
	
	public EnrollException(String detailMessage) {
		super(detailMessage);
	}

	public EnrollException(Throwable throwable) {
		super(throwable);
	}

}
