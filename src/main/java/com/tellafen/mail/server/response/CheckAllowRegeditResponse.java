/*
 * Reads two integer registration flags from a server JSON object, with fixed defaults for absent
 * keys.
 */
package com.tellafen.mail.server.response;

import org.json.JSONObject;

public class CheckAllowRegeditResponse {
	
	private int allowRegedit;
	private int registerEnabled;

	public int getAllowRegedit() {
		return allowRegedit;
	}

	public void setAllowRegedit(int allowRegedit) {
		this.allowRegedit = allowRegedit;
	}
	
	public int getRegisterEnabled() {
		return registerEnabled;
	}

	public void setRegisterEnabled(int registerEnabled) {
		this.registerEnabled = registerEnabled;
	}
	
	public static CheckAllowRegeditResponse parse(JSONObject obj){
		CheckAllowRegeditResponse r = new CheckAllowRegeditResponse();
		// The JSON key is all lowercase ("allowregedit"), unlike the field name. A missing or
		// non-numeric value gives 0 for this flag and 3 for registerEnabled.
		r.setAllowRegedit(obj.optInt("allowregedit", 0));
		r.setRegisterEnabled(obj.optInt("registerEnabled", 3));
		return r;
	}

}
