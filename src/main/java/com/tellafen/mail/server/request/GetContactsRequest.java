/*
 * Builds the address-book query: which book to read and the time after which changes are wanted.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * The public (unit) or the private address book, changed since lastUpdated.
 */
public class GetContactsRequest implements UrlParam {
	private boolean isPublic;
	private String lastUpdated;

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		// The flag is sent under the name public, not isPublic. An unset request sends false.
		param.addParam("public", isPublic);
		param.addParam("lastUpdated", lastUpdated);
		return param.getParam();
	}

}
