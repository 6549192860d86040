/*
 * Sends certCN and phoneID as two query parameters. Both are added whether or not they were set,
 * and the values are read when getParam is called.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class GetPushEnabledRequest implements UrlParam {
	private String certCN;
	private String phoneID;

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public String getPhoneID() {
		return phoneID;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("certCN", certCN);
		param.addParam("phoneID", phoneID);
		return param.getParam();
	}

}
