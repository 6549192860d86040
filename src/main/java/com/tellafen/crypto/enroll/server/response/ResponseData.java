package com.tellafen.crypto.enroll.server.response;

import org.json.JSONObject;

/**
 * The reply envelope: "success" ("true" when the call went through), "msg" (the reason when it
 * did not) and the reply's own fields beside them.
 */
public class ResponseData {

	private String success;

	private String msg;

	private JSONObject data;

	public static ResponseData parse(JSONObject json) {
		ResponseData responseData = new ResponseData();
		responseData.success = json.optString("success");
		responseData.msg = json.optString("msg");
		responseData.data = json;
		return responseData;
	}

	public String getSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public JSONObject getData() {
		return data;
	}

}
