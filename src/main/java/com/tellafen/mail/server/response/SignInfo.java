package com.tellafen.mail.server.response;

/**
 * Holds a certificate string and a three-state verification result in which null means not known.
 * isVerified treats null as false.
 */
public class SignInfo {
	
	private String cert;
	
	private Boolean verifyResult;

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}
	
	public Boolean getVerifyResult() {
		return verifyResult;
	}

	public void setVerifyResult(Boolean verifyResult) {
		this.verifyResult = verifyResult;
	}

	public boolean isVerified() {
		return verifyResult != null && verifyResult;
	}
	
}
