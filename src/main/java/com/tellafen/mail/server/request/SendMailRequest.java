/*
 * Collects a mail to send together with its options and serialises them into a multipart form. The
 * mail body, if any, is an InputStream wrapped in a ProgressInputStream tied to progressManager,
 * so reading it while the form is written goes through that wrapper. Flags and ids are always sent
 * as text parts in a fixed order, while encoding and officeAttach are added only when non-empty.
 * Any failure while building the form surfaces as an HttpException.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.InputStreamProgressManager;
import com.tellafen.mail.server.ProgressInputStream;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

public class SendMailRequest implements MultipartForm {
	
	private boolean clientMail;
	/**
	 * Optional; when null the form has no mail part at all.
	 */
	private InputStream mail;
	/**
	 * Passed into the ProgressInputStream that wraps mail; it is not used when mail is null.
	 */
	private InputStreamProgressManager progressManager;
	private long  template_id_pc;
	private boolean signed;
	private boolean enveloped;
	private boolean enableSMS;
	private boolean enableNotification;
	private boolean enableTrace;
	private boolean multipart;
	
	/**
	 * These four are protected, unlike the other fields, so subclasses and classes in this package
	 * can set them directly.
	 */
	protected String sendType;
	protected long mailId;
	protected long fromMailID;
	protected int type ;
	/**
	 * Both draft flags start false and are always sent, as "false" unless set.
	 */
	private boolean isServerDraft = false;
	private boolean isSaveDraft = false;
	
	//加密组件加密字符集
	private String encoding;
	private String officeAttach;
	
	public InputStreamProgressManager getProgressManager() {
		return progressManager;
	}
	public void setProgressManager(InputStreamProgressManager progressManager) {
		this.progressManager = progressManager;
	}
	public boolean isClientMail() {
		return clientMail;
	}
	public void setClientMail(boolean clientMail) {
		this.clientMail = clientMail;
	}
	public InputStream getMail() {
		return mail;
	}
	public void setMail(InputStream mail) {
		this.mail = mail;
	}
	public long getTemplate_id_pc() {
		return template_id_pc;
	}
	public void setTemplate_id_pc(long template_id_pc) {
		this.template_id_pc = template_id_pc;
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
	public boolean isEnableNotification() {
		return enableNotification;
	}
	public void setEnableNotification(boolean enableNotification) {
		this.enableNotification = enableNotification;
	}
	public boolean isEnableTrace() {
		return enableTrace;
	}
	public void setEnableTrace(boolean enableTrace) {
		this.enableTrace = enableTrace;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getOfficeAttach() {
		return officeAttach;
	}
	public void setOfficeAttach(String officeAttach) {
		this.officeAttach = officeAttach;
	}
	public boolean isMultipart() {
		return multipart;
	}
	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}
	public String getSendType() {
		return sendType;
	}
	public void setSendType(String sendType) {
		this.sendType = sendType;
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
	public boolean isServerDraft() {
		return isServerDraft;
	}
	public void setServerDraft(boolean isServerDraft) {
		this.isServerDraft = isServerDraft;
	}
	public boolean isSaveDraft() {
		return isSaveDraft;
	}
	public void setSaveDraft(boolean isSaveDraft) {
		this.isSaveDraft = isSaveDraft;
	}
	
	/**
	 * Each call creates a new entity but wraps the same mail stream object, so the body is read
	 * from wherever that stream currently stands.
	 */
	public MultipartEntity getForm() throws HttpException {
		try {
			MultipartEntity form = new MultipartEntity() ;
			// Text parts here use StringBody's default charset (US-ASCII), except officeAttach, a file
			// name that may hold Chinese. Booleans and numbers are sent in their Java text form, for
			// example "true" or "0".
			form.addPart("clientMail", new StringBody(Boolean.toString(clientMail)));
			if( mail != null )
			{
				ProgressInputStream pis = new ProgressInputStream(mail, progressManager );
				// The part's file name is the fixed string "mail", whatever the content.
				form.addPart("mail", new InputStreamBody(pis, "mail") );
			}
							
			form.addPart("template_id_pc", new StringBody(Long.toString(template_id_pc)) );
			form.addPart("enableNotification", new StringBody(Boolean.toString(enableNotification)) );
			form.addPart("enableSMS", new StringBody(Boolean.toString(enableSMS)) );
			form.addPart("enableTrace", new StringBody(Boolean.toString(enableTrace)));
			form.addPart("enveloped", new StringBody(Boolean.toString(enveloped)) );
			form.addPart("signed", new StringBody(Boolean.toString(signed)) );
			form.addPart("multipart", new StringBody(Boolean.toString(multipart)) );
			form.addPart("sendType", new StringBody(sendType));
			form.addPart("mailId", new StringBody(Long.toString(mailId)) );
			// The form name is fromMailId, differing in case from the field fromMailID; the server
			// sees only the form name.
			form.addPart("fromMailId",new StringBody(Long.toString(fromMailID)));
			form.addPart("type",new StringBody(Integer.toString(type)));
			form.addPart("isServerDraft",new StringBody(Boolean.toString(isServerDraft)));
			form.addPart("isSaveDraft",new StringBody(Boolean.toString(isSaveDraft)));
			
			// Left out when null or empty, so the server receives no encoding part rather than an
			// empty one.
			if( encoding != null && !encoding.equals("") ) 
				form.addPart("encoding", new StringBody(encoding) );
			
			// Skipped when null or empty, the same rule as for encoding.
			if( officeAttach != null && !officeAttach.equals("") )
			{
				form.addPart("officeAttach", new StringBody(officeAttach, Charset.forName("UTF-8")) );
			}			

			return form ;
		}catch( Exception e )
		{
			throw new HttpException(e.getMessage());
		}
	}
}
