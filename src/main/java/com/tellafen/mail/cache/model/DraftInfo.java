/*
 * Mutable holder for everything a draft carries: addressing fields, subject and body, signing and
 * encryption choices, attachments, template data, archiving settings and ids of related mails.
 * Accessors read and write fields directly, and no setter checks or copies its argument, so a list
 * or stream passed in is shared with the caller. Four fields have explicit starting values; all
 * others begin at Java defaults of null, zero or false.
 */
package com.tellafen.mail.cache.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DraftInfo {

	private long draftId;

	private long saveDate;

	private String from;

	private String to;

	private String cc;

	private String bcc;

	private String subject;

	private String content;

	private boolean signed;

	private boolean enveloped;

	/**
	 * Starts as an empty ArrayList, so a new draft returns a usable list; setAttachments replaces
	 * the reference, and passing null makes getAttachments return null.
	 */
	private List<DraftAttachmentInfo> attachments = new ArrayList<DraftAttachmentInfo>();

	private String cryptAlg;

	/**
	 * Kept as plain strings; nothing here ties cryptAlg or cryptKey to the enveloped flag.
	 */
	private String cryptKey;

	private boolean enableSMS;

	private boolean enableTrace;

	/**
	 * Explicitly false, which matches the Java default for a boolean field.
	 */
	private boolean anon = false;

	/**
	 * A String rather than a boolean; any value, including null, passes through unchanged.
	 */
	private String archiveisForced;

	private String archiveMailbox;

	/**
	 * Same name and int type as the matching field in CacheMailInfo.
	 */
	private int Template_id_pc;

	private String contentType;

	/**
	 * Only the reference is stored; the stream is neither read nor closed here.
	 */
	private InputStream templateInputStream;

	private String templateName;

	/**
	 * Set independently; nothing here checks it against the stream's actual length.
	 */
	private long templateFileSize;

	private String sourceContent;

	private String mailType;

	/**
	 * A long here, whereas CacheMailInfo stores its mail id as an int.
	 */
	private long mailId;

	private long fromMailID;

	private int type;

	/**
	 * An int starting at 0, separate from the boolean saveToServer; the two are set independently
	 * and nothing here keeps them in step.
	 */
	private int isServerDraft = 0;

	private boolean saveToServer = false;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public boolean isAnon() {
		return anon;
	}

	public void setAnon(boolean anon) {
		this.anon = anon;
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

	public int getTemplate_id_pc() {
		return Template_id_pc;
	}

	public void setTemplate_id_pc(int template_id_pc) {
		Template_id_pc = template_id_pc;
	}

	public long getDraftId() {
		return draftId;
	}

	public void setDraftId(long draftId) {
		this.draftId = draftId;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isEnveloped() {
		return enveloped;
	}

	public void setEnveloped(boolean enveloped) {
		this.enveloped = enveloped;
	}

	public boolean isEnableSMS() {
		return enableSMS;
	}

	public void setEnableSMS(boolean enableSMS) {
		this.enableSMS = enableSMS;
	}

	public boolean isEnableTrace() {
		return enableTrace;
	}

	public void setEnableTrace(boolean enableTrace) {
		this.enableTrace = enableTrace;
	}

	public List<DraftAttachmentInfo> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<DraftAttachmentInfo> attachments) {
		this.attachments = attachments;
	}

	public String getCryptAlg() {
		return cryptAlg;
	}

	public void setCryptAlg(String cryptAlg) {
		this.cryptAlg = cryptAlg;
	}

	public String getCryptKey() {
		return cryptKey;
	}

	public void setCryptKey(String cryptKey) {
		this.cryptKey = cryptKey;
	}

	public long getSaveDate() {
		return saveDate;
	}

	public void setSaveDate(long saveDate) {
		this.saveDate = saveDate;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public InputStream getTemplateInputStream() {
		return templateInputStream;
	}

	public void setTemplateInputStream(InputStream templateInputStream) {
		this.templateInputStream = templateInputStream;
	}

	public long getTemplateFileSize() {
		return templateFileSize;
	}

	public void setTemplateFileSize(long templateFileSize) {
		this.templateFileSize = templateFileSize;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getSourceContent() {
		return sourceContent;
	}

	public void setSourceContent(String sourceContent) {
		this.sourceContent = sourceContent;
	}

	public String getMailType() {
		return mailType;
	}

	public void setMailType(String mailType) {
		this.mailType = mailType;
	}

	public long getMailId() {
		return mailId;
	}

	public void setMailId(long mailId) {
		this.mailId = mailId;
	}

	public long getFromMailID() {
		return fromMailID;
	}

	public void setFromMailID(long fromMailID) {
		this.fromMailID = fromMailID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIsServerDraft() {
		return isServerDraft;
	}

	public void setIsServerDraft(int isServerDraft) {
		this.isServerDraft = isServerDraft;
	}

	public boolean isSaveToServer() {
		return saveToServer;
	}

	/**
	 * The parameter name differs from the field, but it only assigns saveToServer.
	 */
	public void setSaveToServer(boolean isSaveServerDraft) {
		this.saveToServer = isSaveServerDraft;
	}

}
