/*
 * Holds the result of parsing one mail: the underlying MimeMessage, the decoded text and HTML
 * bodies, attachments keyed by file name, and the envelope, signature and read-receipt details
 * that MailParser fills in through the setters. Header accessors read straight from the
 * MimeMessage on each call, so setMimeMessage must come before any of them. Address getters pass
 * each address through UserEmailInfo.parseOne and join lists with commas.
 */
package com.tellafen.mail.mime;

import com.tellafen.mail.server.response.EnvelopeInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MailInfo {
	private MimeMessage mimeMessage;

	private String textContent;
	private String htmlContent;

	/**
	 * Keyed by decoded file name, so a second attachment with the same name replaces the first.
	 * HashMap iteration order is not defined, so index-based access follows no fixed order.
	 */
	private Map<String, AttachmentInfo> attachments = new HashMap<String, AttachmentInfo>();

	private EnvelopeInfo envelopeInfo;
	/**
	 * Null until a signature has been processed. Any non-null list, even an empty one, marks the
	 * mail as signed.
	 */
	private List<SignInfo> signInfoes;
	/** Set when the mail is a disposition-notification report, a read receipt. */
	private NotificationInfo notificationInfo;

	public String getTextContent() {
		return textContent;
	}

	public boolean hasTextContent() {
		return textContent != null;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public boolean hasHtmlContent() {
		return htmlContent != null;
	}

	public boolean hasAttachment() {
		return attachments.size() != 0;
	}

	public int getAttachmentCount() {
		return attachments.size();
	}

	/**
	 * The index counts into a fresh list built in the map's iteration order, so an index is only
	 * stable while the map is unchanged. Out-of-range indexes throw from List.get.
	 */
	public AttachmentInfo getAttachment(int index) {
		return getAttachmentList(null).get(index);
	}

	public void putAttachment(String name, AttachmentInfo info) {
		attachments.put(name, info);
	}

	public AttachmentInfo getAttachment(String name) {
		return attachments.get(name);
	}

	/**
	 * Copies every attachment except the one stored under excludeName. Passing null excludes
	 * nothing, because equals(null) is false for each non-null name.
	 */
	public List<AttachmentInfo> getAttachmentList(String excludeName) {
		List<AttachmentInfo> list = new ArrayList<AttachmentInfo>();
		for (String name : attachments.keySet()) {
			if (!name.equals(excludeName)) {
				list.add(attachments.get(name));
			}
		}
		return list;
	}

	public boolean IsSigned() {
		return signInfoes != null;
	}

	public boolean IsEnveloped() {
		return envelopeInfo != null;
	}

	/**
	 * Returns 0 rather than failing when no signature was processed.
	 */
	public int getSignInfoCount() {
		if (signInfoes == null) {
			return 0;
		} else {
			return signInfoes.size();
		}
	}

	/**
	 * Returns null when unsigned; otherwise the index must be below getSignInfoCount().
	 */
	public SignInfo getSignInfo(int index) {
		if (signInfoes == null) {
			return null;
		} else {
			return signInfoes.get(index);
		}
	}

	public MimeMessage getMessage() {
		return mimeMessage;
	}

	/**
	 * Uses only the first From address. A missing or empty From header yields an empty string
	 * rather than null.
	 */
	public String getFrom() throws MessagingException {
		Address[] addresses = mimeMessage.getFrom();
		if (addresses == null) {
			return "";
		}
		if (addresses != null && addresses.length == 0) {
			return "";
		}
		String adress = addresses[0].toString();
		return UserEmailInfo.parseOne(adress).toString();
	}

	public Address[] getTo() throws MessagingException {
		return mimeMessage.getRecipients(MimeMessage.RecipientType.TO);
	}

	public Address[] getCc() throws MessagingException {
		return mimeMessage.getRecipients(MimeMessage.RecipientType.CC);
	}

	public Address[] getBcc() throws MessagingException {
		return mimeMessage.getRecipients(MimeMessage.RecipientType.BCC);
	}

	public String getToString() throws MessagingException {
		Address[] recs = mimeMessage.getRecipients(MimeMessage.RecipientType.TO);
		return addressesToString(recs);
	}

	public String getCcString() throws MessagingException {
		Address[] recs = mimeMessage.getRecipients(MimeMessage.RecipientType.CC);
		return addressesToString(recs);
	}

	public String getBccString() throws MessagingException {
		Address[] recs = mimeMessage.getRecipients(MimeMessage.RecipientType.BCC);
		return addressesToString(recs);
	}

	/**
	 * Example: TO recipients a and b give "a,b", after each passes through UserEmailInfo.parseOne.
	 * Null or empty input gives an empty string.
	 */
	private String addressesToString(Address[] recs) {
		if (recs == null) {
			return "";
		} else if (recs != null && recs.length == 0) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (Address rec : recs) {
				if (sb.length() != 0) {
					sb.append(",");
				}
				sb.append(UserEmailInfo.parseOne(rec.toString()).toString());
			}
			return sb.toString();
		}
	}

	public String getSubject() throws MessagingException {
		return mimeMessage.getSubject();
	}

	public Date getDate() throws MessagingException {
		return mimeMessage.getSentDate();
	}
	
	public String getMailer() throws MessagingException {
		// Only the first header value is returned, and a missing header gives an empty string.
		String[] mailer = mimeMessage.getHeader("X-mailer");
		return mailer == null || mailer.length == 0 ? "" : mailer[0];
	}
	
	public String getMimeVersion() throws MessagingException {
		String[] version = mimeMessage.getHeader("MIME-Version");
		return version == null || version.length == 0 ? "" : version[0];
	}

	/**
	 * Returns the same object as getMessage().
	 */
	public MimeMessage getMimeMessage() {
		return mimeMessage;
	}

	public void setMimeMessage(MimeMessage mimeMessage) {
		this.mimeMessage = mimeMessage;
	}

	public EnvelopeInfo getEnvelopeInfo() {
		return envelopeInfo;
	}

	public List<SignInfo> getSignInfoes() {
		return signInfoes;
	}

	public void setSignInfoes(List<SignInfo> signInfoes) {
		this.signInfoes = signInfoes;
	}

	public void setEnvelopeInfo(EnvelopeInfo envelopeInfo) {
		this.envelopeInfo = envelopeInfo;
	}

	public NotificationInfo getNotificationInfo() {
		return notificationInfo;
	}

	public void setNotificationInfo(NotificationInfo notificationInfo) {
		this.notificationInfo = notificationInfo;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}
}
