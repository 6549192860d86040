/*
 * Holds one otherAudit entry's audit id, audit state and certificate name, as InitResponse fills
 * them from the auditStates object. Missing fields become 0 or the empty string.
 */
package com.tellafen.mail.server.response;

public class OtherAudit {
	private long auditId;
	private int auditState;
	private String certCN;

	public int getAuditState() {
		return auditState;
	}

	public void setAuditState(int auditState) {
		this.auditState = auditState;
	}

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public long getAuditId() {
		return auditId;
	}

	public void setAuditId(long auditId) {
		this.auditId = auditId;
	}

}
