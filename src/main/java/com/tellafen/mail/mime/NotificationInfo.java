/*
 * Holds read-receipt state: whether the mail is a disposition-notification report, and the
 * Message-ID of the mail it acknowledges.
 */
package com.tellafen.mail.mime;

public class NotificationInfo {

	private String originMessageId;
	private boolean notification = false;

	public String getOriginMessageId() {
		return originMessageId;
	}

	public void setOriginMessageId(String originMessageId) {
		this.originMessageId = originMessageId;
	}

	public boolean getNotification() {
		return notification;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}
}
