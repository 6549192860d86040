/*
 * Parameters reporting how installing a certificate went. getParam renders acceptno, errormsg and
 * issuccess from the current fields through a new BasicUrlParam. isSuccess is a String, so the
 * caller chooses its textual form.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class CertInstallCallBackRequest implements UrlParam {

	private String acceptNo;

	private String errorMsg;

	private String isSuccess;

	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("acceptno", acceptNo);
		urlParam.addParam("errormsg", errorMsg);
		urlParam.addParam("issuccess", isSuccess);
		return urlParam.getParam();
	}

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setIsSuccess(String isSuccess) {
		this.isSuccess = isSuccess;
	}
}
