package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * Delivery and read status of a sent mail for each recipient.
 */
public class GetMailStatusRequest implements UrlParam {
	private int id;

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("id", id);
		return param.getParam();
	}

}
