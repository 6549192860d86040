/*
 * Sends a mail id and an isServerDraft flag as two query parameters.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class GetMailInfoRequest implements UrlParam {

	private long id;
	/**
	 * Sent as an int that defaults to 0. id defaults to 0 as well, and both values are always
	 * included in the query.
	 */
	private int isServerDraft = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getIsServerDraft() {
		return isServerDraft;
	}

	public void setIsServerDraft(int isServerDraft) {
		this.isServerDraft = isServerDraft;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("id", id);
		param.addParam("isServerDraft", isServerDraft);
		return param.getParam();
	}

}
