package com.tellafen.mail.server.response;

import org.json.JSONObject;

/**
 * The reply to activiteAccount.do; the client reads nothing from it.
 */
public class ActivateAccountResponse {

	public static ActivateAccountResponse parse(JSONObject obj) {
		return new ActivateAccountResponse();
	}
}
