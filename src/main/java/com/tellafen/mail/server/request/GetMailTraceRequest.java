/*
 * Builds a one-parameter query naming the mail whose path is wanted.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * The path a mail took, as a tree.
 */
public class GetMailTraceRequest implements UrlParam {
	private String mailId;

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		// mailId is kept as a String and passed on as it was set.
		param.addParam("mailId", mailId);
		return param.getParam();
	}

}
