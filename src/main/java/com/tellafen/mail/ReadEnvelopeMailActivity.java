/*
 * Shows one encrypted mail. startGetMail may first ask the user to confirm opening a large mail,
 * then submits getMailTask. That task downloads the mail into MailCache when it is not cached,
 * parses it with MailParser, and hands the result to showMail, which fills the header, signature,
 * encryption, attachment, body and template views. While the task runs, a repeating Timer posts to
 * timeoutHandler, which offers to stop loading; success, error, exception and confirmQuit all
 * cancel that timer. The parsed MailInfo is kept in the static savedMailInfo across
 * onSaveInstanceState so a recreated activity reuses it instead of parsing again.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.MailCache;
import com.tellafen.mail.controler.mode.AttachmentImage;
import com.tellafen.mail.controler.mode.ForwardSourceMail;
import com.tellafen.mail.controler.mode.ReplySourceMail;
import com.tellafen.mail.controler.mode.UriAttachment;
import com.tellafen.mail.mime.AttachmentInfo;
import com.tellafen.mail.mime.ContentType;
import com.tellafen.mail.mime.MailInfo;
import com.tellafen.mail.mime.MailParser;
import com.tellafen.mail.mime.MimeUtil;
import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetMailInfoRequest;
import com.tellafen.mail.server.request.GetMailRequest;
import com.tellafen.mail.server.response.ListMailInfo;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.StorageUtil;
import com.tellafen.mail.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReadEnvelopeMailActivity extends ReadMailActivity {
	/**
	 * 30 000 ms, used as both the first delay and the repeat period of the timeout timer, so the
	 * stop prompt can reappear every 30 seconds.
	 */
	private static final int TIMEOUT = 30 * 1000;
	/**
	 * Static so it outlives the activity instance: onSaveInstanceState writes it, doBackground
	 * reads it once and resets it to null, and a fresh launch clears it in onCreate.
	 */
	public static MailInfo savedMailInfo;
	/**
	 * Set when the user confirms a large mail and kept in the saved Bundle, so a recreated
	 * activity skips the size prompt in startGetMail.
	 */
	public boolean isGetMailTaskRunning;
	/**
	 * The timeout dialog, built on the first timeout and shown again on later ticks instead of
	 * being rebuilt.
	 */
	private Dialog alertDialog;
	/**
	 * The attachment whose download the user last confirmed; the success and failure toasts read
	 * its name from here.
	 */
	private AttachmentInfo attachment;

	private static final String MENU_ACTION_REPLAY = "menuActionReplay";
	private static final String MENU_ACTION_forward = "menuActionForward";

	@Override
	protected void initLayout() {
		super.initLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A non-null Bundle means the activity is being recreated, so the flag is restored and
		// savedMailInfo is left for doBackground to pick up.
		if (savedInstanceState != null) {

			isGetMailTaskRunning = savedInstanceState
					.getBoolean("isGetMailTaskRunning");
		} else {
			savedMailInfo = null;
		}
		// The flag and savedMailInfo are settled before the superclass creation runs.
		super.onCreate(savedInstanceState);
	}

	private MailCache mailCache;
	private MailInfo mailInfo;
	private MailParser mailParser;

	@Override
	protected void startGetMail() {
		// Fetched here because getMailTask's doBackground relies on mailCache being set before the
		// task is submitted.
		mailCache = CacheManager.getMailCache(mContext);

		// Mails of 2 MB or more need confirmation before opening
		if (mailSize.indexOf("M") != -1 && !isGetMailTaskRunning) {
			// Only the digits before "M" count: "3M" gives 3 and prompts, while "1M" gives 1 and
			// submits at once. Sizes without "M" never reach this check.
			if (Integer
					.parseInt(mailSize.substring(0, (mailSize.indexOf("M")))) >= 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("该加密邮件超过2M，打开需较长时间，也可能无法打开，是否打开？");
				builder.setPositiveButton("继续打开",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// The isSubmited guard keeps getMailTask from being submitted
								// twice if the dialog or startGetMail fires again.
								if (!getMailTask.isSubmited()) {
									isGetMailTaskRunning = true;
									TaskManager.getManager().submit(
											getMailTask);
								}

							}
						});
				builder.setNegativeButton("返回",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Declining leaves the screen through confirmQuit, which also
								// cancels the timer.
								confirmQuit();
							}
						});
				builder.create().show();
			} else {
				if (!getMailTask.isSubmited()) {
					TaskManager.getManager().submit(getMailTask);
				}

			}
		} else {
			if (!getMailTask.isSubmited()) {
				TaskManager.getManager().submit(getMailTask);
			}

		}
	}

	/**
	 * doBackground does the download, caching and parsing; the other callbacks update views and
	 * stop the timer that onBegin starts.
	 */
	Task getMailTask = new Task() {
		@Override
		protected void onBegin() {
			// Cc stays hidden until showMail finds a non-empty cc string.
			ccLayout.setVisibility(View.GONE);

			startTimer();
			// Marks the list entry as read locally and flags the mailbox for refresh so the list
			// view reflects it.
			ListMailInfo listMail = mailContext.getListMailInfos().get(
					mailIndexId);
			if (listMail.isUnread()) {
				listMail.setUnread(false);
				mailContext.setRefreshMailbox(true);
			}
		}

		@Override
		protected int doBackground() throws Exception {
			// In strict mode the cache and temp directories are wiped before each load.
			if (mApplication.isStrictMode()) {
				fileManager.deleteFiles("cache");
				fileManager.deleteFiles("temp");
			}
			// getMailInfoResponse is only filled on this download path, so replyMail and
			// forwardMail fetch it themselves when it is still null.
			if (!mailCache.isCached(mailId)) {
				GetMailInfoRequest getMailInfoRequest = new GetMailInfoRequest();
				getMailInfoRequest.setId(mailId);
				getMailInfoResponse = ServerManager.getManager(
						ReadEnvelopeMailActivity.this).GetMailInfo(
						getMailInfoRequest);

				publishMessage("正在下载邮件...");

				GetMailRequest getMailRequest = new GetMailRequest();
				getMailRequest.setId(mailId);
				getMailRequest.setType(GetMailRequest.TYPE_MAIL);

				InputStream is = ServerManager.getManager(
						ReadEnvelopeMailActivity.this).GetMail(getMailRequest);

				publishMessage("正在缓存邮件...");
				try {
					// The stream is written to a temp file named after the mail id, and that file
					// is registered in the cache with the template content name.
					String createTempFile = fileManager.createTempFile(Integer
							.toString(mailId));
					fileManager.writeFile(is, createTempFile);
					mailCache.addMail(mailId, createTempFile,
							getMailInfoResponse.getTemplateContentName());

				} finally {
					// The stream is closed whether or not writing or caching throws.
					if (is != null)
						is.close();
				}
			}

			// A mailInfo that is already set is reused; otherwise a saved one is taken once, and
			// parsing happens only when neither exists.
			if (mailInfo == null) {
				if (savedMailInfo != null) {
					mailInfo = savedMailInfo;
					savedMailInfo = null;
				} else {
					publishMessage("正在解密邮件...");
					mailParser = new MailParser(mContext);

					mailInfo = mailParser
							.parse(mailCache.getMail(mailId));
				}
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			clearTimer();
			// Closes the timeout dialog if it was opened while loading.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			showMail();

		}

		@Override
		protected void onError(int code, String message) {
			clearTimer();
			// Code 1 comes from the HttpException branch of onException and gets an extra tip
			// before the common error display.
			if (code == 1) {
				showErrorTip(message);
			}

			showError(message);
		}

		@Override
		protected void onException(Exception e) {
			clearTimer();
			if (e instanceof HttpException) {
				publishError(1, "查看邮件失败");
			} else {

				// A null message is replaced with a generic text, and a message containing ENOSPC
				// is replaced with an out-of-storage text.
				String exceptMessage = e.getMessage();
				if (exceptMessage == null) {
					exceptMessage = "系统错误：空指针异常";
				}
				if (exceptMessage.contains("ENOSPC")) {
					exceptMessage = "加载邮件失败：可用存储空间不足";
				}
				publishError(0, exceptMessage);

			}

			// The cached mail is deleted in a separate task after any exception, so a partial or
			// unreadable file is not used on the next open.
			TaskManager.getManager().submit(new Task() {
				@Override
				protected int doBackground() throws Exception {
					mailCache.deleteMail(mailId);
					return RESULT_SUCCESS;
				}
			});

		}

		@Override
		protected void onCanceled() {
		}

		@Override
		protected void onMessage(String message) {
			messageText.setText(message);
		}
	};

	private void showMail() {
		
		loadingMailLayout.setVisibility(View.GONE);

		try {
			String from = mailInfo.getFrom();
			if (from.contains("<")) {
				from = from.replace("<", "\n");
				from = from.replace(">", "");
				fromText.setText(from);
			} else {

				fromText.setText(mailInfo.getFrom());
			}

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			dateText.setText(formatter.format(mailInfo.getDate()));
			toText.setText(mailInfo.getToString());
			// The cc row appears only when the cc string is non-empty.
			if (!"".equals(mailInfo.getCcString())) {
				ccLayout.setVisibility(View.VISIBLE);

				ccText.setText(mailInfo.getCcString());
			}

			// Only the first signature is checked; a failed check shows a tamper warning instead
			// of the signed icon.
			if (mailInfo.IsSigned()) {
				verifyCert(mailInfo.getSignInfo(0).getCert(),
						mailInfo.getFrom());
				if (mailInfo.getSignInfo(0).isVerified()) {
					signedImage
							.setImageResource(R.drawable.icon_send_sign_selected);
				} else {
					Toast.makeText(ReadEnvelopeMailActivity.this,
							"邮件签名验证失败，邮件可能已被篡改", Toast.LENGTH_LONG).show();
				}
			}
			if (mailInfo.IsEnveloped()) {
				cryptImage
						.setImageResource(R.drawable.icon_send_crypt_selected);
			}

			List<AttachmentInfo> attachments = mailInfo
					.getAttachmentList(templateName);
			if (attachments != null && attachments.size() > 0) {

				showAttachmentButton();
				for (AttachmentInfo attachment : attachments) {
					View listItem = getLayoutInflater().inflate(
							R.layout.list_attachment, attachmentLayout, false);
					ImageView attachmentImg = (ImageView) listItem
							.findViewById(R.id.attachment_img);
					TextView attachmentName = (TextView) listItem
							.findViewById(R.id.attachment_name);
					TextView attachmentSize = (TextView) listItem
							.findViewById(R.id.attachment_size);
					Button downloadButton = (Button) listItem
							.findViewById(R.id.attachment_download);
					Button openButton = (Button) listItem
							.findViewById(R.id.attachment_open);

					attachmentImg.setImageDrawable(AttachmentImage
							.getImage(this, StringUtil.getSubfix(attachment
									.getName())));
					attachmentName.setText(attachment.getName());

					// The size is turned into a string and parsed as a long, adjusted by
					// getAttachmentRealSize, then formatted for display.
					attachmentSize.setText(StringUtil
							.getReadableSize(StringUtil
									.getAttachmentRealSize(
											Long.parseLong(attachment.getSize()
													+ "")).longValue()));
					// Each button carries its AttachmentInfo as the view tag, and the listeners
					// read it back on click.
					downloadButton.setTag(attachment);
					downloadButton
							.setOnClickListener(new AttachmentDownloadClickListener());
					openButton.setTag(attachment);
					openButton
							.setOnClickListener(new AttachmentOpenClickListener());
					attachmentLayout.addView(listItem);
				}
			}

			// Text content takes precedence over HTML, and contentString keeps the chosen body for
			// reply and forward.
			if (mailInfo.getTextContent() != null) {
				contentString = mailInfo.getTextContent();
				showTextContent();
			} else if (mailInfo.getHtmlContent() != null) {
				contentString = mailInfo.getHtmlContent();
				showHtmlContent();
			}
			
			

			// A non-empty template file is opened in an external viewer chosen by its extension's
			// MIME type.
			if (templateFile != null && !templateFile.equals("")) {
				templateLayout.setVisibility(View.VISIBLE);
				templateLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(new File(templateFile));
						intent.setDataAndType(uri,
								MimeUtil.getMimeTypeByExtension(templateFile));
						startActivity(intent);

					}
				});
			}
			
			finishShowing();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while rendering falls back to one generic error message.
			showError("查看邮件失败");

		}

	}

	@Override
	protected void replyMail() {
		// The task only fetches mail info when missing; the reply itself is built in onSuccess
		// from the already parsed mailInfo.
		TaskManager.getManager().submit(new Task() {
			@Override
			protected int doBackground() throws Exception {
				if (getMailInfoResponse == null) {
					GetMailInfoRequest getMailInfoRequest = new GetMailInfoRequest();
					getMailInfoRequest.setId(mailId);
					getMailInfoResponse = ServerManager.getManager(
							ReadEnvelopeMailActivity.this).GetMailInfo(
							getMailInfoRequest);

				}
				return RESULT_SUCCESS;
			}

			protected void onSuccess() {

				try {
					ReplySourceMail mail = new ReplySourceMail();
					// The reply is addressed to the original sender.
					mail.setTo(mailInfo.getFrom());
					mail.setMailId(mailId);
					mail.setFromMailID(mailId);
					mail.setMailType(mailType);
					mail.setType(type);
					mail.setSubject(subjectText.getText().toString());
					mail.setTemplateFile(templateFile);
					if (getMailInfoResponse != null) {
						mail.setTemplate_id_pc(getMailInfoResponse
								.getTemplate_id_pc());
						mail.setArchiveisForced(getMailInfoResponse
								.getArchiveisForced());
						mail.setArchiveMailbox(getMailInfoResponse
								.getArchiveMailbox());

					}
					// The body type is chosen by precedence: a template file, then text, then
					// HTML.
					if (templateFile != null && !"".equals(templateFile)) {
						mail.setContextType(ContentType.TEMPALTE);
						mail.setTemplateFile(templateFile);
					} else if (mailInfo.getTextContent() != null) {
						mail.setContextType(ContentType.TEXT);
						mail.setContext(contentString);
					} else if (mailInfo.getHtmlContent() != null) {
						mail.setContextType(ContentType.HTML);
						mail.setContext(contentString);
					}

					startReplyMail(mail);
				} catch (Exception e) {
					Toast.makeText(ReadEnvelopeMailActivity.this, "回复邮件错误",
							Toast.LENGTH_LONG).show();
				}

				// Calls the base onSuccess after the reply screen has been started or the error
				// toast has been shown.
				super.onSuccess();
			}

		});

	}

	@Override
	protected void forwardMail() {
		TaskManager.getManager().submit(new Task() {

			private ForwardSourceMail mail = new ForwardSourceMail();

			@Override
			protected void onBegin() {
				startLoading("准备转发邮件...");
			}

			@Override
			protected int doBackground() throws Exception {
				try {
					// mail is created again on every run, replacing the instance made when the
					// field was initialised.
					mail = new ForwardSourceMail();
					mail.setMailId(mailId);
					mail.setFromMailID(mailId);
					mail.setMailType(mailType);
					mail.setType(type);
					mail.setSubject(subjectText.getText().toString());
					mail.setTemplateFile(templateFile);

					if (getMailInfoResponse == null) {
						GetMailInfoRequest getMailInfoRequest = new GetMailInfoRequest();
						getMailInfoRequest.setId(mailId);
						getMailInfoResponse = ServerManager.getManager(
								ReadEnvelopeMailActivity.this).GetMailInfo(
								getMailInfoRequest);

					}
					if (getMailInfoResponse != null) {
						mail.setTemplate_id_pc(getMailInfoResponse
								.getTemplate_id_pc());
						mail.setArchiveisForced(getMailInfoResponse
								.getArchiveisForced());
						mail.setArchiveMailbox(getMailInfoResponse
								.getArchiveMailbox());

					}

					// Here the template test uses templateName, while replyMail tests
					// templateFile.
					if (templateName != null && !templateName.equals("")) {
						mail.setContextType(ContentType.TEMPALTE);
						mail.setTemplateFile(templateFile);
					} else if (mailInfo.getTextContent() != null) {
						mail.setContextType(ContentType.TEXT);
						mail.setContext(contentString);
					} else if (mailInfo.getHtmlContent() != null) {
						mail.setContextType(ContentType.HTML);
						mail.setContext(contentString);
					}

					List<AttachmentInfo> attachments = mailInfo
							.getAttachmentList(templateName);

					// Each attachment is forwarded as a file Uri to its temp file, with the size
					// taken from that file's length.
					for (AttachmentInfo attachment : attachments) {

						File attachmentFile = new File(
								attachment.getTempFile());
						UriAttachment att = new UriAttachment();
						att.setName(attachment.getName());
						att.setSize(attachmentFile.length());
						// Text, HTML and message attachments are forwarded as plain binary data
						String  contenttype = MimeUtil
								.getMimeTypeByExtension(attachment.getTempFile());
						if(contenttype.equals("text/html")){
							contenttype = "application/octet-stream";
						}
						
						if(contenttype.equals("message/rfc822")){
							contenttype = "application/octet-stream";
						}
						
						
						if(contenttype.equals("text/plain")){
							contenttype = "application/octet-stream";
						}
						
						att.setContentType(contenttype);
						att.setUri(Uri.fromFile(attachmentFile));
						mail.getAttachments().add(att);
					}

					return RESULT_SUCCESS;
				} catch (Exception e) {
					publishError(0, e.getMessage());
					return RESULT_ERROR;
				}

			}

			@Override
			protected void onSuccess() {
				stopLoading();
				startForwardMail(mail);
			}

			@Override
			protected void onError(int code, String message) {
				stopLoading();

				Toast.makeText(ReadEnvelopeMailActivity.this, "转发邮件错误",
						Toast.LENGTH_LONG).show();

			}

		});

	}

	@Override
	protected void confirmQuit() {
		super.confirmQuit();
		// Cancels the timer so no timeout dialog appears after quitting.
		clearTimer();
	}

	private Timer timer;

	// Every TIMEOUT ms while loading, offers to stop opening the mail
	private void startTimer() {
		// Cancelling any earlier timer first leaves at most one timer running.
		clearTimer();
		try {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread, so it only posts to the Handler, which shows the
					// dialog on the thread the Handler was created on.
					timeoutHandler.sendEmptyMessage(0);
				}
			}, TIMEOUT, TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Handler created with the activity, so its messages are handled on the thread that built the
	 * activity.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (alertDialog != null) {
					if (!alertDialog.isShowing()) {
						alertDialog.show();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setMessage("邮件打开时间过长，继续等待可能需较长时间或无法打开，是否停止打开？");
					builder.setTitle("提示");
					builder.setPositiveButton("停止打开",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Cancels the loading task before quitting so its result is
									// not shown.
									getMailTask.cancel();
									Toast.makeText(mContext, "邮件未打开！",
											Toast.LENGTH_LONG).show();
									confirmQuit();
								}
							});

					builder.setNegativeButton("继续等待",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog = builder.create();
					alertDialog.show();
				}
			} catch (Exception e) {
				// Showing the dialog can throw once the screen is gone; that case is only logged.
				Log.d("读取加密邮件", "界面已关闭！");
			}
		}
	};

	private String MenuAction;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The mail and flag are saved only when the activity is not being quit normally.
		if (!commonQuit) {
			savedMailInfo = mailInfo;

			outState.putBoolean("isGetMailTaskRunning", isGetMailTaskRunning);
		}

	}

	/**
	 * Asks for confirmation before saving a decrypted attachment to the download folder, then
	 * reports the saved path or the failure.
	 */
	private class AttachmentDownloadClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("您当前查看的为加密邮件，若将附件下载到本地，则可能有泄密风险，是否继续下载？");
			builder.setPositiveButton("继续下载",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							attachment = (AttachmentInfo) v.getTag();

							try {
									String attachmentPath = StorageUtil
											.getDownloadPath(mContext);
									attachment.saveLocalAttachment(mContext,
											attachmentPath);


								Toast.makeText(
										mContext,
										"已保存" + attachment.getName() + "到"
												+ attachment.getFilePath(),
										Toast.LENGTH_LONG).show();
								// A successful download is logged with code "1"; opening uses code
								// "2".
								TaskManager.getManager().submit(
										new AttachmentLogTask(attachment
												.getName(), "1"));

							} catch (Exception e) {
								Toast.makeText(mContext,
										"保存" + attachment.getName() + "失败",
										Toast.LENGTH_LONG).show();
							}

						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			builder.create().show();

		}

	}

	private class AttachmentOpenClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			AttachmentInfo attachment = (AttachmentInfo) v.getTag();
			try {
				// The attachment is written to a temp location first, and that file is opened by
				// the app registered for its MIME type.
				String attachmentPath = attachment
						.saveTempAttachment(mContext);
				Intent intent = new Intent(Intent.ACTION_VIEW);

				Uri uri = Uri.fromFile(new File(attachmentPath));
				intent.setDataAndType(uri,
						MimeUtil.getMimeTypeByExtension(attachmentPath));
				startActivity(intent);

				TaskManager.getManager().submit(
						new AttachmentLogTask(attachment.getName(), "2"));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ReadEnvelopeMailActivity.this, "没有可以打开该附件的应用",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} catch (Exception e) {
				Toast.makeText(ReadEnvelopeMailActivity.this, "查看附件失败",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

		}

	}
}
