/*
 * Manages saving a compose-screen draft either to the local draft cache or to the mail server as
 * an encrypted MIME message. Callers fill the draft and controller flags through one of the
 * saveDraft methods, which submit the single shared saveDraftTask; the task's doBackground reads
 * those flags and the current draft from this controller. Server saves build the message into a
 * temporary gzip file with makeMail, then upload it through sendClientMail with retries. An
 * optional Timer asks the activity to start a save every two minutes, routed through a Handler.
 */
package com.tellafen.mail.controler;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tellafen.mail.App;
import com.tellafen.mail.ComposeMailActivity;
import com.tellafen.mail.R;
import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.controler.mode.UriAttachment;
import com.tellafen.mail.mime.Attachment;
import com.tellafen.mail.mime.MailGenerator;
import com.tellafen.mail.mime.MimeUtil;
import com.tellafen.mail.mime.UserEmailInfo;
import com.tellafen.mail.server.InputStreamProgressManager;
import com.tellafen.mail.server.NotRetryHttpException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.server.request.SendMailRequest;
import com.tellafen.mail.server.response.SendMailResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.util.io.Streams;

public class DraftController {

	/**
	 * When true the MIME file is gzip-compressed and the request is tagged with "gzip" encoding.
	 */
	private static final boolean ENABLE_GZIP_MAIL = true;
	private static final int TRY_TIMES = 3;
	private static final int ACTION_SAVE_DRAFT = 1;
	/**
	 * Auto-save interval in milliseconds: 120 * 1000 = 120000, so two minutes.
	 */
	private static final int AUTO_SAVE_PERIOD = 120 * 1000;
	private static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Id of the locally cached draft; 0 means no local copy has been saved yet.
	 */
	private long draftId = 	0;
	
	private boolean showDialog = false;
	private boolean finishActivity = false;
	private Timer timer;
	private ComposeMailActivity activity;
	private ProgressDialog dialog;
	private DraftInfo draft;
	private boolean isAutoSave;
	private boolean isNeedSave;
	/**
	 * The no-argument Handler delivers to the thread that built this controller, so the timer's
	 * save request reaches the activity on that thread rather than on the Timer thread.
	 */
	private Handler hander = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_SAVE_DRAFT:
				activity.preSaveDraft(true, false);
				break;
			default:
				break;
			}
		}
		;
	};
	
	public DraftController(ComposeMailActivity activity){
		this.activity = activity;
	}
	
	/**
	 * Cancels any running timer first so only one auto-save schedule exists; the first save fires
	 * 120 s after start, then every 120 s.
	 */
	public void startAutoSave(){
		if(timer!=null)
			timer.cancel();
		try {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					Message msg = hander.obtainMessage();
					msg.what = ACTION_SAVE_DRAFT;
					hander.sendMessage(msg);
				}
				
			}, AUTO_SAVE_PERIOD, AUTO_SAVE_PERIOD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelAutoSave(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * The progress dialog appears only for a manual save to the server; local and automatic saves
	 * run silently.
	 */
	public void saveDraft(DraftInfo draft){
		this.draft = draft;
		finishActivity = false;
		if(!draft.isSaveToServer() || isAutoSave)
			showDialog = false;
		else
			showDialog = true;
		// The task is submitted only when it is not already pending or running; a request during a
		// run is not queued, but draft and the flags above have already been overwritten and are
		// read by the task from this controller.
		if(!saveDraftTask.isSubmited() || saveDraftTask.isFinished())
			TaskManager.getManager().submit(saveDraftTask);
	}
	
	/**
	 * Always shows the dialog and closes the activity through quit() after a successful save.
	 */
	public void saveDraftAndFinish(DraftInfo draft){
		this.draft = draft;
		finishActivity = true;
		showDialog = true;
		if(!saveDraftTask.isSubmited() || saveDraftTask.isFinished())
			TaskManager.getManager().submit(saveDraftTask);
	}
	
	/**
	 * Converts an outgoing mail into a DraftInfo and saves it without dialog or closing the
	 * activity. HTML content takes precedence: its text part goes to content and the HTML to
	 * sourceContent. The task is submitted only inside the attachments branch, so a null
	 * attachment list converts the mail but saves nothing.
	 */
	public void saveDraft(SendMailControler.SendMail mail) throws Exception{
		this.draft = new DraftInfo();
		if(mail.getDraftID()!=0)
			draft.setDraftId(mail.getDraftID());
		draft.setTo(mail.getTo());
		draft.setCc(mail.getCc());
		draft.setBcc(mail.getBcc());
		
		draft.setSubject(mail.getSubject());
		draft.setEnableSMS(mail.isEnableSMS());
		draft.setEnableTrace(mail.isEnableTrace());
		draft.setEnveloped(mail.isEnveloped());
		draft.setSigned(mail.isSigned());
		draft.setMailType(mail.getSendType());
		draft.setMailId(mail.getMailId());
		draft.setFromMailID(mail.getFromMailID());
		draft.setType(mail.getType());
		draft.setTemplate_id_pc(mail.getTemplate_id_pc());
		//邮件归档mailbox
		draft.setArchiveMailbox(mail.getArchiveMailbox());
		draft.setArchiveMailbox(mail.getArchiveMailbox());
		if(!StringUtil.isNullOrEmpty(mail.getHtmlContent())){
			draft.setContentType("text/html");
			draft.setContent(mail.getTextContent());
			draft.setSourceContent(mail.getHtmlContent());
		}else if(!StringUtil.isNullOrEmpty(mail.getTextContent())){
			draft.setContentType("text/plain");
			draft.setContent(mail.getTextContent());
		}
		if(mail.getTemplateFile()!=null)
			draft.setTemplateName(mail.getTemplateFile());		
		List<Attachment> attachments = mail.getAttachment();
		if(attachments!=null){
			List<DraftAttachmentInfo> list = new ArrayList<DraftAttachmentInfo>();
			int i=0;
			for (Attachment attachment : attachments) {
				DraftAttachmentInfo info = new DraftAttachmentInfo();
				info.setIndex(i++);
				// HTML, message/rfc822 and plain-text attachments are stored as
				// application/octet-stream.
				String contenttype = MimeUtil.getMimeTypeByExtension(attachment.getName());
				if(contenttype.equals("text/html"))
					contenttype = "application/octet-stream";
				if(contenttype.equals("message/rfc822"))
				    contenttype = "application/octet-stream";
				if(contenttype.equals("text/plain"))
				    contenttype = "application/octet-stream";
				info.setContentType(contenttype);
				info.setName(attachment.getName());
				// Server-held attachments keep only a reference to the source mail and index, with
				// no stream and a local size of 0; local ones open their stream now and record
				// their full size as local size.
				if(attachment.isServerAttachment()){
					info.setSourceMailId(attachment.getSourceMailId());
					info.setSourceAttachmentIndex(attachment.getSourceAttachmentIndex());
					info.setInputStream(null);
					info.setSize(attachment.getSize());
					info.setLocalSize(0);
				}else{
					info.setInputStream(attachment.getInputStream(activity));
					info.setSize(attachment.getSize());
					info.setLocalSize(attachment.getSize());
				}
				list.add(info);
			}
			draft.setAttachments(list);

			finishActivity = false;
			showDialog = false;
			
			if(!saveDraftTask.isSubmited() || saveDraftTask.isFinished())
				TaskManager.getManager().submit(saveDraftTask);			
		}		
	}
	
	Task saveDraftTask = new Task(){
		
		@Override
		protected void onBegin() {
			if(showDialog)
				dialog = ProgressDialog.show(activity, "保存草稿", "草稿保存中...");
			activity.enableSaveDraft(false);
		}
		
		@Override
		protected int doBackground() throws Exception {
			try{
				// Local save: the controller's id wins once set. Example: a new draft with both
				// ids 0 is added and gets, say, id 7; the next save stamps 7 onto the draft and
				// updates it.
				if(!draft.isSaveToServer()){
					if(draftId==0)
						draftId = draft.getDraftId();
					else
						draft.setDraftId(draftId);	
					if(draftId==0)
						draftId = CacheManager.getDraftCache(activity).addDraft(draft);
					else
						draftId = CacheManager.getDraftCache(activity).updateDraft(draft);
				}else{
					App appliction = (App)activity.getApplicationContext();
					UserContext userContext = appliction.getUserContext();
					CertControler controler = new CertControler(activity);
					// Fetches the certificates for the user's own address, which makeMail uses as
					// envelope recipients.
					List<String> userCerts = controler.getCerts(UserEmailInfo.parseMany(userContext.getEmail()),new ArrayList<UserEmailInfo>());
					sendServerDraft(draft,userCerts);
				}
			}catch(Exception e){
				publishError(0,e.getMessage());
				return RESULT_ERROR;
			}
			
			return RESULT_SUCCESS;
		}
		
		@Override
		protected void onSuccess() {
			activity.enableSaveDraft(true);
			if(showDialog && dialog.isShowing())
				dialog.dismiss();
			if(!isAutoSave)
			    Toast.makeText(activity, "草稿保存成功！", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(activity, "草稿自动保存于"+formatter.format(new Date()), Toast.LENGTH_SHORT).show();
			
			// After a server save, any local cached copy made earlier is removed.
			if(draft.isSaveToServer() && draftId!=0) {
				try {
					CacheManager.getDraftCache(activity).deleteDraft(draftId);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, "保存草稿失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			
			isNeedSave = false;
			if(finishActivity)
				activity.quit();
		}

		@Override
		protected void onError(int error, String message) {
			activity.enableSaveDraft(true);
			if(showDialog && dialog.isShowing())
				dialog.dismiss();
			Toast.makeText(activity, "保存草稿失败："+message, Toast.LENGTH_LONG).show();
		}		
	};
	
	/**
	 * Any failure, including exhausted retries, is rethrown as a plain Exception carrying only the
	 * message, which doBackground shows through publishError.
	 */
	private SendMailResponse sendServerDraft(DraftInfo draft,List<String> userCerts) throws Exception{
		try{
		
	    	FileManager fm = new FileManager(activity);
	    	// Random numeric temp name; the file is registered with TempFileControler.
	    	String tmpMimeFile = fm.createTempFile(""+(int)(Math.random()*1000000));
	    	TempFileControler.getInstance(activity).addTempFile(tmpMimeFile);
	    	
	    	OutputStream ostream = null;
			try {
				ostream = new FileOutputStream(tmpMimeFile); // 生成邮件，存入文件
				if (ENABLE_GZIP_MAIL)
					ostream = new GZIPOutputStream(ostream);
				makeMail(ostream, draft, userCerts);
			} finally {
				// Closing here also finishes the gzip trailer before the file is uploaded.
				if (ostream != null) {
					try {
						ostream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
			
			// Up to TRY_TIMES = 3 attempts. After a NotRetryHttpException it waits (i+1)*2000 ms
			// (2 s, 4 s, 6 s) and tries again; any other exception leaves the loop at once.
			for(int i=0;i<TRY_TIMES;i++){
				try{
					return sendClientMail(tmpMimeFile,draft,ENABLE_GZIP_MAIL);
				}catch(NotRetryHttpException e){
					Thread.sleep((i+1) * 2000);
				}
			}
			throw new Exception("保存草稿失败");
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Writes the complete MIME message for the draft to os, always enveloped and optionally
	 * signed, sent from the user or an anonymous sender.
	 */
	private void makeMail(OutputStream os,DraftInfo draft,List<String> userCerts) throws Exception{
		
		FileManager fm = new FileManager(activity);
		MailGenerator generator =new MailGenerator(activity);
    	App appliction = (App)activity.getApplicationContext();
    	UserContext userContext = appliction.getUserContext();
    	if(draft.isAnon())
    		generator.setFrom("匿名邮件请勿回复 <anonymous@service.com>");
    	else
    		generator.setFrom(new UserEmailInfo(userContext.getName(),userContext.getEmail()).toString());	
		generator.setTo(draft.getTo());
		//邮件归档mailbox
		String archmb=draft.getArchiveMailbox();
		// Puts the archive mailbox first in Cc and changes the draft itself; archive "a@x" with Cc
		// "b@y" becomes "a@x,b@y".
		if(archmb!=null && !archmb.equals("") && !archmb.equals("null"))
			draft.setCc(archmb+"," + draft.getCc());	
			
		generator.setCc(draft.getCc());
		generator.setBcc(draft.getBcc());
		String subject = draft.getSubject();
    	if(subject!=null && !subject.equals(""))
    		generator.setSubject(subject);
    	else 
    		generator.setSubject("无主题");

		generator.setDate(new Date());
		
		generator.setSigned(draft.isSigned());
		generator.setEnveloped(true);
		
		if(draft.isSigned())
			generator.setSignCert(userContext.getSignCert());
		
		// Without a certificate list the message is enveloped for the user's own encryption
		// certificate only.
		if(userCerts!=null){
			for(String userCert : userCerts){
				generator.addRecieverCert(userCert);
			}
		}else{
			generator.addRecieverCert(userContext.getCryptCert().getCertB64());
		}
		
		// The algorithm is switched to SM4 only when the cryptModel resource trims and upper-cases
		// to exactly "SM4".
		String cryptModel = activity.getResources().getString(R.string.cryptModel);
		boolean isSM4Alg = false;
		if (StringUtil.isNullOrEmpty(cryptModel) == false && cryptModel.toUpperCase().trim().equals("SM4")) {
			isSM4Alg = true;
		}
		if(isSM4Alg) {
        	generator.setEnvelopeAlg("SM4");
        }
        generator.setEnvelopeDevice(userContext.getSignCert().getContainer().getDevice());
        
        String template = fm.getFilePath("temp",draft.getTemplateName());
        // A .doc template is attached under a millisecond-timestamp name and replaces the body;
        // otherwise HTML is joined from text and source content, else plain text is used.
        if(template!=null && template.endsWith(".doc")){
			generator.addAttachment(template, Long.toString(System.currentTimeMillis())+".doc");
        }else if(!StringUtil.isNullOrEmpty(draft.getSourceContent())){
        	generator.setHtmlContent(StringUtil.joinToHtml(draft.getContent(), draft.getSourceContent()));
        }else{
        	generator.setTextContent(draft.getContent());
        }
		
        List<DraftAttachmentInfo> dattachments = draft.getAttachments();
        List<Attachment> attachments = new ArrayList<Attachment>();
		// getAttachments() must be non-null here. Each attachment is read from the stream stored in
		// DraftAttachmentInfo, or without one from the "temp" directory by name.
		for(final DraftAttachmentInfo att:dattachments){
			UriAttachment a = new UriAttachment() {
				private byte[] data;

				@Override
				public InputStream getInputStream(Context context) throws Exception {
					if (att.getInputStream() == null)
						return super.getInputStream(context);
					// kept, as a signed draft reads each attachment twice (to sign, then to write)
					if (data == null) {
						InputStream in = att.getInputStream();
						try {
							data = Streams.readAll(in);
						} finally {
							in.close();
						}
					}
					return new ByteArrayInputStream(data);
				}
			};
			// The temp-directory Uri is set for every attachment but read only when the attachment
			// has no stored stream.
			File f = new File(fm.getFilePath("temp",att.getName()));
			a.setUri(Uri.fromFile(f));
			a.setName(att.getName());
			a.setContentType(att.getContentType());
			a.setSize(att.getSize());
			attachments.add(a);
		}
		
		for(Attachment attachment:attachments){
			generator.addAttachment(attachment);
		}

		generator.writeToMimeMessage(os);
	}
	
	private SendMailResponse sendClientMail(String mailFile,DraftInfo draft,boolean gzip) throws Exception{
		ServerManager sm = ServerManager.getManager(activity);
		SendMailRequest form = new SendMailRequest();
		// Upload progress is reported against saveDraftTask.
		form.setProgressManager(new InputStreamProgressManager(saveDraftTask));
		
		form.setClientMail(true);
	
		FileInputStream mailFileInputStream = new FileInputStream(mailFile);
		form.setMail(mailFileInputStream);
		form.setEnableSMS(draft.isEnableSMS());
		form.setEnableTrace(draft.isEnableTrace());	
		form.setEnableNotification(false);

		form.setSigned(draft.isSigned());
		form.setEnveloped(draft.isEnveloped());
		// The request is marked multipart whenever the draft has at least one attachment.
		form.setMultipart(ismultipart(draft.getAttachments()));
		form.setSendType("1");
		form.setMailId(draft.getMailId());
		// getIsServerDraft uses 1 for true; any other value is sent as false.
		form.setServerDraft(draft.getIsServerDraft()==1?true:false);
		//当前接口调用是保存草稿
		form.setSaveDraft(true);
		form.setType(draft.getType());
		
		// 自建模板邮件里带doc附件的情况
		if(draft.getTemplateName()!=null && draft.getTemplateName().endsWith(".doc")){
			
			form.setOfficeAttach(draft.getTemplateName());
		}
			
		if(gzip)
			form.setEncoding("gzip");
		SendMailResponse response;
		try {
			response = sm.sendMail(form);
		} catch (Exception e) {
			throw e;
		} 
		return response;
	}
	
	public boolean ismultipart(List<DraftAttachmentInfo> attachment){
		return attachment!=null && attachment.size()>0;
	}

	/**
	 * True once a local add or update returned a nonzero id, or a nonzero draft id was adopted
	 * from the draft.
	 */
	public boolean hasSaved() {
		return draftId!=0;
	}
	
	public long getDraftId(){
		return draftId;
	}

	public boolean isAutoSave() {
		return isAutoSave;
	}

	public void setAutoSave(boolean isAutoSave) {
		this.isAutoSave = isAutoSave;
	}

	public boolean isNeedSave() {
		return isNeedSave;
	}

	public void setNeedSave(boolean isNeedSave) {
		this.isNeedSave = isNeedSave;
	}
}
