/*
 * Collects ten string fields for the combined account-and-certificate application and hands them
 * out as a name-value form, one pair per field. Callers fill the fields through the setters before
 * the request is sent. getForm only reads them, so it can be called more than once.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Applies for an account together with the certificate just made; signature signs a server random.
 */
public class ApplyCertAndUserRequest implements UrlEncodedForm {
	private String fullName;
	private String identityCard;
	private String phoneNumber;
	private String userName;
	private String isUnitUser;
	private String unitName;
	private String signCert;
	private String cryptCert;
	private String signature;
	private String phoneID;

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setIsUnitUser(String isUnitUser) {
		this.isUnitUser = isUnitUser;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setCryptCert(String cryptCert) {
		this.cryptCert = cryptCert;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		// Pairs are added in a fixed order, and a field that was never set still yields its pair,
		// with a null value.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("fullName", fullName));
		param.add(new BasicNameValuePair("identityCard", identityCard));
		param.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		param.add(new BasicNameValuePair("userName", userName));
		param.add(new BasicNameValuePair("isUnitUser", isUnitUser));
		param.add(new BasicNameValuePair("unitName", unitName));
		// Both certificates are carried as the strings the caller supplies; no certificate data is
		// converted or checked here.
		param.add(new BasicNameValuePair("signCert", signCert));
		param.add(new BasicNameValuePair("cryptCert", cryptCert));
		param.add(new BasicNameValuePair("signature", signature));
		param.add(new BasicNameValuePair("phoneID", phoneID));
		// A new list is built on every call, so a caller that changes it does not touch this
		// request's fields.
		return param;
	}

}
