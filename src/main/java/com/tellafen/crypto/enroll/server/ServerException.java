package com.tellafen.crypto.enroll.server;

/**
 * Checked exception; both constructors pass only the message text to Exception.
 */
public class ServerException extends Exception {

	public ServerException(int status, String message) {
		super(message);
	} 
	
	public ServerException(String detail) {
		super(detail);
	} 
	
}
