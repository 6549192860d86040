/*
 * Checked exception from a code and message; only the message reaches Exception.
 */
package com.tellafen.crypto.enroll.server;

public class ServerCodeException extends Exception {
	
	public ServerCodeException(int code, String message) {
		super(message);
	} 
	
}
