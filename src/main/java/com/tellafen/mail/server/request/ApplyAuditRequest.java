/*
 * Builds the audit-state query from the stored ApplyInfo and the phone ID.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * The audit state of an application, named as in InitRequest: "fullName,userRandom".
 */
public class ApplyAuditRequest implements UrlParam {
	private ApplyInfo applyInfo;
	private String phoneID;

	public void setApplyInfo(ApplyInfo applyInfo) {
		this.applyInfo = applyInfo;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		// Without an ApplyInfo the applyInfo parameter is left out. A missing userRandom becomes
		// an empty tail, so full name X with no random gives "X,".
		if (applyInfo != null) {
			String userRandom = applyInfo.getUserRandom();
			param.addParam("applyInfo", applyInfo.getFullName() + ","
					+ (userRandom == null ? "" : userRandom));
		}
		param.addParam("phoneID", phoneID);
		return param.getParam();
	}

}
