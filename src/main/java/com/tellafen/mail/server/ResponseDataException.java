package com.tellafen.mail.server;

/**
 * The server's reply is no JSON or lacks a field the client needs.
 */
public class ResponseDataException extends Exception {

	public ResponseDataException(String message) {
		super(message);
	}
}
