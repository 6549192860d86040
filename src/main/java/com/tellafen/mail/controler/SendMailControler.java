/*
 * Sends a composed mail in the background and reports the outcome through Android notifications,
 * result screens and an optional static listener. send queues a SendMailTask, and its doBackground
 * picks one of two paths. When the mail is neither signed nor encrypted and has at least one
 * server attachment, the header fields and body go straight to the server. Otherwise a
 * gzip-compressed MIME file is built locally and uploaded. Both paths share the sending
 * notification, which must be created first, and the templateFileName field, which links building
 * the file to the request that sends it.
 */
package com.tellafen.mail.controler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.mail.App;
import com.tellafen.mail.ComposeMailActivity;
import com.tellafen.mail.R;
import com.tellafen.mail.SendMailResultActivity;
import com.tellafen.mail.ShowSendMailErrorMessageActivity;
import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.mime.Attachment;
import com.tellafen.mail.mime.MailGenerator;
import com.tellafen.mail.server.InputStreamProgressManager;
import com.tellafen.mail.server.NotRetryHttpException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.AttachmentInfo;
import com.tellafen.mail.server.request.SendMailRequest;
import com.tellafen.mail.server.request.SendServerMailRequest;
import com.tellafen.mail.server.response.SendMailResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮件发送控制器，主要功能是控制后台发送邮件
 */
public class SendMailControler {
	/**
	 * Controls whether generateClientMail wraps the temp file in a GZIPOutputStream;
	 * sendClientMail always declares "gzip" encoding.
	 */
	private static final boolean ENABLE_GZIP_MAIL = true;
	/**
	 * One listener shared by every task in the process; setting a new one replaces the old for
	 * tasks already queued.
	 */
	private static SendMailEventListener listener = null;
	public static void send(Context context, SendMail mail,
			DraftController draftControler) {
		TaskManager.getManager().submit(
				new SendMailTask(context, mail, draftControler), false);
	}
	
	/**
	 * Only one listener is kept; passing null stops success and failure callbacks.
	 */
	public static void setSendMailEventListener(SendMailEventListener listener){
		SendMailControler.listener = listener;
	}

	/**
	 * Holds one send attempt; the notification fields are per task, while both notification ids
	 * are shared by all tasks.
	 */
	static class SendMailTask extends Task {

		/**
		 * Number of attempts for each send path before it throws "无法发送邮件".
		 */
		private static final int TRY_TIMES = 3;
		/**
		 * The sending notification and the failure notification use different ids, so cancelling
		 * the sending one leaves the failure one visible.
		 */
		private static final int NOTIFICATION_SEND_MAIL = 1;
		private static final int NOTIFICATION_SEND_MAIL_FAILED = 2;
		private Context context;
		private SendMail mail;
		private Notification sendingNotification;
		private RemoteViews views;	
		private NotificationManager notifyManager;
		/**
		 * Set only on the partial-send path; once true, updateSendingNotification stops re-posting
		 * the sending notification.
		 */
		private boolean sendFinished;// 标识发送是否结束，就是发送结束时候的最后一条进度不进行显示了
		/**
		 * Written by generateClientMail when the mail has a template file; passed to the request
		 * as the office attachment.
		 */
		private String templateFileName;
		/**
		 * May be replaced in onError by a new controller built from the context.
		 */
		private DraftController draftControler;

		public SendMailTask(Context context, SendMail mail,
				DraftController draftControler) {
			this.mail = mail;
			this.context = context;
			this.draftControler = draftControler;
			notifyManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The same RemoteViews instance is updated in place by every later status and progress
			// change.
			views = new RemoteViews(context.getPackageName(),
					R.layout.send_mail_notification);
		}

		/**
		 * Reports failure in one of two ways: a response that did not reach every recipient is
		 * shown as a partial failure, and a thrown exception is shown as an error.
		 */
		protected int doBackground() throws Exception {
			// RESULT_ERROR is returned on any failure or exception; only a fully sent mail succeeds.
			int result = RESULT_ERROR;
			try {
				setName("sendingMailTask");

				// Must run before either send path, because they and onProgress use
				// sendingNotification, which is created here.
				showSendingMailNotification();
				sendFinished = false;
				SendMailResponse response;
				if (checkServerMail()) {
					response = sendServerMail();
				} else {
					response = sendClientMail();
				}
				// Some recipients failed, so sendFinished blocks late status updates from bringing
				// back the notification cancelled just below.
				if (response.isAllSend() == false) {
					sendFinished = true;
					closeNotification(NOTIFICATION_SEND_MAIL);
					showSendMailFailedNotification(response);
					publishError(0, "");
				} else {
					// For a server draft the id is taken from the draft controller rather than the
					// mail; an id of 0 means there is no local draft to delete.
					long draftID = mail.getDraftID();
					if (mail.isServerDraft())
						draftID = draftControler.getDraftId();
					Log.d("sendSuccess", "draftID="
							+ String.valueOf(draftID));
					if (draftID != 0) {
						CacheManager.getDraftCache(context).deleteDraft(
								draftID);
					}
					result = RESULT_SUCCESS;
					closeNotification(NOTIFICATION_SEND_MAIL);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				publishError(0, e.getMessage());
				closeNotification(NOTIFICATION_SEND_MAIL);
				showSendMailErrorNotification(e);
			}

			return result;

		}

		/**
		 * Creates the notification object that updateSendingNotification and onProgress modify and
		 * re-post under NOTIFICATION_SEND_MAIL.
		 */
		private void showSendingMailNotification() {
			String message = "准备发送邮件：" + mail.getSubject();
			sendingNotification = new Notification(R.drawable.ico_notification,
					message, System.currentTimeMillis());
			views.setTextViewText(R.id.status_text, message);
			sendingNotification.contentView = views;
			// The empty Intent means tapping the sending notification opens no particular screen.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(), 0);
			sendingNotification.setLatestEventInfo(context, message, null,
					contentIntent);
			notifyManager.notify(NOTIFICATION_SEND_MAIL, sendingNotification);
		}

		/**
		 * 判断此邮件是否为：不加签、不加密，且含有在服务器上的附件，这样的邮件不需要生产mime，而直接传递消息给服务器
		 * 
		 * @return
		 */
		private boolean checkServerMail() {
			// Signing or encryption needs a locally built MIME body, so such mails never take the
			// server path.
			if (mail.isSigned() || mail.isEnveloped()) {
				return false;
			}
			List<Attachment> attachments = mail.getAttachment();
			if (attachments == null)
				return false;
			// One server attachment is enough: a mail with one local and one server attachment
			// also takes the server path.
			for (Attachment att : attachments) {
				if (att.isServerAttachment()) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Sends fields instead of a MIME file. Each attempt that throws NotRetryHttpException
		 * waits tryTime × 2000 ms, that is 2 s, 4 s and then 6 s, after which the loop ends and an
		 * exception is thrown. Any other exception leaves at once.
		 */
		private SendMailResponse sendServerMail() throws Exception {
			updateSendingNotification("正在发送:" + mail.getSubject());
			int tryTime = 0;

			while (tryTime < TRY_TIMES) {
				try {

					ServerManager sm = ServerManager.getManager(context);
					SendServerMailRequest form = new SendServerMailRequest();
					form
							.setProgressManager(new InputStreamProgressManager(
									this));
					form.setClientMail(false);
					form.setMail(null);
					form.setContext(context);
					form.setFrom(mail.getFrom());
					if (mail.isAnon()) {
						// Anonymous mail replaces the sender with a fixed no-reply address.
						form.setFrom("匿名邮件请勿回复 <anonymous@service.com>");
					}
					form.setTo(mail.getTo());
					form.setCc(mail.getCc());
					form.setBcc(mail.getBcc());
					form.setSubject(mail.getSubject());
					form.setEnableSMS(mail.isEnableSMS());
					form.setEnableTrace(mail.isEnableTrace());
					form.setEnableNotification(mail.isEnableNotification());

					form.setEnveloped(mail.isEnveloped());
					form.setSigned(mail.isSigned());
					form.setMultipart(mail.ismultipart());
					form.setSendType(mail.getSendType());
					form.setMailId(mail.getMailId());
					form.setServerDraft(mail.isServerDraft());
					form.setTemplate_id_pc(mail.getTemplate_id_pc());
					// 设置邮件内容
					if (!StringUtil.isNullOrEmpty(mail.getHtmlContent())) {
						form.setContentType("html");
						form.setContent(StringUtil.joinToHtml(mail
								.getTextContent(), mail.getHtmlContent()));
					} else if (!StringUtil.isNullOrEmpty(mail.getTextContent())) {
						form.setContentType("text/plain");
						form.setContent(mail.getTextContent());
					}
					if (templateFileName != null) {
						form.setOfficeAttach(templateFileName);
					}
					List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
					// Cannot be null here, because checkServerMail returned false for a null list.
					List<Attachment> attachments = mail.getAttachment();
					for (Attachment att : attachments) {
						AttachmentInfo info = new AttachmentInfo();
						info.setName(att.getName());
						info.setSize(att.getSize());
						info.setAttachment(att);
						// Server attachments are marked non-client; all others are marked client.
						info.setClient(!att.isServerAttachment());
						// The source mail id and attachment index tell the server where to find an
						// attachment it already holds.
						info.setMailId(att.getSourceMailId());
						info.setAttachmentIndex(att.getSourceAttachmentIndex());
						infos.add(info);
					}
					form.setAttachments(infos);
					SendMailResponse response = sm.sendMail(form);
					return response;
				} catch (NotRetryHttpException e) {
					tryTime++;
					Thread.sleep(tryTime * 2000);
				}
			}
			throw new Exception("无法发送邮件");
		}

		/**
		 * The MIME file is built once, before the retry loop, so every attempt uploads the same
		 * temp file.
		 */
		private SendMailResponse sendClientMail() throws Exception {
			String tmpMimeFile = generateClientMail();
			updateSendingNotification("正在发送:" + mail.getSubject());

			int tryTime = 0;
			FileInputStream mailFileInputStream = null;
			while (tryTime < TRY_TIMES) {
				try {
					ServerManager sm = ServerManager.getManager(context);
					// A new stream is opened on each attempt, because the finally block closes the
					// previous one, even after a successful return.
					mailFileInputStream = new FileInputStream(tmpMimeFile);
					SendMailRequest form = new SendMailRequest();
					form
							.setProgressManager(new InputStreamProgressManager(
									this));
					form.setClientMail(true);
					form.setMail(mailFileInputStream);
					form.setEnableSMS(mail.isEnableSMS());
					form.setEnableTrace(mail.isEnableTrace());
					form.setEnableNotification(mail.isEnableNotification());

					form.setEnveloped(mail.isEnveloped());
					form.setSigned(mail.isSigned());
					form.setMultipart(mail.ismultipart());
					form.setSendType(mail.getSendType());
					form.setMailId(mail.getMailId());
					form.setFromMailID(mail.getFromMailID());
					form.setType(mail.getType());
					form.setServerDraft(mail.isServerDraft());
					form.setTemplate_id_pc(mail.getTemplate_id_pc());
					if (templateFileName != null) {
						form.setOfficeAttach(templateFileName);
					}
					form.setEncoding("gzip");
					SendMailResponse response = sm.sendMail(form);
					return response;
				} catch (NotRetryHttpException e) {
					tryTime++;
					Thread.sleep(tryTime * 2000);
				} finally {
					if (mailFileInputStream != null) {
						mailFileInputStream.close();
					}
				}
			}

			throw new Exception("无法发送邮件");

		}

		/**
		 * Writes the full MIME message to a new temp file and returns its path. The file name is a
		 * random number from 0 to 999999. The path is registered with TempFileControler so that
		 * deleteTempFiles can remove it later.
		 */
		private String generateClientMail() throws Exception {
			updateSendingNotification("正在组织邮件:" + mail.getSubject());

			FileManager fm = new FileManager(context);
			String tmpMimeFile = fm.createTempFile("" + (int) (Math.random() * 1000000));
			TempFileControler.getInstance(context).addTempFile(tmpMimeFile);
			OutputStream ostream = null;
			try {
				ostream = new FileOutputStream(tmpMimeFile);
				if (ENABLE_GZIP_MAIL) {
					// Closing the outer GZIP stream in the finally block writes the gzip trailer
					// and closes the file; until then the file cannot be read.
					ostream = new GZIPOutputStream(ostream);
				}
				MailGenerator generator = new MailGenerator(context);
				generator.setFrom(mail.getFrom());
				if (mail.isAnon()) {
					generator.setFrom("匿名邮件请勿回复 <anonymous@service.com>");
				}
				generator.setTo(mail.getTo());
				generator.setCc(mail.getCc());
				generator.setBcc(mail.getBcc());
				String sub = mail.getSubject();
				if (sub != null && !sub.equals("")) {
					generator.setSubject(mail.getSubject());
				} else {
					generator.setSubject("无主题");
				}
				generator.setDate(new Date());
				generator.setSigned(mail.isSigned());
				generator.setEnveloped(mail.isEnveloped());
				if (mail.isSigned()) {
					generator.setSignCert(mail.getSignCert());
				}
				// Encryption adds each recipient certificate, then takes the device of the signing
				// certificate's container from the application's user context.
				if (mail.isEnveloped()) {
					List<String> recipientCerts = mail.getCerts();
					if (recipientCerts != null) {
						for (String cert : recipientCerts) {
							generator.addRecieverCert(cert);
						}
					}
					String cryptModel = context.getResources().getString(R.string.cryptModel);
					boolean SM4=false;
					// The cryptModel resource is matched to "SM4" after trimming and ignoring
					// case; any other value leaves the generator's default envelope algorithm in
					// place.
					if(!StringUtil.isNullOrEmpty(cryptModel)&&cryptModel.toUpperCase().trim().equals("SM4")){
						SM4=true;
					}
					if(SM4){
						generator.setEnvelopeAlg("SM4");
					}
					App app = (App) context.getApplicationContext();
					generator.setEnvelopeDevice(app.getUserContext()
							.getSignCert().getContainer().getDevice());

				}
				String templateAttachemtName = mail.getTemplateFile();

				// A template file is attached under a name made of the current time in
				// milliseconds plus ".doc". In this case no text or HTML body is set.
				if (templateAttachemtName != null) {
					templateFileName = Long.toString(System
							.currentTimeMillis())
							+ ".doc";
					generator.addAttachment(templateAttachemtName,
							templateFileName);

				} else {
					templateFileName = null;

					// 设置邮件内容
					if (!StringUtil.isNullOrEmpty(mail.getHtmlContent())) { // 程序给的是一个text+html形式，即一个html整段
						generator.setHtmlContent(StringUtil.joinToHtml(mail
								.getTextContent(), mail.getHtmlContent()));
						mail.setTemplate_id_pc(mail.getTemplate_id_pc());
					} else {
						generator.setTextContent(mail.getTextContent());
					}

				}

				List<Attachment> attachments = mail.getAttachment();
				// Every attachment, local or server-side, is written into the MIME body.
				for (Attachment attachment : attachments) {
					generator.addAttachment(attachment);
				}

				generator.writeToMimeMessage(ostream);
			} finally {
				if (ostream != null) {
					try {
						ostream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return tmpMimeFile;

		}

		/**
		 * Cancels only the given id, so the failure notification under the other id stays visible.
		 */
		private void closeNotification(int id) {
			notifyManager.cancel(id);
		}

		/**
		 * Marks the notification as ongoing so the user cannot swipe it away while sending.
		 */
		private void updateSendingNotification(String message) {
			views.setTextViewText(R.id.status_text, message);
			sendingNotification.contentView = views;
			sendingNotification.tickerText = "正在发送";
			sendingNotification.flags = Notification.FLAG_ONGOING_EVENT;
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(), 0);
			sendingNotification.setLatestEventInfo(context, null, null,
					contentIntent);
			// Once sendFinished is set, the notification has already been cancelled; posting it
			// again would bring it back.
			if (!sendFinished) {
				notifyManager.notify(NOTIFICATION_SEND_MAIL,
						sendingNotification);
			}
		}

		/**
		 * Stores the response's sent, invalid, failed and SMS-failed lists and the mail id as JSON
		 * in error/sendMailFailed.json. A failed notification opens SendMailResultActivity when
		 * tapped.
		 */
		private void showSendMailFailedNotification(SendMailResponse response) {
			String title = "邮件\"" + mail.getSubject() + "\"发送中出现问题，点击查询详细";
			Notification failedNotification = new Notification(
					R.drawable.ico_notification, title, System
							.currentTimeMillis());

			JSONObject json_data = new JSONObject();
			JSONArray sendArray = new JSONArray();
			JSONArray invalidArray = new JSONArray();
			JSONArray failArray = new JSONArray();
			JSONArray smsFailArray = new JSONArray();
			try {
				if (response.getSend() != null)
					for (int i = 0; i < response.getSend().length; i++)
						sendArray.put(i, response.getSend()[i]);
				if (response.getInvalid() != null)
					for (int i = 0; i < response.getInvalid().length; i++)
						invalidArray.put(i, response.getInvalid()[i]);
				if (response.getFail() != null)
					for (int i = 0; i < response.getFail().length; i++)
						failArray.put(i, response.getFail()[i]);
				if (response.getSmsFail() != null)
					for (int i = 0; i < response.getSmsFail().length; i++)
						smsFailArray.put(i, response.getSmsFail()[i]);

				json_data.put("sendArray", sendArray);
				json_data.put("invalidArray", invalidArray);
				json_data.put("failArray", failArray);
				json_data.put("smsFailArray", smsFailArray);
				json_data.put("mailID", response.getMailID());
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, "存储结果失败" + e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}

			try {
				FileManager fm = new FileManager(context);
				fm.writeFileString(json_data.toString(), "error",
						"sendMailFailed.json");
			} catch (IOException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(context, SendMailResultActivity.class);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, 0);

			String contentTitle = title;
			String contentText = "未能将邮件全部发出";

			failedNotification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);
			notifyManager.notify(NOTIFICATION_SEND_MAIL_FAILED,
					failedNotification);
		}

		/**
		 * Stores the error text in PrivateMailConfig for ShowSendMailErrorMessageActivity to show,
		 * posts an auto-cancelling notification and also opens that screen at once.
		 */
		private void showSendMailErrorNotification(Exception e) {
			String msg = e.getMessage();
			// A null exception message is replaced with a request to resend because of a network
			// problem.
			if (e.getMessage() == null) {
				msg = "网络异常，请重新发送";
			}
			String contentText = "发送邮件出现问题,请点击查看";

			PrivateMailConfig sendMailConfig = new PrivateMailConfig(context);
			String mailError = "主题为\"" + mail.getSubject() + "\"的邮件发送出现问题:" + msg;
			sendMailConfig.setSendMailError(mailError);

			Notification failedNotification = new Notification(
					R.drawable.ico_notification, contentText, System
							.currentTimeMillis());
			failedNotification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent(context,
					ShowSendMailErrorMessageActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, 0);

			String contentTitle = "发送邮件异常";

			failedNotification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);

			// Shares its id with the partial-failure notification, so whichever is posted later
			// replaces the other.
			notifyManager.notify(NOTIFICATION_SEND_MAIL_FAILED,
					failedNotification);

			context.startActivity(intent);

		}

		/**
		 * Passes current as the progress bar's maximum and length as its progress, then re-posts
		 * the sending notification with an empty ticker.
		 */
		protected void onProgress(int current, int length) {
			Log.d("sendMailProgress", "all:" + current + ", current:" + length);
			views.setProgressBar(R.id.progressBar, current, length, false);
			sendingNotification.contentView = views;
			sendingNotification.tickerText = "";
			notifyManager.notify(NOTIFICATION_SEND_MAIL, sendingNotification);
		}

		/**
		 * Reuses the error-message config slot and activity to show a success message, together
		 * with the recipients.
		 */
		protected void onSuccess() {
			Toast.makeText(context.getApplicationContext(), "发送成功",
					Toast.LENGTH_SHORT).show();
			PrivateMailConfig sendMailConfig = new PrivateMailConfig(context);
			String mailError = "邮件：" + mail.getSubject() + "  发送成功";
			sendMailConfig.setSendMailError(mailError);

			Intent intent = new Intent(context,
					ShowSendMailErrorMessageActivity.class);
			StringBuilder sb = new StringBuilder();
			// Requires getTo() to be non-null. Blank entries are dropped and each kept entry ends
			// with a comma: To "a@x, ,b@x" with no Cc gives "a@x,b@x,". Bcc recipients are left
			// out.
			String[] tos = mail.getTo().split(",");
			for (String s : tos) {
				if (!(s.trim().equals(""))) {
					sb.append(s);
					sb.append(",");
				}
			}
			String temp = mail.getCc();
			if (temp != null && !temp.trim().equals("")) {

				tos = temp.split(",");
				for (String s : tos) {
					if (!(s.trim().equals(""))) {
						sb.append(s);
						sb.append(",");
					}
				}
			}
			intent.putExtra("users", sb.toString());
			intent.putExtra("isEncrypt", mail.enveloped);
			intent.putExtra("type", mail.getSendType());
			context.startActivity(intent);
			if(listener!=null){
				listener.onSuccess(mail);
			}
		}

		/**
		 * Saves the mail as a draft, then tells the listener. The context must be a
		 * ComposeMailActivity, or the cast throws. A failed save is only logged, and the listener
		 * is still called.
		 */
		protected void onError(int errorCode, String errorMsg) {

			draftControler = new DraftController((ComposeMailActivity) context); // 保存到草稿
			try {
				draftControler.saveDraft(mail);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(listener!=null){
				listener.onFail(mail);
			}

		}

	}

	/**
	 * Data for one mail as collected by the compose screen. Recipient fields are comma-separated
	 * strings.
	 */
	public static class SendMail {
		private String from;
		private String to;
		private String cc;
		private String bcc;
		private String subject;
		/**
		 * Starts as an empty list, but setAttachment may set it to null, and checkServerMail
		 * checks for that.
		 */
		private List<Attachment> attachment = new ArrayList<Attachment>();
		private boolean signed;
		private boolean enveloped;
		private boolean enableSMS;
		private boolean enableTrace;
		private boolean enableNotification;
		private boolean isServerDraft;
		private String sendType;
		private long mailId;
		private int type;
		private long fromMailID;
		private String archiveisForced;
		private String archiveMailbox;
		private int template_id_pc;//模板ID
		
		private String templateFile;

		private long draftID;

		private List<String> certs;
		private Cert signCert;

		private String textContent;
		private String htmlContent;
		
		private boolean isAnon = false;

		public boolean isAnon() {
			return isAnon;
		}

		public void setIsAnon(boolean isAnon) {
			this.isAnon = isAnon;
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
			return template_id_pc;
		}

		public void setTemplate_id_pc(int template_id_pc) {
			this.template_id_pc = template_id_pc;
		}

		public boolean isServerDraft() {
			return isServerDraft;
		}

		public void setServerDraft(boolean isServerDraft) {
			this.isServerDraft = isServerDraft;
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

		public long getMailId() {
			return mailId;
		}

		public void setMailId(long mailId) {
			this.mailId = mailId;
		}

		public String getSendType() {
			return sendType;
		}

		public void setSendType(String sendType) {
			this.sendType = sendType;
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

		/**
		 * Never returns null or empty: a missing subject becomes "无主题".
		 */
		public String getSubject() {
			if (subject == null || subject.equals("")) {
				return "无主题";
			} else {
				return subject;
			}
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		/**
		 * True when at least one attachment is present; a null list counts as none.
		 */
		public boolean ismultipart() {
			if (attachment != null && attachment.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

		public List<Attachment> getAttachment() {
			return attachment;
		}

		public void setAttachment(List<Attachment> attachment) {
			this.attachment = attachment;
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

		public String getTemplateFile() {
			return templateFile;
		}

		public void setTemplateFile(String templateFile) {
			this.templateFile = templateFile;
		}

		public long getDraftID() {
			return draftID;
		}

		public void setDraftID(long draftID) {
			this.draftID = draftID;
		}

		public List<String> getCerts() {
			return certs;
		}

		public void setCerts(List<String> certs) {
			this.certs = certs;
		}

		public Cert getSignCert() {
			return signCert;
		}

		public void setSignCert(Cert signCert) {
			this.signCert = signCert;
		}

		public String getTextContent() {
			return textContent;
		}

		public void setTextContent(String textContent) {
			this.textContent = textContent;
		}

		public String getHtmlContent() {
			return htmlContent;
		}

		public void setHtmlContent(String htmlContent) {
			this.htmlContent = htmlContent;
		}

	}
	
	/**
	 * Called from SendMailTask through the shared static listener: onSuccess after a full send,
	 * onFail after the mail is saved as a draft.
	 */
	public interface SendMailEventListener{
		public void onSuccess(SendMail mail);
		public void onFail(SendMail mail);
	}
}
