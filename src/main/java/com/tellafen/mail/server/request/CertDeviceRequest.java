/*
 * Collects six string values through setters, and getForm turns them into name/value pairs for a
 * URL-encoded form body. getForm reads the fields when it is called, so callers set them first;
 * the pairs keep a fixed order.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CertDeviceRequest implements UrlEncodedForm {

	private String userCert;

	private String deviceType;

	private String userPhoneID;

	private String userTokenID;

	private String requestBind;

	private String domain;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUserCert() {
		return userCert;
	}

	public void setUserCert(String userCert) {
		this.userCert = userCert;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getUserPhoneID() {
		return userPhoneID;
	}

	public void setUserPhoneID(String userPhoneID) {
		this.userPhoneID = userPhoneID;
	}

	public String getUserTokenID() {
		return userTokenID;
	}

	public void setUserTokenID(String userTokenID) {
		this.userTokenID = userTokenID;
	}

	public String getRequestBind() {
		return requestBind;
	}

	public void setRequestBind(String requestBind) {
		this.requestBind = requestBind;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// Only userCert goes through URLEncoder.encode, so characters such as '+', '/' and '='
		// become percent escapes (for example "+" becomes "%2B"). The other five fields are added
		// exactly as set.
		param.add(new BasicNameValuePair("userCert", URLEncoder
				.encode(userCert)));
		param.add(new BasicNameValuePair("deviceType", deviceType));
		param.add(new BasicNameValuePair("userPhoneID", userPhoneID));
		param.add(new BasicNameValuePair("userTokenID", userTokenID));
		param.add(new BasicNameValuePair("requestBind", requestBind));
		param.add(new BasicNameValuePair("domain", domain));

		// An ArrayList keeps insertion order, so the form fields come out in the order they were
		// added above.
		return param;
	}

}
