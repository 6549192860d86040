/*
 * Builds the query for a certificate download whose purpose is given by downloadUsage. fullName,
 * phoneID and downloadUsage are always sent. The switch then adds only the extra fields that this
 * usage needs, so other fields may be set and still left out.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class GetUserCertRequest implements UrlParam {

	/**
	 * These are the values meant for downloadUsage. REGIST and DELAY share one branch in getParam.
	 */
	public static final int FINDBACK = 1;
	public static final int REGIST = 2;
	public static final int BIND = 3;
	public static final int DELAY = 4;
	public static final int OTHER = 5;

	private String fullName;

	private String phoneID;

	private String certCN;

	private String userCertRandom;

	private String cryptUserName;

	private String signature;

	/**
	 * Defaults to 0, which matches no constant; in that case only the three common parameters are
	 * sent.
	 */
	private int downloadUsage;

	private long auditId;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPhoneID() {
		return phoneID;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public String getUserCertRandom() {
		return userCertRandom;
	}

	public void setUserCertRandom(String userCertRandom) {
		this.userCertRandom = userCertRandom;
	}

	public String getCryptUserName() {
		return cryptUserName;
	}

	public void setCryptUserName(String cryptUserName) {
		this.cryptUserName = cryptUserName;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getDownloadUsage() {
		return downloadUsage;
	}

	public void setDownloadUsage(int downloadUsage) {
		this.downloadUsage = downloadUsage;
	}

	public long getAuditId() {
		return auditId;
	}

	public void setAuditId(long auditId) {
		this.auditId = auditId;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("fullName", fullName);
		param.addParam("phoneID", phoneID);
		param.addParam("downloadUsage", downloadUsage);
		// Example: BIND sends fullName, phoneID, downloadUsage=3 and cryptUserName. OTHER instead
		// adds signature and auditId.
		switch (downloadUsage) {
		case FINDBACK:
			param.addParam("certCN", certCN);
			break;
		case REGIST:
		case DELAY:
			param.addParam("userCertRandom", userCertRandom);
			break;
		case BIND:
			param.addParam("cryptUserName", cryptUserName);
			break;
		case OTHER:
			param.addParam("signature", signature);
			param.addParam("auditId", auditId);
			break;
		}
		return param.getParam();
	}

}
