/*
 * Query parameters projectid and type for fetching a project's application form. getParam renders
 * the current field values into a new BasicUrlParam on every call.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class GetApplyFormRequest implements UrlParam {

	private String projectID;

	private String type;

	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("projectid", projectID);
		urlParam.addParam("type", type);
		return urlParam.getParam();
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public void setType(String type) {
		this.type = type;
	}
}
