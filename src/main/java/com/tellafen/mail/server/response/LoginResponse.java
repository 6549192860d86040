package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import org.json.JSONObject;

/**
 * The reply to login.do: state "0" lets the user in; the rest describes the account.
 */
public class LoginResponse {
	private String state;
	private String name;
	private String user;
	private String email;
	private String lastLoginDate;
	private int unitId;

	public String getState() {
		return state;
	}

	public String getName() {
		return name;
	}

	public String getUser() {
		return user;
	}

	public String getEmail() {
		return email;
	}

	public String getLastLoginDate() {
		return lastLoginDate;
	}

	public int getUnitId() {
		return unitId;
	}

	/**
	 * state is required; the other fields are empty (0 for unitId) when absent.
	 */
	public static LoginResponse parse(JSONObject obj) throws ResponseDataException {
		try {
			LoginResponse r = new LoginResponse();
			r.state = obj.getString("state");
			r.name = obj.optString("name");
			r.user = obj.optString("user");
			r.email = obj.optString("email");
			r.lastLoginDate = obj.optString("lastLoginDate");
			r.unitId = obj.optInt("unitId");
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
}
