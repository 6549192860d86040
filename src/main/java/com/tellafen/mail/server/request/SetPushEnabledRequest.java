/*
 * Builds a URL-encoded form from a user certificate, a phone id and a push flag.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetPushEnabledRequest implements UrlEncodedForm {

	private String userCert;
	private String userPhoneID;
	/**
	 * Sent as its decimal text, for example 1 becomes "1"; the value is not range-checked here.
	 */
	private int isPushEnabled;
	
	public String getUserCert() {
		return userCert;
	}
	public void setUserCert(String userCert) {
		this.userCert = userCert;
	}
	
	public String getUserPhoneID() {
		return userPhoneID;
	}
	public void setUserPhoneID(String userPhoneID) {
		this.userPhoneID = userPhoneID;
	}
	
	public int getIsPushEnabled() {
		return isPushEnabled;
	}

	public void setIsPushEnabled(int isPushEnabled) {
		this.isPushEnabled = isPushEnabled;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// Only userCert is run through the one-argument URLEncoder.encode, which uses the platform
		// default charset and fails on null, so userCert must be set first.
		param.add(new BasicNameValuePair("userCert", URLEncoder.encode(userCert)));
		param.add(new BasicNameValuePair("userPhoneID", userPhoneID));
		param.add(new BasicNameValuePair("isPushEnabled", ""+ isPushEnabled));
		return param;
	}

}
