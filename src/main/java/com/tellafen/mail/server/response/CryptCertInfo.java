package com.tellafen.mail.server.response;

import java.util.List;

/**
 * The hashes of the encryption certificates of one address.
 */
public class CryptCertInfo {
	private String email;
	private List<String> hashes;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public List<String> getHashes() {
		return hashes;
	}

	public void setHashes(List<String> hashes) {
		this.hashes = hashes;
	}
}
