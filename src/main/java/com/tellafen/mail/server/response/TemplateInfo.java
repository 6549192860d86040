/*
 * Holds a template's id, name, digest and two archive settings, filled either all at once through
 * the five-argument constructor or one by one through setters after the empty one.
 */
package com.tellafen.mail.server.response;

/**
 * A mail template.
 */
public class TemplateInfo {
	private int templateID;
	private String name;
	private String digest;
	/**
	 * archiveisForced is kept as text, not a boolean, so callers compare its string value
	 * themselves; it stays null until set.
	 */
	private String archiveisForced;
	private String archiveMailbox;

	public TemplateInfo() {
	}

	/**
	 * Stores each argument as given, nulls included, with no checks.
	 */
	public TemplateInfo(int templateID, String name, String digest,
			String archiveisForced, String archiveMailbox) {
		this.templateID = templateID;
		this.name = name;
		this.digest = digest;
		this.archiveisForced = archiveisForced;
		this.archiveMailbox = archiveMailbox;
	}

	public int getTemplateID() {
		return templateID;
	}

	public void setTemplateID(int templateID) {
		this.templateID = templateID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getArchiveisForced() {
		return archiveisForced;
	}

	public void setArchiveisForced(String archiveisForced) {
		this.archiveisForced = archiveisForced;
	}

	public String getArchiveMailbox() {
		return archiveMailbox;
	}

	public void setArchiveMailbox(String archiveMailbox) {
		this.archiveMailbox = archiveMailbox;
	}
}
