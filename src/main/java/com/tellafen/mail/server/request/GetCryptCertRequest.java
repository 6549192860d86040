package com.tellafen.mail.server.request;

/**
 * Encryption certificates by hash; nothing sets any field yet, so there are no parameters.
 */
public class GetCryptCertRequest implements UrlParam {

	@Override
	public String getParam() {
		return "";
	}

}
