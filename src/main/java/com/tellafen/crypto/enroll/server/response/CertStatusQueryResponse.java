/*
 * Reads the single "certStatus" string from a JSON reply into a CertStatusQueryResponse.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.EnrollException;

import org.json.JSONObject;

public class CertStatusQueryResponse {
	private String certStatus;
	
	public static CertStatusQueryResponse parse(JSONObject json) throws EnrollException {
		try {
			CertStatusQueryResponse request = new CertStatusQueryResponse();
			
			request.setCertStatus(json.getString("certStatus"));
			
			return request;
		} catch (Exception e) {
			// A missing "certStatus" key or a null reply object becomes an EnrollException
			// carrying only the original message.
			throw new EnrollException(e.getMessage());
		}
	}

	public String getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}
	
}
