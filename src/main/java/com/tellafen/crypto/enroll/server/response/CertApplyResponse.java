/*
 * Wraps the accept number a CA assigned to an application; instances are filled only through
 * parse.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.EnrollException;

import org.json.JSONObject;

public class CertApplyResponse {
	private String acceptNo;

	/**
	 * Reads the accept number the CA gave the application.
	 */
	public static CertApplyResponse parse(JSONObject json) throws EnrollException {
		try {
			CertApplyResponse response = new CertApplyResponse();
			response.acceptNo = json.getString("acceptNo");
			return response;
		} catch (Exception e) {
			// Any failure, such as a missing acceptNo key or a null json, is rethrown as
			// EnrollException carrying only the message, not the original exception.
			throw new EnrollException(e.getMessage());
		}
	}

	public String getAcceptNo() {
		return acceptNo;
	}

}
