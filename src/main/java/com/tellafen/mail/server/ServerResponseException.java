package com.tellafen.mail.server;

import com.tellafen.crypto.enroll.server.ServerCodeException;

/**
 * The server answered with a non-zero Result-Code header; the message is its errorMessage header.
 */
public class ServerResponseException extends ServerCodeException {

	public ServerResponseException(int code, String message) {
		super(code, message);
	}
}
