package com.tellafen.mail.server;

import com.tellafen.crypto.enroll.server.ServerException;

/**
 * A request that did not reach the server or got a status other than 200. It is no
 * IOException, so HttpHandler's IOException handlers don't wrap it again.
 */
public class HttpException extends ServerException {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(int status, String message) {
		super(status, message);
	}
}
