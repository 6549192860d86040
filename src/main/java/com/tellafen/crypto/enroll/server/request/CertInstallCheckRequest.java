/*
 * Query parameters for /certInstallCheck.action, which EnrollClient.certInstallCheck sends without
 * reading the reply.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class CertInstallCheckRequest implements UrlParam {

	private String acceptNo;
	
	private String checkCode;

	public String getAcceptNo() {
		return acceptNo;
	}

	public String getCheckCode() {
		return checkCode;
	}
	
	/**
	 * Renders acceptno and checkcode through BasicUrlParam; a field that is still null is left out
	 * of the value pairs.
	 */
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("acceptno", acceptNo);
		urlParam.addParam("checkcode", checkCode);
		return urlParam.getParam();
	}

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}
	
	

}
