package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Checks the code sent for binding; the reply tells the account and its devices.
 */
public class BindRequest implements UrlEncodedForm {
	private String checkCode;

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("checkCode", checkCode));
		return param;
	}

}
