package com.tellafen.mail.server.response;

/**
 * Holds an algorithm name, and for a mail decrypted here the Base64 certificate it was decrypted
 * with; it has no parsing of its own.
 */
public class EnvelopeInfo {
	
	private String alg;

	private String cert;

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public String getAlg() {
		return alg;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}
	

}
