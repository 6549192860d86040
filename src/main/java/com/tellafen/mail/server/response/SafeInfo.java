/*
 * Pairs a SignInfo with an EnvelopeInfo through plain getters and setters. Either may be null
 * until it is set.
 */
package com.tellafen.mail.server.response;

public class SafeInfo {
	
	private SignInfo signInfo;
	
	private EnvelopeInfo envelopeInfo;

	public SignInfo getSignInfo() {
		return signInfo;
	}

	public void setSignInfo(SignInfo signInfo) {
		this.signInfo = signInfo;
	}

	public EnvelopeInfo getEnvelopeInfo() {
		return envelopeInfo;
	}

	public void setEnvelopeInfo(EnvelopeInfo envelopeInfo) {
		this.envelopeInfo = envelopeInfo;
	}

		
}
