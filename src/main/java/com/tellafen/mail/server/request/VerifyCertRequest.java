/*
 * Supplies the URL parameter string for a certificate check, built by BasicUrlParam from cert and
 * username.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

/**
 * 校验证书是否已在服务器上激活。
 */
public class VerifyCertRequest implements UrlParam {

	private String cert;
	private String username;

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Adds cert before username, so the string holds them in that order; how the values are joined
	 * and escaped is left to BasicUrlParam.
	 */
	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("cert", cert);
		param.addParam("username", username);
		return param.getParam();
	}
}
