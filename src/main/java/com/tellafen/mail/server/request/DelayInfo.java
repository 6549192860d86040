/*
 * Plain holder for a single certCN value, which InitRequest reads when it builds its query.
 */
package com.tellafen.mail.server.request;

public class DelayInfo {
	private String certCN;

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}
}
