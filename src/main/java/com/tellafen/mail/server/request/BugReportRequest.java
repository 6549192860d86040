/*
 * Builds a two-field form with a crash report's file name and its full text.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One crash report (its file name and text), sent by CrashHandler.
 */
public class BugReportRequest implements UrlEncodedForm {
	private String fileName;
	private String content;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		// The content goes into a single form value with no splitting or size limit applied here,
		// so a large report is one large pair.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("fileName", fileName));
		param.add(new BasicNameValuePair("content", content));
		return param;
	}

}
