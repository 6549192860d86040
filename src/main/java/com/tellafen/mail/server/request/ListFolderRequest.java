/*
 * Sends a single checkMail flag as the only query parameter.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class ListFolderRequest implements UrlParam {

	/**
	 * A boxed Boolean, so it stays null until setCheckMail runs, and getParam passes it on as it
	 * is.
	 */
	private Boolean checkMail;

	public Boolean getCheckMail() {
		return checkMail;
	}

	public void setCheckMail(Boolean checkMail) {
		this.checkMail = checkMail;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("checkMail", checkMail);
		return param.getParam();
	}

}
