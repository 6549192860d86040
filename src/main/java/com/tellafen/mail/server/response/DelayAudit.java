package com.tellafen.mail.server.response;

/**
 * The audit state of a certificate renewal.
 */
public class DelayAudit extends ApplyAudit {
	private String certCN;

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}
}
