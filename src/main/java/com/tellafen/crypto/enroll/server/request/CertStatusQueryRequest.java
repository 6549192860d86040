/*
 * Query parameters for /certStatusQuery.action, carrying only the acceptance number.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class CertStatusQueryRequest implements UrlParam {

	private String acceptNo;

	public String getAcceptNo() {
		return acceptNo;
	}

	/**
	 * A null acceptNo yields "", so the URL carries no query at all.
	 */
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("acceptno", acceptNo);
		return urlParam.getParam();
	}

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}
}
