package com.tellafen.mail.server;

/**
 * Result-Code 201: the session is gone and ServerManager logs in again. The reply's
 * randomString is handed in but not used: the new login fetches a fresh random.
 */
public class SessionInvalidException extends ServerResponseException {

	public SessionInvalidException(int code, String message, String randomString) {
		super(code, message);
	}
}
