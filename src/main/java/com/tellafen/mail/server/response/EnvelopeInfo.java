package com.tellafen.mail.server.response;

/**
 * Holds only an algorithm name and has no parsing of its own.
 */
public class EnvelopeInfo {
	
	private String alg;

	public String getAlg() {
		return alg;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}
	

}
