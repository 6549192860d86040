/*
 * Holds, per recipient, the address, status, notification and phone as text fields with plain
 * getters and setters; none is checked or converted here.
 */
package com.tellafen.mail.server.response;

/**
 * How far a sent mail got with one recipient.
 */
public class MailStatusInfo {
	private String to;
	/**
	 * status stays null until set, and nothing here limits it to a fixed set of values.
	 */
	private String status;
	private String notification;
	private String phone;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
