/*
 * Extends the multipart mail form from SendMailRequest with the header fields, the content and one
 * set of parts per attachment. Text fields are added only when set. Attachments taken from the
 * phone are streamed as file parts, and those taken from server mails are sent as two numbers. The
 * caller fills the setters, including the Context when any attachment comes from the phone, before
 * getForm builds the entity.
 */
package com.tellafen.mail.server.request;

import android.content.Context;

import com.tellafen.mail.server.HttpException;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A mail that the server builds itself (clientMail false): the header fields and the content go
 * as text parts. Attachment i is a copy of attachment attachmentIndex<i> of the server's mail
 * attachmentMailId<i>, or, from the phone (client), the file part attachment<i>.
 */
public class SendServerMailRequest extends SendMailRequest {
	/**
	 * Every text part is encoded as UTF-8, so Chinese subjects and names survive.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private Context context;
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String contentType;
	private String content;
	private List<AttachmentInfo> attachments;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAttachments(List<AttachmentInfo> attachments) {
		this.attachments = attachments;
	}

	@Override
	public MultipartEntity getForm() throws HttpException {
		// The base class's parts come first, and this method appends to that same entity.
		MultipartEntity form = super.getForm();
		try {
			addText(form, "from", from);
			addText(form, "to", to);
			addText(form, "cc", cc);
			addText(form, "bcc", bcc);
			addText(form, "subject", subject);
			addText(form, "contentType", contentType);
			addText(form, "content", content);
			if (attachments != null) {
				for (int i = 0; i < attachments.size(); i++) {
					AttachmentInfo info = attachments.get(i);
					// The index i is the attachment's place in the list, shared by both kinds. So
					// [server, phone] yields attachmentMailId0 and attachmentIndex0, then
					// attachment1, with no attachment0.
					if (info.isClient()) {
						// The Context is handed to the attachment to open its stream, so it must
						// be set before getForm when any attachment is from the phone.
						form.addPart("attachment" + i, new InputStreamBody(info
								.getAttachment().getInputStream(context), info.getName()));
					} else {
						addText(form, "attachmentMailId" + i, Long.toString(info.getMailId()));
						addText(form, "attachmentIndex" + i,
								Integer.toString(info.getAttachmentIndex()));
					}
				}
			}
			return form;
		} catch (Exception e) {
			throw new HttpException(e.getMessage());
		}
	}

	private void addText(MultipartEntity form, String name, String value)
			throws Exception {
		// A null value adds no part at all, so an unset cc or bcc is absent from the form rather
		// than sent empty.
		if (value != null)
			form.addPart(name, new StringBody(value, UTF8));
	}
}
