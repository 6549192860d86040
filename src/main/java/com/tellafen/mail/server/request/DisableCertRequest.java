/*
 * Turns a checkCode and a disableCNs string into a URL-encoded form with exactly two fields.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DisableCertRequest implements UrlEncodedForm {
	private String checkCode;
	private String disableCNs;

	public String getCheckCode() {
		return checkCode;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public String getDisableCNs() {
		return disableCNs;
	}

	public void setDisableCNs(String disableCNs) {
		this.disableCNs = disableCNs;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// disableCNs goes out as a single value, exactly as set, with no encoding or splitting
		// here. Any list of names must already be joined into one string by the caller. checkCode
		// is added after it, also unchanged.
		param.add(new BasicNameValuePair("disableCNs", disableCNs));
		param.add(new BasicNameValuePair("checkCode", checkCode));
		return param;
	}

}
