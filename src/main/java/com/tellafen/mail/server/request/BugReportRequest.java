package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A bug report; nothing sets any field yet, so the form is empty.
 */
public class BugReportRequest implements UrlEncodedForm {

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		return new ArrayList<NameValuePair>();
	}

}
