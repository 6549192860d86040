/*
 * Groups hash strings under the domain part of their email address and sends the whole map as one
 * JSON query parameter. addInfo can be called many times to build up entries before getParam
 * serialises them.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 只知道联系人的邮箱 邮箱hash
 */
public class GetCryptCertNewRequest implements UrlParam {

	private Map<String, List<String>> domain_hashes = new HashMap<String, List<String>>();

	public void addInfo(String email, String hash) {
		// A null or blank hash is dropped before the email is even looked at.
		if (hash == null || hash.trim().length() == 0) {
			return;
		}

		String domain = getDomain(email);
		// An email with no usable domain is dropped without notice. Duplicates are not filtered,
		// so one hash can appear twice under the same domain.
		if (domain != null) {
			if (!domain_hashes.containsKey(domain)) {
				List<String> hashes = new ArrayList<String>();
				domain_hashes.put(domain, hashes);
			}
			domain_hashes.get(domain).add(hash);

		}

	}

	private String getDomain(String email) {
		String s = null;
		if (email != null && email.trim().length() != 0) {
			String[] data = email.split("@");
			if (data.length == 2) {
				if (data[1].trim().length() != 0) {
					s = data[1].trim();
				}
			}
		}
		return s;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam p = new BasicUrlParam();
		try {
			Gson gson = new Gson();
			// For example, this sends {"x.com":["h1","h2"]}. If Gson throws, the stack trace is
			// printed and this parameter is left out of the query.
			p.addParam("domain_hashes", gson.toJson(domain_hashes).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p.getParam();
	}

}
