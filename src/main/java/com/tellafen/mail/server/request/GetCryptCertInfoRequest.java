package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;
import com.tellafen.mail.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The hashes of the encryption certificates of each address, sent as one comma-separated list.
 */
public class GetCryptCertInfoRequest implements UrlParam {
	private List<String> emails;

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("emails", StringUtil.getListString(emails));
		return param.getParam();
	}

}
