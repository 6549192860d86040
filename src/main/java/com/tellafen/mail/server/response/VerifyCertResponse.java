/*
 * Reads a numeric result code and a message from a certificate-check JSON reply.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import org.json.JSONObject;

public class VerifyCertResponse {

	/** 返回码. */
	private int reuslt;

	/** 错误信息. */
	private String errorMessage;

	/**
	 * Instantiates a new verify cert response.
	 */
	public VerifyCertResponse() {

	}

	public int getReuslt() {
		return reuslt;
	}

	public void setReuslt(int reuslt) {
		this.reuslt = reuslt;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public static VerifyCertResponse parse(JSONObject obj)
			throws ResponseDataException {
		try {
			VerifyCertResponse v = new VerifyCertResponse();
			// result is read as a string and then parsed. A value that parseInt can't read fails
			// the parse, just as a missing result or message does.
			v.setReuslt(Integer.parseInt(obj.getString("result")));
			v.setErrorMessage(obj.getString("message"));
			return v;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}

	}
}
