package com.tellafen.mail.server.response;

/**
 * The audit state of a certificate application: 0 rejected, 1 approved, else pending.
 */
public class ApplyAudit {
	private int auditState;
	private String auditMessage;

	public int getAuditState() {
		return auditState;
	}

	public void setAuditState(int auditState) {
		this.auditState = auditState;
	}

	public String getAuditMessage() {
		return auditMessage;
	}

	public void setAuditMessage(String auditMessage) {
		this.auditMessage = auditMessage;
	}
}
