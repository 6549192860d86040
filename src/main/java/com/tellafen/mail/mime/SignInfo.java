/*
 * Records one signer's result: the signer certificate as Base64 text, whether its signature
 * verified, and the exception if verification threw instead of returning false.
 */
package com.tellafen.mail.mime;

public class SignInfo {
	private String cert;
	private boolean verified;
	private Exception verifiedException;

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public Exception getVerifiedException() {
		return verifiedException;
	}

	public void setVerifiedException(Exception verifiedException) {
		this.verifiedException = verifiedException;
	}
}
