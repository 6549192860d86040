/*
 * Holds one folder's id, name, counts and rank as plain fields with a getter and setter each;
 * nothing here checks or derives a value.
 */
package com.tellafen.mail.server.response;

/**
 * A mail folder with its counts; order ranks the system folders first.
 */
public class ListFolderInfo {
	private int id;
	private String name;
	/**
	 * The counts are plain ints with no check that unreadCount stays within mailCount, and both
	 * read 0 until set.
	 */
	private int mailCount;
	private int unreadCount;
	private int order;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMailCount() {
		return mailCount;
	}

	public void setMailCount(int mailCount) {
		this.mailCount = mailCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
