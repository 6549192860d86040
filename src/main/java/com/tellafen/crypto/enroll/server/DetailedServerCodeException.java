package com.tellafen.crypto.enroll.server;

public final class DetailedServerCodeException extends ServerCodeException {
	
	public DetailedServerCodeException(int code, String message, String nextWhat) {
		super(code, message);
	} 
	
}
