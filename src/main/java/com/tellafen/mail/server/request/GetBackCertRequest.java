/*
 * Builds the query that asks for a user's protected certificates from the user name, validate code
 * and phone ID.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * Lists the protected certificates that the validate code gives back.
 */
public class GetBackCertRequest implements UrlParam {
	private String userName;
	private String validateCode;
	private String phoneID;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setValidateCode(String validateCode) {
		this.validateCode = validateCode;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		// The three parameters go in the order userName, validateCode, phoneID. Unset values are
		// handed to addParam as null.
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("userName", userName);
		param.addParam("validateCode", validateCode);
		param.addParam("phoneID", phoneID);
		return param.getParam();
	}

}
