/*
 * Builds the query string for account activation from five caller-set values, in the fixed order
 * userName, activiteCode, isNewCert, signature, phoneID.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * Activates a bound account with the code the server sent; signature signs that code.
 */
public class ActivateAccountRequest implements UrlParam {
	private String userName;
	private String activiteCode;
	private String isNewCert;
	private String signature;
	private String phoneID;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setActiviteCode(String activiteCode) {
		this.activiteCode = activiteCode;
	}

	public void setIsNewCert(String isNewCert) {
		this.isNewCert = isNewCert;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		// Fields that were never set stay null and go to addParam as they are; nothing here checks
		// that a value is present.
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("userName", userName);
		// The parameter name is the string given here, so renaming the field changes nothing on
		// the wire.
		param.addParam("activiteCode", activiteCode);
		param.addParam("isNewCert", isNewCert);
		param.addParam("signature", signature);
		param.addParam("phoneID", phoneID);
		return param.getParam();
	}

}
