package com.tellafen.mail.server.request;

import com.tellafen.mail.mime.Attachment;

/**
 * An attachment of a mail that the server builds (SendServerMailRequest): either a copy of
 * attachment attachmentIndex of the server's mail mailId, or, when client is true, the file
 * itself.
 */
public class AttachmentInfo {
	private String name;
	private long size;
	private Attachment attachment;
	private boolean client;
	private long mailId;
	private int attachmentIndex;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public boolean isClient() {
		return client;
	}

	public void setClient(boolean client) {
		this.client = client;
	}

	public long getMailId() {
		return mailId;
	}

	public void setMailId(long mailId) {
		this.mailId = mailId;
	}

	public int getAttachmentIndex() {
		return attachmentIndex;
	}

	public void setAttachmentIndex(int attachmentIndex) {
		this.attachmentIndex = attachmentIndex;
	}
}
