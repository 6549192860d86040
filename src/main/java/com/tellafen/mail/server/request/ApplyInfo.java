package com.tellafen.mail.server.request;

/**
 * A certificate application made on this phone: who applied and for which certificate.
 */
public class ApplyInfo {
	private String fullName;
	private String certCN;
	private String userRandom;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public String getUserRandom() {
		return userRandom;
	}

}
