package com.tellafen.mail.server.request;

/**
 * Checks the user details; nothing sets any field yet, so there are no parameters.
 */
public class CheckUserInfoRequest implements UrlParam {

	@Override
	public String getParam() {
		return "";
	}

}
