/*
 * Builds the registration form from six caller-set strings: e-mail, full name, phone number,
 * identity card, check code and phone ID. The setters only store values, and getForm copies them
 * into a new list of pairs in a fixed order.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers a new account; checkCode is the code sent to phoneNumber.
 */
public class RegistRequest implements UrlEncodedForm {
	private String email;
	private String fullName;
	private String phoneNumber;
	private String identityCard;
	private String checkCode;
	private String phoneID;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		// Each pair is present whether or not its setter ran. An unset field is sent as a null
		// value.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("email", email));
		param.add(new BasicNameValuePair("fullName", fullName));
		param.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		param.add(new BasicNameValuePair("identityCard", identityCard));
		// checkCode must match what was sent to phoneNumber; this class does not check it.
		param.add(new BasicNameValuePair("checkCode", checkCode));
		param.add(new BasicNameValuePair("phoneID", phoneID));
		return param;
	}

}
