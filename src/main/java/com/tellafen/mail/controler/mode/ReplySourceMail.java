/*
 * Plain holder of mail ids, a type, a recipient, a subject, a body string with its ContentType, a
 * template file string and archive options. It has only getters and setters, with no checks on the
 * values.
 */
package com.tellafen.mail.controler.mode;

import com.tellafen.mail.mime.ContentType;

public class ReplySourceMail {
	/**
	 * Subclasses and same-package classes can read and write the protected fields directly,
	 * bypassing the setters; the archive values and template_id_pc are private and reachable only
	 * through their accessors.
	 */
	protected int mailId;
	protected int fromMailID;
	protected int type;

	protected String to;
	protected String subject;
	/**
	 * Holds a String, not an Android Context; its ContentType is kept separately in contextType.
	 */
	protected String context;
	protected String mailType;
	protected ContentType contextType;
	protected String templateFile;
	private int template_id_pc;
	
	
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

	private String archiveisForced;
	private String archiveMailbox;
	
	public int getTemplate_id_pc() {
		return template_id_pc;
	}

	public void setTemplate_id_pc(int template_id_pc) {
		this.template_id_pc = template_id_pc;
	}

	public int getMailId() {
		return mailId;
	}

	public void setMailId(int mailId) {
		this.mailId = mailId;
	}

	public int getFromMailID() {
		return fromMailID;
	}

	public void setFromMailID(int fromMailID) {
		this.fromMailID = fromMailID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getMailType() {
		return mailType;
	}

	public void setMailType(String mailType) {
		this.mailType = mailType;
	}

	public ContentType getContextType() {
		return contextType;
	}

	public void setContextType(ContentType contextType) {
		this.contextType = contextType;
	}

	public String getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

}
