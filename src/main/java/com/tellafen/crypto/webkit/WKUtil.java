package com.tellafen.crypto.webkit;

/**
 * The bridge's utility object, bound to its manager.
 */
public class WKUtil {

	private WKCertManager manager;

	public WKUtil(WKCertManager manager) {
		this.manager = manager;
	}

}
