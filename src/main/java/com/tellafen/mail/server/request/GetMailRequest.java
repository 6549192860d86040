/*
 * Builds the query for fetching a mail by id. type chooses what to fetch using the TYPE_
 * constants, and attachmentIndex picks an attachment.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class GetMailRequest implements UrlParam {

	/**
	 * type has no initialiser, so it is 0 until setType runs, and 0 matches none of these
	 * constants.
	 */
	public static final int TYPE_MAIL = 1;
	public static final int TYPE_CONTENT = 2;
	public static final int TYPE_ATTACHMENT = 3;
	private long id;
	private int type;
	private int attachmentIndex;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAttachmentIndex() {
		return attachmentIndex;
	}

	public void setAttachmentIndex(int attachmentIndex) {
		this.attachmentIndex = attachmentIndex;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("id", id);
		param.addParam("type", type);
		// attachmentIndex is sent for every type, not only TYPE_ATTACHMENT, and it defaults to 0.
		param.addParam("attachmentIndex", attachmentIndex);
		return param.getParam();
	}

}
