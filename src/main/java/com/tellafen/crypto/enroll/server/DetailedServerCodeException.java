/*
 * Exception that carries a code, a message and an extra nextWhat string, which getNextWhat
 * returns.
 */
package com.tellafen.crypto.enroll.server;

public final class DetailedServerCodeException extends ServerCodeException {
	
	private final String nextWhat;
	
	public DetailedServerCodeException(int code, String message, String nextWhat) {
		super(code, message);
		this.nextWhat = nextWhat;
	} 
	
	public String getNextWhat() {
		return nextWhat;
	}
	
}
