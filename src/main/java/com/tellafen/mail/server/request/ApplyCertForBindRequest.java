package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * Applies for a certificate to bind; the reply names the encryption user.
 */
public class ApplyCertForBindRequest implements UrlParam {
	private String phoneID;

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("phoneID", phoneID);
		return param.getParam();
	}

}
