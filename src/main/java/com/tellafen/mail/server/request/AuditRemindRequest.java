/*
 * Builds a two-field form naming the unit to remind and the text of the reminder.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reminds the auditors of a unit of a pending application.
 */
public class AuditRemindRequest implements UrlEncodedForm {
	private String unitName;
	private String remindContent;

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public void setRemindContent(String remindContent) {
		this.remindContent = remindContent;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		// Both pairs are always added, even when a setter was never called, in which case the
		// value is null.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("unitName", unitName));
		param.add(new BasicNameValuePair("remindContent", remindContent));
		return param;
	}

}
