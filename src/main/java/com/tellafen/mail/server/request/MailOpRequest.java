/*
 * Describes one operation on a set of mails and builds its URL-encoded form. The ids and a numeric
 * type code are always sent, a target folder only when one is set, and the attachment name and
 * type only for attachment operations.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MailOpRequest implements UrlEncodedForm {

	/**
	 * Operation codes stored in type and sent as their decimal text, so MOVE is sent as "3".
	 */
	public static final int DELETE = 1;
	public static final int DEEP_DELETE = 2;
	public static final int MOVE = 3;
	public static final int MARK_READ = 4;
	public static final int ATTACHEMENT = 5;
	public static final int TO_DO = 6;
	public static final int DONE = 7;

	public static final String DOWNLOAD_ATTACHEMENT = "1";
	public static final String OPEN_ATTACHEMENT = "2";

	private int type;
	private String mailIds;
	/**
	 * Left null unless set, in which case no targetFid pair is sent.
	 */
	private String targetFid = null;
	private String aname;
	private String atype;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMailIds() {
		return mailIds;
	}

	public void setMailIds(String mailIds) {
		this.mailIds = mailIds;
	}

	public String getTargetFid() {
		return targetFid;
	}

	public void setTargetFid(String targetFid) {
		this.targetFid = targetFid;
	}

	public String getAname() {
		return aname;
	}

	public void setAname(String aname) {
		this.aname = aname;
	}

	public String getAtype() {
		return atype;
	}

	public void setAtype(String atype) {
		this.atype = atype;
	}

	public List<NameValuePair> getForm() throws HttpException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("ids", mailIds));
		param.add(new BasicNameValuePair("type", "" + type));
		if (targetFid != null)
			param.add(new BasicNameValuePair("targetFid", targetFid));
		// Only when type is ATTACHEMENT (5) are aname and atype added; for any other code they are
		// left out even if set.
		if (ATTACHEMENT == type) {
			param.add(new BasicNameValuePair("aname", aname));
			param.add(new BasicNameValuePair("atype", atype));
		}

		return param;
	}

}
