/*
 * Sends one value, smsWord, as the only query parameter built by BasicUrlParam. getParam uses
 * whatever setSmsWord last stored.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class CheckSensitiveWordsRequest implements UrlParam {
	private String smsWord;

	public String getSmsWord() {
		return smsWord;
	}

	public void setSmsWord(String smsWord) {
		this.smsWord = smsWord;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam p = new BasicUrlParam();

		p.addParam("smsWord", smsWord);
		return p.getParam();
	}
}
