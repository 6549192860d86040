/*
 * Reads the integer isSmsEnabled from a JSON object; a missing or non-numeric value fails with
 * ResponseDataException.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import org.json.JSONObject;

public class GetSmsEnabledResponse {
	/**
	 * Kept as the raw integer the server sends, not a boolean; it is 0 until parse sets it.
	 */
	private int isSmsEnabled;
	public int getIsSmsEnabled() {
		return isSmsEnabled;
	}
	public void setIsSmsEnabled(int isSmsEnabled) {
		this.isSmsEnabled = isSmsEnabled;
	}
	public static GetSmsEnabledResponse parse(JSONObject obj) throws ResponseDataException{
		try{
			GetSmsEnabledResponse r=new GetSmsEnabledResponse();
			r.setIsSmsEnabled(obj.getInt("isSmsEnabled"));
			return r;
		}catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
}
