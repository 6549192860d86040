/*
 * Carries one mail-list row as private fields with a getter and setter each; nothing here parses,
 * checks or converts a value, so whatever fills it decides what the strings hold.
 */
package com.tellafen.mail.server.response;

/**
 * One row of a mail list.
 */
public class ListMailInfo {
	private int mailId;
	private String from;
	private String to;
	private String subject;
	/**
	 * sendDate, size, safeFlag and mailType are kept as text, so any sorting or arithmetic on them
	 * must parse them first.
	 */
	private String sendDate;
	private String size;
	private String safeFlag;
	private String mailType;
	private boolean attachmentFlag;
	private boolean unread;
	private int type;
	private Integer todoState;

	public int getMailId() {
		return mailId;
	}

	public void setMailId(int mailId) {
		this.mailId = mailId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSafeFlag() {
		return safeFlag;
	}

	public void setSafeFlag(String safeFlag) {
		this.safeFlag = safeFlag;
	}

	public String getMailType() {
		return mailType;
	}

	public void setMailType(String mailType) {
		this.mailType = mailType;
	}

	public boolean isAttachmentFlag() {
		return attachmentFlag;
	}

	public void setAttachmentFlag(boolean attachmentFlag) {
		this.attachmentFlag = attachmentFlag;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Integer getTodoState() {
		return todoState;
	}

	public void setTodoState(Integer todoState) {
		this.todoState = todoState;
	}
}
