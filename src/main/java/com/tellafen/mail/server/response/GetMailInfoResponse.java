/*
 * Holds the details of one mail as returned by the server and builds them from a JSON object in
 * parse. parse copies the header fields, content type and template name, which must all be
 * present, then reads the attachment list and the nested safeInfo object, and fills the remaining
 * fields only when their keys exist. Any failure while reading is rethrown as
 * ResponseDataException carrying only the original message, so a caller gets either a fully built
 * object or that exception.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMailInfoResponse {
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String sendDate;
	private String subject;
	private String contentType;
	private List<Attachments> attachments;
	private String templateContentName;
	private SafeInfo safeInfo;
	/**
	 * Signed, enveloped and the SMS flag start as false and keep that value when parse finds no
	 * key for them.
	 */
	private boolean signed=false;;
	private boolean enveloped=false;;
	private boolean sms_flag=false;
	private String archiveisForced;
    private String archiveMailbox;
	/**
	 * Stays 0 when the JSON has no template_id_pc key, because parse only sets it when the key is
	 * present.
	 */
	private int Template_id_pc;
	
	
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
	public int getTemplate_id_pc() { return Template_id_pc; }
	public void setTemplate_id_pc(int template_id_pc) {
		Template_id_pc = template_id_pc;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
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
	public String getSendDate() {
		return sendDate;
	}
	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public List<Attachments> getAttachments() {
		return attachments;
	}
	public void setAttachments(List<Attachments> attachments) {
		this.attachments = attachments;
	}
	public SafeInfo getSafeInfo() {
		return safeInfo;
	}
	public void setSafeInfo(SafeInfo safeInfo) {
		this.safeInfo = safeInfo;
	}
	
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getTemplateContentName() {
		return templateContentName;
	}
	public void setTemplateContentName(String templateContentName) {
		this.templateContentName = templateContentName;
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
	public boolean isSms_flag() {
		return sms_flag;
	}
	public void setSms_flag(boolean sms_flag) {
		this.sms_flag = sms_flag;
	}
	
	public  static GetMailInfoResponse parse(JSONObject obj) throws ResponseDataException{
		try {
			GetMailInfoResponse r=new GetMailInfoResponse();
			// getString throws when a key is missing, so from, to, cc, bcc, sendDate, subject,
			// contentType and templateContentName are all required; the catch below turns that
			// into ResponseDataException.
			r.setFrom(obj.getString("from"));
			r.setTo(obj.getString("to"));
			r.setCc(obj.getString("cc"));
			r.setBcc(obj.getString("bcc"));
			r.setSendDate(obj.getString("sendDate"));
			r.setSubject(obj.getString("subject"));
			r.setContentType(obj.getString("contentType"));
			r.setTemplateContentName(obj.getString("templateContentName"));
			// These three keys are optional; when absent the fields keep their defaults, 0 for the
			// id and null for the two strings.
			if(obj.has("template_id_pc")){
				r.setTemplate_id_pc(obj.getInt("template_id_pc"));
			}
			if(obj.has("archiveisForced")){
				r.setArchiveisForced(obj.getString("archiveisForced"));
			}
			if(obj.has("archiveMailbox")){
				r.setArchiveMailbox(obj.getString("archiveMailbox"));
			}
			// attachments is required but may be empty, which gives an empty list; each item must
			// carry index, name and size, and size is read as a string.
			JSONArray array=obj.getJSONArray("attachments");
			List<Attachments> list=new ArrayList<Attachments>();
			for(int i=0;i<array.length();i++){
				JSONObject item=array.getJSONObject(i);
				Attachments a=new Attachments();
				a.setIndex(item.getInt("index"));
				a.setName(item.getString("name"));
				a.setSize(item.getString("size"));
				list.add(a);
			}
			r.setAttachments(list);
			
			// safeInfo must contain both signInfo, with cert and verifyResult, and envelopeInfo,
			// with alg; a missing object at any level aborts the whole parse.
			JSONObject o = obj.getJSONObject("safeInfo");
			SignInfo signInfo=new SignInfo();
			signInfo.setCert(o.getJSONObject("signInfo").getString("cert"));
			signInfo.setVerifyResult(o.getJSONObject("signInfo").getBoolean("verifyResult"));
			EnvelopeInfo envelopeInfo= new EnvelopeInfo();
			envelopeInfo.setAlg(o.getJSONObject("envelopeInfo").getString("alg"));
			SafeInfo safeInfo=new SafeInfo();
			safeInfo.setSignInfo(signInfo);
			safeInfo.setEnvelopeInfo(envelopeInfo);
			r.setSafeInfo(safeInfo);

			// These top-level flags are read separately from safeInfo and are optional; absent
			// keys leave them false.
			if(obj.has("signed")){
				r.setSigned(obj.getBoolean("signed"));
			}
			if(obj.has("enveloped")){
				r.setEnveloped(obj.getBoolean("enveloped"));
			}
			if(obj.has("sms_flag")){
				r.setSms_flag(obj.getBoolean("sms_flag"));
			}
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
}
