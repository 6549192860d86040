/*
 * Plain holder for one draft attachment row and a stream of its content. The setters store values
 * without any checks.
 */
package com.tellafen.mail.cache.model;

import java.io.InputStream;

/**
 * One attachment row of a draft (table draftAttachment), with the stream of its content.
 */
public class DraftAttachmentInfo {

	private int index;

	private String name;

	private long size;

	private String contentType;

	/**
	 * Together with sourceAttachmentIndex, this points at the attachment of an earlier mail. Only
	 * a positive id counts, so the default 0 means none.
	 */
	private long sourceMailId;

	private int sourceAttachmentIndex;

	private long localSize;

	private String localFile;

	/**
	 * This holder never opens or closes the stream, so whoever sets it must close it.
	 */
	private InputStream inputStream;

	public DraftAttachmentInfo() {
	}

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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getSourceMailId() {
		return sourceMailId;
	}

	public void setSourceMailId(long sourceMailId) {
		this.sourceMailId = sourceMailId;
	}

	public int getSourceAttachmentIndex() {
		return sourceAttachmentIndex;
	}

	public void setSourceAttachmentIndex(int sourceAttachmentIndex) {
		this.sourceAttachmentIndex = sourceAttachmentIndex;
	}

	public long getLocalSize() {
		return localSize;
	}

	public void setLocalSize(long localSize) {
		this.localSize = localSize;
	}

	public String getLocalFile() {
		return localFile;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * The content stays on the server, in the attachment of the mail it came from.
	 */
	public boolean isServerAttachment() {
		// Both conditions are needed because a fresh object already has index 0, which alone would
		// pass. For example, id 12 with index 0 gives true, while id 0 with index 0, or id 12 with
		// index -1, gives false.
		return sourceMailId > 0 && sourceAttachmentIndex >= 0;
	}
}
