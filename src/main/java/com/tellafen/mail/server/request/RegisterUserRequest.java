/*
 * Builds the user registration form: the user, the phone number, both certificates, the signature
 * over the random, and the device type, key type and platform. The setters only store strings, and
 * getForm copies all eight into a new list in a fixed order.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers a user with the signed random and both certificates.
 */
public class RegisterUserRequest implements UrlEncodedForm {
	private String user;
	private String phoneNumber;
	private String signCert;
	private String signature;
	private String cryptCert;
	private String deviceType;
	private String keyType;
	private String platform;

	/**
	 * user is the only field with a getter, so callers can read back whom the request registers.
	 */
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setCryptCert(String cryptCert) {
		this.cryptCert = cryptCert;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		// All eight pairs are added on each call; a field never set yields a pair with a null
		// value.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("user", user));
		param.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		param.add(new BasicNameValuePair("signCert", signCert));
		// The signature sits between the two certificates in the form; this class carries it as
		// given and does not compute it.
		param.add(new BasicNameValuePair("signature", signature));
		param.add(new BasicNameValuePair("cryptCert", cryptCert));
		param.add(new BasicNameValuePair("deviceType", deviceType));
		param.add(new BasicNameValuePair("keyType", keyType));
		param.add(new BasicNameValuePair("platform", platform));
		return param;
	}

}
