/*
 * Turns a server JSON object into up to two audit records: an application audit, and a delay audit
 * that also carries a certCN. parse() fills whichever of the two arrays is present and leaves the
 * other field null, so callers must null-check each getter.
 */
package com.tellafen.mail.server.response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyAuditResponse {
	
	private ApplyAudit applyAudit;
	private DelayAudit delayAudit;
	public ApplyAudit getApplyAudit() {
		return applyAudit;
	}
	public void setApplyAudit(ApplyAudit applyAudit) {
		this.applyAudit = applyAudit;
	}
	public DelayAudit getDelayAudit() {
		return delayAudit;
	}
	public void setDelayAudit(DelayAudit delayAudit) {
		this.delayAudit = delayAudit;
	}
	
	/**
	 * Builds the response from the "applyAudit" and "delayAudit" arrays. Only element 0 of each
	 * array is read. A missing or empty array leaves that audit null. Inside an element, a missing
	 * auditState reads as 0 and a missing text field reads as "" (org.json opt defaults).
	 */
	public static ApplyAuditResponse parse(JSONObject data){
		
		ApplyAuditResponse response = new ApplyAuditResponse();
		
		JSONArray array = data.optJSONArray("applyAudit");
		if(array!=null && array.length()>0){
			JSONObject item = array.optJSONObject(0);
			ApplyAudit audit = new ApplyAudit();
			audit.setAuditState(item.optInt("auditState"));
			audit.setAuditMessage(item.optString("auditMessage"));
			response.setApplyAudit(audit);
		}
		
		// The array variable is reused here, so the applyAudit element must already be consumed
		// before this reassignment.
		array = data.optJSONArray("delayAudit");
		if(array != null && array.length()>0){
			JSONObject item = array.optJSONObject(0);
			DelayAudit audit = new DelayAudit();
			audit.setAuditState(item.optInt("auditState"));
			audit.setAuditMessage(item.optString("auditMessage"));
			audit.setCertCN(item.optString("certCN"));
			response.setDelayAudit(audit);
		}
		
		return response;
	}

}
