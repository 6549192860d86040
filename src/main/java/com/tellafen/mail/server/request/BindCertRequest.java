/*
 * Builds the form that ties a device's two certificates, its ID and its model to the account found
 * by the check code. The setters only store strings, and getForm reads them into a new list.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Binds the certificates of a device to the account that the check code belongs to.
 */
public class BindCertRequest implements UrlEncodedForm {
	private String certCN;
	private String signCert;
	private String cryptCert;
	private String checkCode;
	private String deviceID;
	private String deviceModel;

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setCryptCert(String cryptCert) {
		this.cryptCert = cryptCert;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// The six pairs are always added in this order, and each field that was never set is sent
		// as a null value.
		param.add(new BasicNameValuePair("certCN", certCN));
		param.add(new BasicNameValuePair("signCert", signCert));
		param.add(new BasicNameValuePair("cryptCert", cryptCert));
		// checkCode selects the account on the server side, so it must be the code the bind check
		// accepted.
		param.add(new BasicNameValuePair("checkCode", checkCode));
		param.add(new BasicNameValuePair("deviceID", deviceID));
		param.add(new BasicNameValuePair("deviceModel", deviceModel));
		return param;
	}

}
