/*
 * Query parameters carrying an acceptance number and a check code.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class CertDownloadRequest implements UrlParam {

	private String acceptNo;

	private String checkCode;

	public String getAcceptNo() {
		return acceptNo;
	}

	public String getCheckCode() {
		return checkCode;
	}

	/**
	 * Example: acceptNo "7" and checkCode "x y" give "?acceptno=7&checkcode=x%20y", with the pair
	 * order set by HashMap iteration.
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
