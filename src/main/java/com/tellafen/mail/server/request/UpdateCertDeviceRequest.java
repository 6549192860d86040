/*
 * Builds a URL-encoded form that pairs a certificate common name and check code with a device id
 * and model.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class UpdateCertDeviceRequest implements UrlEncodedForm {

	/**
	 * All four values are sent exactly as set; nothing is validated or encoded here.
	 */
	private String certCN;
	private String checkCode;
	private String deviceID;
	private String deviceModel;
	
	public String getCertCN() {
		return certCN;
	}
	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}
	public String getCheckCode() {
		return checkCode;
	}
	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}
	public String getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	public String getDeviceModel() {
		return deviceModel;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	/**
	 * Always returns four pairs in a fixed order, with a pair for each field even when its value
	 * is still null.
	 */
	@Override
	public List<NameValuePair> getForm() throws HttpException, JSONException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("certCN", certCN));
		param.add(new BasicNameValuePair("checkCode", checkCode));
		param.add(new BasicNameValuePair("deviceID", deviceID));
		param.add(new BasicNameValuePair("deviceModel", deviceModel));
		return param;
	}

}
