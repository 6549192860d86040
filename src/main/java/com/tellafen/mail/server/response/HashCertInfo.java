package com.tellafen.mail.server.response;

/**
 * An encryption certificate (Base64 DER) with the hash it is looked up by.
 */
public class HashCertInfo {
	private String hash;
	private String cert;

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}
}
