/*
 * parse builds the reply from a JSONObject and turns any read failure into a ResponseDataException
 * carrying the original message.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import org.json.JSONObject;

/**
 * The reply to protectCert.do: result 1 is success, else message tells why.
 */
public class ProtectCertResponse {
	private int result;
	private String message;

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public static ProtectCertResponse parse(JSONObject obj)
			throws ResponseDataException {
		try {
			ProtectCertResponse r = new ProtectCertResponse();
			// getInt makes result required, so a missing result, or one org.json cannot read as a
			// number, fails the parse; optString gives an empty message when absent.
			r.result = obj.getInt("result");
			r.message = obj.optString("message");
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
}
