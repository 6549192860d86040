/*
 * Builds a one-parameter query naming the template document to download.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * Downloads a mail template document.
 */
public class GetTemplateRequest implements UrlParam {
	private int templateID;

	public void setTemplateID(int templateID) {
		this.templateID = templateID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		// An unset templateID stays at Java's default of 0 and is passed on as such.
		param.addParam("templateID", templateID);
		return param.getParam();
	}

}
