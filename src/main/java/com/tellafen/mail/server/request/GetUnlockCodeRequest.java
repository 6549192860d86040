/*
 * Builds a three-field form with the name, identity card number and phone number used to request
 * an unlock code.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for the code that unlocks a certificate; the server sends it to the phone.
 */
public class GetUnlockCodeRequest implements UrlEncodedForm {
	private String fullName;
	private String identityCard;
	private String phoneNumber;

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		// All three pairs are added on each call in this order, and any field not set goes out as
		// a null value.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("fullName", fullName));
		param.add(new BasicNameValuePair("identityCard", identityCard));
		param.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		return param;
	}

}
