/*
 * Builds the form that binds an existing account to a pair of certificates, passing the caller's
 * strings unchanged.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Binds an existing account to the certificates; the server sends an activation code.
 */
public class BindAccountRequest implements UrlEncodedForm {
	private String userName;
	private String signCert;
	private String cryptCert;
	private String phoneID;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setCryptCert(String cryptCert) {
		this.cryptCert = cryptCert;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		// Order is userName, signCert, cryptCert, phoneID. Every pair is present on each call, and
		// unset fields give null values. The list is built anew each time.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("userName", userName));
		param.add(new BasicNameValuePair("signCert", signCert));
		param.add(new BasicNameValuePair("cryptCert", cryptCert));
		param.add(new BasicNameValuePair("phoneID", phoneID));
		return param;
	}

}
