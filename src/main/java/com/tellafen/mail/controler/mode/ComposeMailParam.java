/*
 * Carries the settings for opening the compose screen: message type, address and subject fields,
 * attachment Uris, draft, mail and template ids, and archive options. getParam builds it from
 * Intent extras. writeToParcel and CREATOR move it across a Parcel, and saveState and loadState
 * round-trip it through a Bundle under the key "param" by way of that Parcelable support.
 */
package com.tellafen.mail.controler.mode;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.tellafen.mail.controler.TemplateController;

import java.util.ArrayList;
import java.util.List;

public class ComposeMailParam implements Parcelable {

	/**
	 * Values for type; new objects, and intents without a type extra, default to TYPE_NEW.
	 */
	public static final int TYPE_NEW = 1;
	public static final int TYPE_REPLY = 2;
	public static final int TYPE_FORWARD = 3;
	public static final int TYPE_DRAFT = 4;

	private int type = TYPE_NEW;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	/**
	 * Starts as an empty list, so a param built without attachments is written to a Parcel as a
	 * zero-length array.
	 */
	private List<Uri> attachments = new ArrayList<Uri>();
	private long draftID;
	private int mailID;
	private int templateID;
	private String templateType;
	private String templateKind;
	private int isSmsEnabled;
	private int isServerDraft;
	private String archiveisForced;
	private String archiveMailbox;
	
	
	
	
	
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

	/**
	 * Filled instead of templateID when templateType is WEB_TEMPLATE; see getParam.
	 */
	private int webTemplateID;
	
	public int getWebTemplateID() {
		return webTemplateID;
	}

	public void setWebTemplateID(int webTemplateID) {
		this.webTemplateID = webTemplateID;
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

	public List<Uri> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Uri> attachments) {
		this.attachments = attachments;
	}

	public long getDraftID() {
		return draftID;
	}

	public void setDraftID(long draftID) {
		this.draftID = draftID;
	}

	public int getMailID() {
		return mailID;
	}

	public void setMailID(int mailID) {
		this.mailID = mailID;
	}

	public int getTemplateID() {
		return templateID;
	}

	public void setTemplateID(int templateID) {
		this.templateID = templateID;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public String getTemplateKind() {
		return templateKind;
	}

	public void setTemplateKind(String templateKind) {
		this.templateKind = templateKind;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getIsSmsEnabled() {
		return isSmsEnabled;
	}

	public void setIsSmsEnabled(int isSmsEnabled) {
		this.isSmsEnabled = isSmsEnabled;
	}

	public int getIsServerDraft() {
		return isServerDraft;
	}

	public void setIsServerDraft(int isServerDraft) {
		this.isServerDraft = isServerDraft;
	}

	/**
	 * A Parcel carries no field names, so fields are read in exactly the sequence writeToParcel
	 * writes them; a new field must go at the same position in both methods. The attachment array
	 * is rebuilt into a new list, with each element cast back to Uri.
	 */
	public static final  Parcelable.Creator<ComposeMailParam> CREATOR = new Parcelable.Creator<ComposeMailParam>() {

		@Override
		public ComposeMailParam createFromParcel(Parcel source) {
			ComposeMailParam param = new ComposeMailParam();
			param.setType(source.readInt());
			param.setTo(source.readString());
			param.setCc(source.readString());
			param.setBcc(source.readString());
			param.setSubject(source.readString());
			Parcelable[] ps = source.readParcelableArray(this.getClass().getClassLoader());
			List<Uri> attachments = new ArrayList<Uri>();
			for (Parcelable p : ps) {
				attachments.add((Uri) p);
			}
			param.setAttachments(attachments);
			param.setDraftID(source.readLong());
			param.setMailID(source.readInt());
			param.setTemplateID(source.readInt());
			param.setWebTemplateID(source.readInt());
			param.setTemplateType(source.readString());
			param.setTemplateKind(source.readString());
			// same order as in writeToParcel
			param.setIsSmsEnabled(source.readInt());
			param.setIsServerDraft(source.readInt());
			param.setArchiveisForced(source.readString());
			param.setArchiveMailbox(source.readString());
	
			return param;
		}

		@Override
		public ComposeMailParam[] newArray(int size) {
			return new ComposeMailParam[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(to);
		dest.writeString(cc);
		dest.writeString(bcc);
		dest.writeString(subject);
		// An empty list becomes a zero-length array, which createFromParcel turns back into an
		// empty list.
		dest.writeParcelableArray(attachments.toArray(new Parcelable[0]), 0);
		dest.writeLong(draftID);
		dest.writeInt(mailID);
		dest.writeInt(templateID);
		dest.writeInt(webTemplateID);
		dest.writeString(templateType);
		dest.writeString(templateKind);
		dest.writeInt(isSmsEnabled);
		dest.writeInt(isServerDraft);
		dest.writeString(archiveisForced);
		
		dest.writeString(archiveMailbox);
	}

	/**
	 * loadState reads back the same "param" key.
	 */
	public void saveState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable("param", this);
	}


	/**
	 * Copies every field from the restored object into this one, so callers already holding this
	 * instance see the saved values. A null bundle or a missing key leaves the current values
	 * unchanged. The attachment list is assigned by reference, not copied element by element.
	 */
	public void loadState(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;
		
		Parcelable p = savedInstanceState.getParcelable("param");
		if (p == null)
			return;
		
		ComposeMailParam param = (ComposeMailParam)p;
		setType(param.getType());
		setTo(param.getTo());
		setCc(param.getCc());
		setBcc(param.getBcc());
		setSubject(param.getSubject());
		setAttachments(param.getAttachments());
		setDraftID(param.getDraftID());
		setMailID(param.getMailID());
		setTemplateID(param.getTemplateID());
		setWebTemplateID(param.getWebTemplateID());
		
		setTemplateType(param.getTemplateType());
		setTemplateKind(param.getTemplateKind());
		setIsSmsEnabled(param.getIsSmsEnabled());
		setIsServerDraft(param.getIsServerDraft());
		setArchiveisForced(param.getArchiveisForced());
		setArchiveMailbox(param.getArchiveMailbox());
	}

	
	/**
	 * Missing extras give TYPE_NEW, null strings and zero ids. Only one template id is read: with
	 * templateType "webTemplate" and webTemplateID 7, the result has webTemplateID 7 and
	 * templateID 0; any other templateType, including none, reads templateID instead.
	 */
	public static ComposeMailParam getParam(Intent intent){
		
		ComposeMailParam param = new ComposeMailParam();
		param.setType(intent.getIntExtra("type", ComposeMailParam.TYPE_NEW));
		param.setTo(intent.getStringExtra("to"));
		param.setCc(intent.getStringExtra("cc"));
		param.setBcc(intent.getStringExtra("bcc"));
		param.setSubject(intent.getStringExtra("subject"));
		// Without this extra the initial empty list is kept; each element present must be a Uri,
		// or the cast fails.
		List<Parcelable> ps = intent.getParcelableArrayListExtra("attachmentFiles");
		if (ps != null) {
			List<Uri> attachments = new ArrayList<Uri>();
			for (Parcelable p : ps) {
				attachments.add((Uri) p);
			}
			param.setAttachments(attachments);
		}
		param.setDraftID(intent.getLongExtra("draftID", 0));
		param.setMailID(intent.getIntExtra("mailID", 0));
		
		param.setTemplateType(intent.getStringExtra("templateType"));

		// The constant is the receiver, so a missing templateType compares as false instead of
		// throwing.
		if (TemplateController.WEB_TEMPLATE.equals(intent.getStringExtra("templateType")))
		{
			param.setWebTemplateID(intent.getIntExtra("webTemplateID", 0));
		}
		else
		{
			param.setTemplateID(intent.getIntExtra("templateID", 0));
		}
		param.setTemplateKind(intent.getStringExtra("kind"));
		
		param.setIsSmsEnabled(intent.getIntExtra("isSmsEnabled", 0));
		param.setIsServerDraft(intent.getIntExtra("isServerDraft", 0));
		param.setArchiveisForced(intent.getStringExtra("archiveisForced"));
		param.setArchiveMailbox(intent.getStringExtra("archiveMailbox"));
		
		return param;
	}
	
}
