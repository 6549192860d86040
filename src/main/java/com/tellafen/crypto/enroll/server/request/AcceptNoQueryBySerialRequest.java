/*
 * Query parameters for looking up an application's accept number by serial number. The setters
 * fill three fields, and getParam renders them through BasicUrlParam under the keys serialnumber,
 * projectid and businesstype.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class AcceptNoQueryBySerialRequest implements UrlParam {

	private String serialNumber;

	private String projectID;

	private String businessType;

	/**
	 * A fresh BasicUrlParam is built on every call, so the string always reflects the current
	 * field values.
	 */
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("serialnumber", serialNumber);
		urlParam.addParam("projectid", projectID);
		urlParam.addParam("businesstype", businessType);
		return urlParam.getParam();
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}
}
