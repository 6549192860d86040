package com.tellafen.mail.server.response;

/**
 * An unread mail: its id and size.
 */
public class UnreadMailInfo {
	private int id;
	private String size;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
