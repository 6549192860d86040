package com.tellafen.mail.server.response;

/**
 * An attachment of a server mail; size is a number as text.
 */
public class Attachments {
	private int index;
	private String name;
	private String size;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
