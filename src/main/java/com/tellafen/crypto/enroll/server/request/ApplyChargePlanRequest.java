/*
 * Query parameters for /chargeplanApply.action, which send an acceptance number and a plan ID.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class ApplyChargePlanRequest implements UrlParam {
	
	private String acceptNo;
	
	private String planID;
	
	public String getAcceptNo() {
		return acceptNo;
	}

	/**
	 * Example: acceptNo "A1" and planID "P2" give "?acceptno=A1&planid=P2", though the pair order
	 * follows HashMap iteration and is not fixed.
	 */
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("acceptno", acceptNo);
		urlParam.addParam("planid", planID);
		return urlParam.getParam();
	}
	
	public String getPlanID() {
		return planID;
	}
	
	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}
	
	public void setPlanID(String planID) {
		this.planID = planID;
	}
	
}
