package com.tellafen.mail.server;

import com.tellafen.crypto.Cert;

import java.io.Serializable;

/**
 * The logged-in user, as login.do described it, with the certificates used to log in. App keeps
 * it serialized; certificates can't be, so a context read back has none and the next automatic
 * login goes through the login screen.
 */
public class UserContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String user;
	private String email;
	private String lastLoginDate;
	private int unitId;
	private String userPin;
	private transient Cert signCert;
	private transient Cert cryptCert;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLastLoginDate(String lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public String getUserPin() {
		return userPin;
	}

	public void setUserPin(String userPin) {
		this.userPin = userPin;
	}

	public Cert getSignCert() {
		return signCert;
	}

	public void setSignCert(Cert signCert) {
		this.signCert = signCert;
	}

	public Cert getCryptCert() {
		return cryptCert;
	}

	public void setCryptCert(Cert cryptCert) {
		this.cryptCert = cryptCert;
	}
}
