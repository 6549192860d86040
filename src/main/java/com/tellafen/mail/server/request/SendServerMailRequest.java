package com.tellafen.mail.server.request;

import android.content.Context;

import com.tellafen.mail.server.HttpException;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A mail that the server builds itself (clientMail false): the header fields and the content go
 * as text parts, the attachments as one JSON part "attachments"
 * [{name,size,client,mailId,attachmentIndex}]; a client attachment's file follows as part
 * "attachment" + its position in that list.
 */
public class SendServerMailRequest extends SendMailRequest {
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
				JSONArray list = new JSONArray();
				for (int i = 0; i < attachments.size(); i++) {
					AttachmentInfo info = attachments.get(i);
					JSONObject item = new JSONObject();
					item.put("name", info.getName());
					item.put("size", info.getSize());
					item.put("client", info.isClient());
					item.put("mailId", info.getMailId());
					item.put("attachmentIndex", info.getAttachmentIndex());
					list.put(item);
					if (info.isClient()) {
						form.addPart("attachment" + i, new InputStreamBody(info
								.getAttachment().getInputStream(context), info.getName()));
					}
				}
				addText(form, "attachments", list.toString());
			}
			return form;
		} catch (Exception e) {
			throw new HttpException(e.getMessage());
		}
	}

	private void addText(MultipartEntity form, String name, String value)
			throws Exception {
		if (value != null)
			form.addPart(name, new StringBody(value, UTF8));
	}
}
