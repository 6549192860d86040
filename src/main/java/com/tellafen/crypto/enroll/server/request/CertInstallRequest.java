/*
 * Query parameters for /certInstall.action, which send six certificate installation fields,
 * including the certificate request text, through BasicUrlParam. EnrollClient.certInstall appends
 * the result to its URL and parses the reply.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class CertInstallRequest implements UrlParam {

	private String acceptNo;

	private String checkCode;

	private String certType;

	private String keyType;

	private String signAlgorithm;

	/**
	 * Sent as a query value, so characters such as "+" or "/" in Base64 text are percent-encoded
	 * ("+" becomes %2B) by BasicUrlParam.
	 */
	private String certReq;

	public String getAcceptNo() {
		return acceptNo;
	}

	public String getCertReq() {
		return certReq;
	}

	public String getCertType() {
		return certType;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public String getKeyType() {
		return keyType;
	}

	/**
	 * All six keys are lower-case names of the fields. Each call builds a new BasicUrlParam, so
	 * the output reflects the current field values.
	 */
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("acceptno", acceptNo);
		urlParam.addParam("checkcode", checkCode);
		urlParam.addParam("certtype", certType);
		urlParam.addParam("keytype", keyType);
		urlParam.addParam("signalgorithm", signAlgorithm);
		urlParam.addParam("certreq", certReq);
		return urlParam.getParam();
	}

	public String getSignAlgorithm() {
		return signAlgorithm;
	}

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setCertReq(String certReq) {
		this.certReq = certReq;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public void setSignAlgorithm(String signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
	}

}
