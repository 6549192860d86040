package com.tellafen.mail.controler.mode;

import com.tellafen.mail.mime.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * The mail being forwarded: what a reply carries, plus the attachments that go along with it.
 */
public class ForwardSourceMail extends ReplySourceMail {
	private List<Attachment> attachments = new ArrayList<Attachment>();

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
