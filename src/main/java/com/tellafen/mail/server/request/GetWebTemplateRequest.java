/*
 * Sends one integer, webTemplateID, as the only query parameter.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class GetWebTemplateRequest implements UrlParam {
	/**
	 * The accessors are named getTemplateID and setTemplateID, while the field and the query
	 * parameter are named webTemplateID.
	 */
	private int webTemplateID;

	public int getTemplateID() {
		return webTemplateID;
	}

	public void setTemplateID(int templateID) {
		this.webTemplateID = templateID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam p = new BasicUrlParam();
		p.addParam("webTemplateID", webTemplateID);
		return p.getParam();

	}
}
