/*
 * Wraps a certificate string together with values derived from it once, in the constructor: the
 * serial number parsed from the certificate and written in decimal, a Base64 MD5 digest of the
 * string, and the string's length. Each setter overwrites only its own field, so changing cert
 * later leaves sn, hash and size describing the old string.
 */
package com.tellafen.mail.cache.model;

import android.content.Context;
import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.exception.CertException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CertInfo {

	private String sn;

	private String cert;

	private String hash;

	private int size;

	public CertInfo(Context context, String cert) throws CertException,
			NoSuchAlgorithmException {
		super();
		com.tellafen.crypto.Cert c = com.tellafen.crypto.Cert.Creator.create(context,
				cert);
		this.sn = c.getSerialNumber().toString(10);
		this.cert = cert;
		MessageDigest digester = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset, and flag 0 is Base64.DEFAULT, which wraps
		// long output and ends it with a newline.
		this.hash = Base64.encodeToString(digester.digest(this.cert.getBytes()),
				0);
		// Counts UTF-16 chars of the string, not encoded bytes.
		this.size = this.cert.length();
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
