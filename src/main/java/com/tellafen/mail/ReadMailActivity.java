/*
 * Shows one mail from the current mailbox list. The launching intent supplies the list position
 * and the header fields. A background task then fetches the mail info and body from the server,
 * and showMail fills in the headers, one row per attachment, and a text, HTML or document-template
 * view. Attachment rows start AttachmentTask downloads, which report progress to a status-bar
 * notification and then either open the file or say where it was saved; AttachmentLogTask records
 * each click on the server. The bottom buttons reply, forward, toggle the to-do mark or delete
 * through mailOpTask. Reply and forward hand a source-mail object to the shared MailContext and
 * open the compose screen.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.controler.MailContext;
import com.tellafen.mail.controler.TempFileControler;
import com.tellafen.mail.controler.mode.AttachmentImage;
import com.tellafen.mail.controler.mode.ForwardSourceMail;
import com.tellafen.mail.controler.mode.ReplySourceMail;
import com.tellafen.mail.controler.mode.ServerAttachment;
import com.tellafen.mail.mime.ContentType;
import com.tellafen.mail.mime.MimeUtil;
import com.tellafen.mail.server.HttpCookies;
import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetMailInfoRequest;
import com.tellafen.mail.server.request.GetMailRequest;
import com.tellafen.mail.server.request.MailOpRequest;
import com.tellafen.mail.server.request.VerifyCertRequest;
import com.tellafen.mail.server.response.Attachments;
import com.tellafen.mail.server.response.GetMailInfoResponse;
import com.tellafen.mail.server.response.ListMailInfo;
import com.tellafen.mail.server.response.SafeInfo;
import com.tellafen.mail.server.response.VerifyCertResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.ui.TitleScrollView;
import com.tellafen.mail.ui.UnionWebView;
import com.tellafen.mail.util.FileUtil;
import com.tellafen.mail.util.StorageUtil;
import com.tellafen.mail.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class ReadMailActivity extends MailBaseActivity {

	/**
	 * Written by getMailTask in the background and null until that task succeeds. showMail,
	 * replyMail and forwardMail all read it, which is why their buttons stay disabled until
	 * finishShowing.
	 */
	protected GetMailInfoResponse getMailInfoResponse;
	/**
	 * Closes this screen when a reply or forward is sent. It is registered near the end of
	 * initContent, so it stays null when initContent returns early, and onDestroy checks for that.
	 */
	private BroadcastReceiver receive;
	/**
	 * Body stream returned by the server. The fetch task reads it fully into contentString, and
	 * showMail closes it again in its finally block.
	 */
	protected InputStream mailContentStream;
	/**
	 * Server id of the mail. A missing "mailId" extra leaves it at 0, which initContent rejects.
	 */
	protected int mailId;
	/**
	 * Position of this mail in mailContext.getListMailInfos(). It is used to clear the unread flag
	 * and to remove the entry after a delete, so it must be a valid index into that list.
	 */
	protected int mailIndexId;
	protected String folderName;
	/**
	 * True while the web view uses narrow-column layout. Only the read-mode button flips it, and
	 * that button is hidden on API levels above 18.
	 */
	protected boolean easyReadMode;
	protected String mailSize;
	protected String mailType;
	/**
	 * Taken from the "type" extra (default 0) and copied unchanged into the reply and forward
	 * source mails.
	 */
	protected int type;
	/**
	 * To-do state. 1 shows the button as "已办"; any other value shows "待办". After each successful
	 * toggle it alternates between 1 and 2.
	 */
	protected int mailTodoState = 0;
	/**
	 * Stays null when its constructor throws in initContent. In that case nothing else is set up
	 * for this screen.
	 */
	protected FileManager fileManager;
	protected SafeInfo safeInfo;
	protected PrivateMailConfig mConfig;
	protected MailContext mailContext;

	protected AlertDialog.Builder builder;
	// 记录是否从上下邮件对话框退出
	protected boolean commonQuit;
	
	protected ImageView signedImage;
	protected ImageView cryptImage;


	protected TextView subjectText;
	protected TextView nameText;
	protected TextView detailText;
	protected TextView attachmentText;
	protected LinearLayout detailLayout;
	protected LinearLayout attrsLayout;
	protected LinearLayout attachmentView;
	protected LinearLayout ccLayout;
	protected LinearLayout attachmentLayout;
	protected RelativeLayout webLayout;

	protected ImageView readModeButton;

	protected TextView fromText;
	protected TextView toText;
	protected TextView ccText;
	protected TextView dateText;
	protected UnionWebView webContent;
	protected TitleScrollView titleScroll;
	protected TextView textContent;
	/**
	 * Whole body text with every line ended by "\n". It is displayed as-is and passed as the body
	 * for text and HTML replies and forwards.
	 */
	protected String contentString;
	/**
	 * Local path of the downloaded template attachment. It is set only for "application/msword"
	 * mails whose attachment list holds a file named templateName. A null or empty value makes
	 * replyMail fall back to the text and HTML content types.
	 */
	protected String templateFile;
	/**
	 * Attachment name reported as the template. showMail skips the attachment row with this name.
	 */
	protected String templateName;
	
	protected BottomButton replyButton;
	protected BottomButton forwardButton;
	protected BottomButton deleteButton;
	protected BottomButton deepDeleteButton;
	protected BottomButton todoButton;
	/**
	 * Holds the download most recently started by a download-button click; each click replaces it.
	 */
	private AttachmentTask attachmentTask;

	protected RelativeLayout templateLayout;
	protected RelativeLayout loadingMailLayout;
	protected ProgressBar loadmailBar;
	protected TextView messageText;

	/**
	 * Posts the download progress and success notifications for every AttachmentTask.
	 */
	private NotificationManager notifyManager;

	@Override
	protected void initLayout() {
		super.initLayout();

		setContentView(R.layout.readmail);

		titleScroll = (TitleScrollView) findViewById(R.id.title_scroll);
		
		subjectText = (TextView) findViewById(R.id.tv_subject);
		nameText = (TextView) findViewById(R.id.tv_name);
		detailText = (TextView) findViewById(R.id.tv_detail);
		attachmentText  = (TextView) findViewById(R.id.tv_attachment);
		detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
		fromText = (TextView) findViewById(R.id.tv_from);
		toText = (TextView) findViewById(R.id.tv_to);
		ccLayout = (LinearLayout) findViewById(R.id.ll_cc);
		ccText = (TextView) findViewById(R.id.tv_cc);
		dateText = (TextView) findViewById(R.id.tv_date);

		attrsLayout = (LinearLayout) findViewById(R.id.ll_attrs);
		signedImage = (ImageView) findViewById(R.id.iv_sign);
		cryptImage = (ImageView) findViewById(R.id.iv_crypt);
		attachmentView = (LinearLayout) findViewById(R.id.layout_attachment);
		attachmentLayout = (LinearLayout) findViewById(R.id.layout_fujian);
		
		textContent = (TextView) findViewById(R.id.txt_content);
		webContent = (UnionWebView) findViewById(R.id.web_content);
		webLayout = (RelativeLayout) findViewById(R.id.web_layout);

		readModeButton = (ImageView) findViewById(R.id.read_mode);
		templateLayout = (RelativeLayout) findViewById(R.id.layout_template);
		loadingMailLayout = (RelativeLayout) findViewById(R.id.loadmail_rel);
		loadmailBar = (ProgressBar) findViewById(R.id.loadmail_progressBar);
		messageText = (TextView) findViewById(R.id.message);
		
		replyButton = (BottomButton) findViewById(R.id.bt_reply);
		forwardButton = (BottomButton) findViewById(R.id.bt_forward);
		deleteButton = (BottomButton) findViewById(R.id.bt_delete);
		deepDeleteButton = (BottomButton) findViewById(R.id.bt_deep_delete);
		todoButton = (BottomButton) findViewById(R.id.bt_todo_done);
		// Reply, forward and both delete buttons stay disabled until finishShowing. Their handlers
		// read getMailInfoResponse, which is null until the fetch succeeds.
		replyButton.setEnabled(false);
		forwardButton.setEnabled(false);
		deleteButton.setEnabled(false);
		deepDeleteButton.setEnabled(false);
		
		// In landscape the title bar is removed from layout; in portrait it keeps its XML
		// visibility.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {  
	        this.findViewById(R.id.title_layout).setVisibility(View.GONE);
		}

		// Above API 18 the read-mode toggle is hidden, so the web view keeps the NORMAL layout set
		// in showHtmlContent.
		if(Build.VERSION.SDK_INT > 18) {
			readModeButton.setVisibility(View.GONE);
		}
		notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void initContent() {
		super.initContent();
		mConfig = new PrivateMailConfig(this);
		mailContext = mApplication.getMailContext();
		builder = new AlertDialog.Builder(this);
		try {
			// A failure here shows a toast and returns before the intent is read. No fetch runs,
			// so the screen keeps only its initial layout.
			fileManager = new FileManager(this);
		} catch (Exception e) {
			Toast.makeText(mContext, "读取缓存目录失败！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}

		Intent intent = this.getIntent();
		// A missing int extra keeps the field's current value. So mailId and mailIndexId both stay
		// 0 when absent, and the index check below rejects only an explicit -1.
		mailId = intent.getIntExtra("mailId", mailId);
		mailIndexId = intent.getIntExtra("indexID", mailIndexId);
		folderName = intent.getStringExtra("folderName");
		mailSize = intent.getStringExtra("mailSize");
		mailType = intent.getStringExtra("mailType");
		type = intent.getIntExtra("type", 0);
		mailTodoState = intent.getIntExtra("mailTodoState", mailTodoState);

		// Rejecting here leaves no task running and no receiver registered. The loading panel is
		// never shown.
		if (mailId == 0 || mailIndexId == -1) {
			Toast.makeText(mContext, "没有请求的邮件ID", Toast.LENGTH_LONG).show();
			return;
		}
		if (mailTodoState ==1){
			todoButton.setText("已办");
		} else {todoButton.setText("待办");}
		subjectText.setText(intent.getStringExtra("mailTitle"));
		nameText.setText(intent.getStringExtra("from"));
		fromText.setText(intent.getStringExtra("from"));
		toText.setText(intent.getStringExtra("to"));
		dateText.setText(intent.getStringExtra("date"));
		// Any non-empty safeInfo extra shows the attributes row. The signed icon is switched only
		// when the text contains "sign" anywhere, for example "sign,crypt".
		String si = intent.getStringExtra("safeInfo");
		if (si != null && !"".equals(si)) {
			attrsLayout.setVisibility(View.VISIBLE);
			if (si.contains("sign")) {			
				signedImage.setImageResource(R.drawable.icon_send_sign_selected);
			}
		}
		
		// Tapping "details" toggles between the one-line sender header and the full
		// from/to/cc/date block.
		detailText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exchangeHeader();
			}
		});

		// Alternates the web view between NARROW_COLUMNS and NORMAL layout and swaps the icon to
		// match. easyReadMode records which one is active.
		readModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!easyReadMode) {
					webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
					readModeButton.setImageResource(R.drawable.mode_normal_selector);
					easyReadMode = true;
				} else {
					webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
					readModeButton.setImageResource(R.drawable.mode_read_selector);
					easyReadMode = false;
				}
			}
		});
		
		// In the folder named "已删除" the normal delete button is replaced by the permanent-delete
		// one.
		if ("已删除".equals(folderName)) {
			deleteButton.setVisibility(View.GONE);
			deepDeleteButton.setVisibility(View.VISIBLE);
		}
		
		// The to-do button is made visible only for the folder named "收件箱"; other folders keep its
		// layout visibility.
		if("收件箱".equals(folderName)){
			todoButton.setVisibility(View.VISIBLE);
		}

		// The fetch is submitted before the title and loading panel are set up. showMail or
		// showError later changes that panel's visibility again.
		startGetMail();
		if(folderName != null){
			initTitle("查看邮件", folderName, R.drawable.btn_down_selector, R.drawable.btn_up_selector);
		}else{
			initTitle("查看邮件", "返回", R.drawable.btn_down_selector, R.drawable.btn_up_selector);
		}
		loadingMailLayout.setVisibility(View.VISIBLE);
		
		// 回复或转发发送成功后关闭本页面
		receive = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		
		// The filter matches only this one action string, so any broadcast of it finishes this
		// activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tellafen.mail.source.reply_forward.success");
		registerReceiver(receive, filter); //当action是filter指定action时，接收
	}

	@Override
	protected void onDestroy() {
		if (receive != null) {
			unregisterReceiver(receive);
		}
		super.onDestroy();
	}

	/**
	 * Fetches header info, body and, for template mails, the template file. It is submitted at
	 * most once through startGetMail, and onSuccess hands over to showMail.
	 */
	Task getMailTask = new Task() {

		@Override
		protected void onBegin() {
			ccLayout.setVisibility(View.GONE);
			// Clears the unread flag on the cached list entry and asks the mailbox to refresh. An
			// entry that is already read triggers no refresh.
			ListMailInfo info = mailContext.getListMailInfos().get(mailIndexId);			
			if (info.isUnread()) {
				info.setUnread(false);
				mailContext.setRefreshMailbox(true);
			}
		}

		@Override
		protected int doBackground() throws Exception {
			// strict模式下删除cache文件夹和temp文件夹下的内容
			if (mApplication.isStrictMode()) {
				fileManager.deleteFiles("cache");
				fileManager.deleteFiles("temp");
			}
			
			// Info is fetched first because the content type and attachment list in that response
			// decide whether a template download follows the body.
			try {
				// Get Mail Info
				GetMailInfoRequest getMailInfoRequest = new GetMailInfoRequest();
				getMailInfoRequest.setId(mailId);

				getMailInfoResponse = ServerManager.getManager(ReadMailActivity.this).GetMailInfo(getMailInfoRequest);

				// Get Mail Content
				GetMailRequest getMailRequest = new GetMailRequest();
				getMailRequest.setId(mailId);
				getMailRequest.setType(GetMailRequest.TYPE_CONTENT);

				mailContentStream = ServerManager.getManager(ReadMailActivity.this).GetMail(getMailRequest);
				// Every body is read into memory as text, including template mails, whose body is
				// then not displayed.
				contentString = readInputStream(mailContentStream);
				
				// Only the first attachment whose name equals templateName is downloaded into the
				// "temp" folder and registered with TempFileControler. If none matches,
				// templateFile stays null.
				if (getMailInfoResponse.getContentType().equals("application/msword")) {
					InputStream input = null;
					templateName = getMailInfoResponse.getTemplateContentName();
					try {
						List<Attachments> attchs = getMailInfoResponse.getAttachments();
						for (int i = 0; i < attchs.size(); i++) {
							final Attachments attachment = attchs.get(i);
							if (attachment.getName().equals(templateName)) {
								GetMailRequest tempRequest = new GetMailRequest();
								tempRequest.setId(mailId);
								tempRequest.setType(GetMailRequest.TYPE_ATTACHMENT);
								tempRequest.setAttachmentIndex(attachment.getIndex());
								
								input = ServerManager.getManager(ReadMailActivity.this).GetMail(tempRequest);
								templateFile = fileManager.getFilePath("temp", templateName);
								fileManager.writeFile(input, templateFile, false);
								TempFileControler.getInstance(ReadMailActivity.this).addTempFile(templateFile);
								break;
							}
						}
					}finally {
						if (input != null)
							input.close();
					}
				}
			} catch (HttpException e) {
				publishError(1, "查看邮件失败");
				return RESULT_ERROR;
			} catch (Exception e) {
				publishError(0, e.getMessage());
				return RESULT_ERROR;
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {

			showMail();
		}

		@Override
		protected void onError(int errorType, String message) {
			// Type 1 errors also show the tip. Both types replace the loading spinner with the
			// message text.
			if (errorType == 1)
				showErrorTip(message);
			showError(message);
		}
	};
	
	/**
	 * Guards against a second submission when this is called again after the task has been
	 * submitted.
	 */
	protected void startGetMail() {
		if (!getMailTask.isSubmited())
			TaskManager.getManager().submit(getMailTask);
	}
	
	/**
	 * Runs after a successful fetch and fills the screen from getMailInfoResponse. Any exception
	 * here shows "查看邮件失败" in the loading panel, and the action buttons then stay disabled because
	 * finishShowing is skipped.
	 */
	private void showMail() {
		loadingMailLayout.setVisibility(View.GONE);
		try {
			String from = getMailInfoResponse.getFrom();
			// A sender such as "Name <user>" becomes "Name \nuser", so name and mailbox sit on two
			// lines.
			if (from.contains("<")) {
				from = from.replace("<", "\n").replace(">", "");
				fromText.setText(from);
			} else {
				fromText.setText(getMailInfoResponse.getFrom());
			}
			toText.setText(getMailInfoResponse.getTo());
			dateText.setText(getMailInfoResponse.getSendDate());
			// The cc row hidden in onBegin is shown for any cc value other than the empty string.
			if (!"".equals(getMailInfoResponse.getCc())) {
				ccLayout.setVisibility(View.VISIBLE);
				ccText.setText(getMailInfoResponse.getCc());
			}
			safeInfo = getMailInfoResponse.getSafeInfo();
			// A non-empty signing cert starts an asynchronous server check, whose own toast
			// appears later. The tamper warning below depends only on the isVerified flag already
			// in the response.
			if (safeInfo != null && !safeInfo.getSignInfo().getCert().equals("")){
				String cert = safeInfo.getSignInfo().getCert();
				verifyCert(cert, getMailInfoResponse.getFrom());
				if (!safeInfo.getSignInfo().isVerified()) {
					Toast.makeText(ReadMailActivity.this, "邮件签名验证失败，邮件可能已被篡改", Toast.LENGTH_LONG).show();
				}
			}

			// Builds one row per attachment, skipping the template file. Each row gets its own
			// download and open listeners that share that row's buttons and progress bar.
			if (!getMailInfoResponse.getAttachments().isEmpty()) {
				showAttachmentButton();

				List<Attachments> attchs = getMailInfoResponse.getAttachments();
				Attachments aa = null;
				for (int i = 0; i < attchs.size(); i++) {
					aa = attchs.get(i);
					
					// 模板文件本身不作为附件显示
					if (templateName != null && !"".equals(templateName) && aa.getName().equals(templateName))
						continue;
					// Inflated with attachToRoot false so that addView below adds the row exactly
					// once.
					View listAttachment = getLayoutInflater().inflate(R.layout.list_attachment, attachmentLayout, false);
					ImageView attachmentImg = (ImageView) listAttachment.findViewById(R.id.attachment_img);
					TextView attachmentName = (TextView) listAttachment
							.findViewById(R.id.attachment_name);
					TextView attarchmentSize = (TextView) listAttachment
							.findViewById(R.id.attachment_size);
					Button download = (Button) listAttachment
							.findViewById(R.id.attachment_download);
					Button open = (Button) listAttachment
							.findViewById(R.id.attachment_open);
					ProgressBar progressBar = (ProgressBar) listAttachment
							.findViewById(R.id.attachment_progress);
					attachmentImg
							.setImageDrawable(AttachmentImage
									.getImage(this, StringUtil.getSubfix(aa
											.getName())));
					attachmentName.setText(aa.getName());
					// The size string must be a decimal number. Otherwise Long.parseLong throws
					// and the outer catch shows the error text instead of the mail.
					attarchmentSize.setText(StringUtil.getReadableSize(StringUtil.getAttachmentRealSize(Long.parseLong(aa.getSize()))));
					// The listeners read the Attachments back from the clicked button's tag
					// instead of capturing it.
					download.setTag(aa);
					download.setOnClickListener(new AttachmentDownloadClickListener(open, download, progressBar));

					open.setTag(aa);
					open.setOnClickListener(new AttachmentOpenClickListener(open, download, progressBar));

					attachmentLayout.addView(listAttachment);

				}
			}
			// Types other than these three display no body. A template mail shows a panel that
			// opens templateFile in an external viewer chosen by its extension.
			if (getMailInfoResponse.getContentType().equals("text/plain")) {
				showTextContent();
			} else if (getMailInfoResponse.getContentType().equals("text/html")) {
				showHtmlContent();
			} else if (getMailInfoResponse.getContentType().equals("application/msword")) {
				templateLayout.setVisibility(View.VISIBLE);
				templateLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(new File(templateFile));
						intent.setDataAndType(uri, MimeUtil.getMimeTypeByExtension(templateFile));
						startActivity(intent);
					}
				});
			}
			// Runs only when every step above succeeded. It is the only place that enables the
			// reply, forward and delete buttons.
			finishShowing();
		} catch (Exception e) {
			e.printStackTrace();
			showError("查看邮件失败");
		} finally {
			// The fetch task's readInputStream already closed this stream; it is closed again here
			// regardless.
			if (mailContentStream != null) {
				try {
					mailContentStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends the cert and sender to the server in the background. A non-zero result code toasts the
	 * server's error message, and a failed request toasts the exception message.
	 */
	protected void verifyCert(final String signCert, final String from) {
		TaskManager.getManager().submit(new Task() {

			private VerifyCertRequest verifyCertRequest;
			private VerifyCertResponse verifyCertResponse;

			@Override
			protected int doBackground() throws Exception {
				try {
					verifyCertRequest = new VerifyCertRequest();
					verifyCertRequest.setCert(signCert);
					verifyCertRequest.setUsername(from);
					verifyCertResponse = ServerManager.getManager(
							ReadMailActivity.this).verifyCert(
							verifyCertRequest);
				} catch (Exception e) {
					publishError(0, e.getMessage());
					return RESULT_ERROR;
				}
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				if (verifyCertResponse.getReuslt() != 0) {
					Toast.makeText(ReadMailActivity.this, "签名证书无效：" + verifyCertResponse.getErrorMessage(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onError(int errorType, String message) {
				Toast.makeText(ReadMailActivity.this, message ,Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Shows the body in the plain TextView and hides the web container.
	 */
	protected void showTextContent() {
		textContent.setVisibility(View.VISIBLE);
		webLayout.setVisibility(View.GONE);
		textContent.setText(contentString);
	}

	/**
	 * Loads the HTML body into the web view with the server's webmail path as base URL and the
	 * current session cookie copied into the WebView cookie store. It also sets zoom and layout
	 * defaults.
	 */
	protected void showHtmlContent() {
		webLayout.setVisibility(View.VISIBLE);
		textContent.setVisibility(View.GONE);
		
		// Links the web view and the header scroll view to each other so they can coordinate
		// scrolling.
		webContent.setTopLayout(titleScroll);
		titleScroll.setWebView(webContent);

		// Every "interface" in the base URL is replaced, so ".../interface" becomes
		// ".../webmail/". Relative links in the body resolve against that path.
		String baseURL = ServerManager.getManager(this).getBaseUrl().replace("interface", "webmail/");
		HttpCookies httpCookies = HttpCookies.getCookies();
		Cookie mailCookie = httpCookies.getCookie();
		// cookie同步
		CookieSyncManager.createInstance(mContext);
		
		CookieManager cookieManager = CookieManager.getInstance();
		// When a session cookie exists, all WebView cookies are cleared first. Then only that
		// cookie is set as "name=value;domain=d" for its domain and synced. With no cookie,
		// existing WebView cookies are left untouched.
		if (mailCookie != null) {
			cookieManager.removeAllCookie();
			String cookieString = mailCookie.getName() + "="
					+ mailCookie.getValue() + ";domain="
					+ mailCookie.getDomain();
			cookieManager
			.setCookie(mailCookie.getDomain(), cookieString);
			CookieSyncManager.getInstance().sync();
		}

		webContent.getSettings().setDefaultTextEncodingName("utf-8");
		// JavaScript stays off, so scripts inside the mail body do not run.
		webContent.getSettings().setJavaScriptEnabled(false);
		webContent.loadDataWithBaseURL(baseURL, contentString, "text/html", "utf-8",null);
		
		// Low density maps to CLOSE, medium to MEDIUM and high to FAR. Any other density, for
		// example 320 dpi, keeps the MEDIUM default.
		int density = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		}
		
		webContent.getSettings().setDefaultZoom(zoomDensity);

		webContent.getSettings().setBuiltInZoomControls(true);
		webContent.getSettings().setUseWideViewPort(true);
		webContent.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NORMAL);
		// 增加屏幕放大能力
		webContent.getSettings().setSupportZoom(true);
	}

	/**
	 * Enables the action buttons and prints "index/total" to standard out, for example "3/20".
	 */
	protected void finishShowing() {
		replyButton.setEnabled(true);
		forwardButton.setEnabled(true);
		deleteButton.setEnabled(true);
		deepDeleteButton.setEnabled(true);
		
		int total = mailContext.getListCount();
		System.out.println(mailIndexId + "/" + total);
	}

	/**
	 * Shows the attachment link. Each tap toggles the attachment list and its label between "收起"
	 * and "附件", then invalidates the web view so it redraws after the header height changes.
	 */
	protected void showAttachmentButton() {
		attachmentText.setVisibility(View.VISIBLE);
		attachmentText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView attachment = (TextView) v;
				if (attachmentView.getVisibility() == View.GONE) {
					attachmentView.setVisibility(View.VISIBLE);
					attachment.setText("收起");
				} else {
					attachmentView.setVisibility(View.GONE);
					attachment.setText("附件");
				}
				webContent.invalidate();
			}
		});
	}

	/**
	 * Any exception from starting the viewer, not only a missing handler, ends in the same toast.
	 */
	protected void openAttachment(String filePath, String fileName) {
		Intent openAttachmentIntruder = getAttachmentIntent(filePath, fileName);
		try {
			mContext.startActivity(openAttachmentIntruder);
		} catch (Exception e) {
			Toast.makeText(this, "没有打开指定类型文件的应用", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Joins folder and name with "/" and takes the MIME type from the file name's extension. For
	 * example, "/sdcard/Download" and "a.pdf" give a VIEW intent for "/sdcard/Download/a.pdf".
	 */
	protected Intent getAttachmentIntent(String filePath, String fileName) {
		String  absoluteFileName = filePath + "/" + fileName;
		Intent openAttachmentIntruder = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(absoluteFileName));
		openAttachmentIntruder.setDataAndType(uri, MimeUtil.getMimeTypeByExtension(fileName));
		return openAttachmentIntruder;
	}

	/**
	 * Downloads one attachment to downloadPath while driving its row's progress bar and a
	 * status-bar notification. It then opens the file or posts a success notification, depending
	 * on openFile. setDownloadPath must be called before submission.
	 */
	class AttachmentTask extends Task {

		private Attachments attachment;
		private boolean openFile;
		private Button openButton;
		private Button downloadButton;
		private ProgressBar fileProgressBar;

		private RemoteViews remoteView = null;
		private Notification noti = null;
		/**
		 * Progress and success use separate ids. Cancelling the progress notification therefore
		 * does not remove a success notice posted under id 2.
		 */
		private static final int NOTIFICATION_DOWNLOAD_MAIL = 1;
		private static final int NOTIFICATION_DOWNLOAD_MAIL_SUCCESS = 2;
		/**
		 * Time of the last notification update, used to throttle onProgress.
		 */
		private long lastRefresh;
		private String downloadPath;
		
		/**
		 * Prepares the notification with the custom download layout. Its initial tap intent is an
		 * empty Intent.
		 */
		public AttachmentTask(Attachments attachment, boolean openFile, Button openButton,
				Button downloadButton, ProgressBar fileProgressBar) {
			this.attachment = attachment;
			this.openFile = openFile;
			this.openButton = downloadButton;
			this.downloadButton = openButton;
			this.fileProgressBar = fileProgressBar;
			
			remoteView = new RemoteViews(getPackageName(),
					R.layout.download_mail_notification);
			noti = new Notification(R.drawable.ico_notification, "正在下载附件",
					System.currentTimeMillis());
			noti.contentView = remoteView;
			noti.contentIntent = PendingIntent.getActivity(ReadMailActivity.this, 0, new Intent(), 0);
		}
		
		public void setDownloadPath(String downloadPath){
			this.downloadPath = downloadPath;
		}

		@Override
		protected void onBegin() {
			// Both row buttons are disabled for the whole download and re-enabled in onSuccess or
			// onError.
			openButton.setEnabled(false);
			downloadButton.setEnabled(false);
			fileProgressBar.setVisibility(View.VISIBLE);
			
			notifyManager.notify(NOTIFICATION_DOWNLOAD_MAIL, noti);
		}

		@Override
		protected int doBackground() throws Exception {
			InputStream input = null;
			try {
				
				// The task name joins mail id and attachment index with no separator; mail 12,
				// index 3 gives "attachmentTask123".
				setName("attachmentTask" + mailId
						+ attachment.getIndex());

				GetMailRequest getMailRequest = new GetMailRequest();
				getMailRequest.setId(mailId);
				getMailRequest.setType(GetMailRequest.TYPE_ATTACHMENT);
				getMailRequest.setAttachmentIndex(attachment.getIndex());

				input = ServerManager.getManager(ReadMailActivity.this).GetMail(getMailRequest);
				lastRefresh = System.currentTimeMillis();

				// The declared size string and this task are passed to writeFile, and progress
				// arriving on the task goes through onProgress.
				fileManager.writeFile(input, downloadPath, attachment.getName(), attachment.getSize(), this);
			} catch (Exception e) {
				publishError(0, e.getMessage());
				return RESULT_ERROR;
			} finally {
				if (input != null)
					try {
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onProgress(int fileSize, int currentSize) {
			// The row's bar is updated on every callback. The notification is reposted only after
			// more than 1000 ms: a callback at 0.4 s is skipped, while one at 1.2 s is posted and
			// resets lastRefresh.
			fileProgressBar.setMax(fileSize);
			fileProgressBar.setProgress(currentSize);
			
			if ((System.currentTimeMillis() - lastRefresh) > 1000) {  
				noti.contentView.setProgressBar(R.id.download_progressBar, fileSize, currentSize, false);
				notifyManager.notify(NOTIFICATION_DOWNLOAD_MAIL, noti);
				
				lastRefresh = System.currentTimeMillis();
			}
		}

		@Override
		protected void onSuccess() {
			
			try {
				notifyManager.cancel(NOTIFICATION_DOWNLOAD_MAIL);
				fileProgressBar.setVisibility(View.GONE);
				fileProgressBar.setProgress(0);
				final Intent openAttachmentIntruder = getAttachmentIntent(downloadPath, attachment.getName());
				if (openFile) {
					try {
						mContext.startActivity(openAttachmentIntruder);
					} catch (Exception e) {
						Toast.makeText(ReadMailActivity.this, "没有打开指定类型文件的应用", Toast.LENGTH_LONG).show();
					}
				} else {
					//点击状态栏后，下载完成框自动消失  
					noti.tickerText = "成功";
					CharSequence contentTitle = "通知"; 
					CharSequence contentText = "下载成功！ 已保存" + attachment.getName() + "到" + downloadPath; 
					PendingIntent contentIntent = PendingIntent.getActivity(ReadMailActivity.this, 0, openAttachmentIntruder, 0);  
					noti.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
					noti.flags = Notification.FLAG_AUTO_CANCEL;
					notifyManager.notify(NOTIFICATION_DOWNLOAD_MAIL_SUCCESS, noti);//通知 
					Toast.makeText(ReadMailActivity.this, contentText, Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				showError(e.getMessage());
			}
			// These run even when the block above threw, so the row never stays disabled after
			// success.
			openButton.setEnabled(true);
			downloadButton.setEnabled(true);
		}

		@Override
		protected void onError(int errorType, String message) {
			notifyManager.cancel(NOTIFICATION_DOWNLOAD_MAIL);
			fileProgressBar.setVisibility(View.GONE);
			Toast.makeText(ReadMailActivity.this, message,
					Toast.LENGTH_LONG).show();
			showError(message);
			
			downloadButton.setEnabled(true);
			openButton.setEnabled(true);
		}

		@Override
		protected void onException(Exception e) {
			publishError(0, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Saves the attachment into the public download folder from StorageUtil without opening it.
	 * Every click also logs the attachment with type "1".
	 */
	private class AttachmentDownloadClickListener implements View.OnClickListener {

		Button openButton;
		Button downloadButton;
		ProgressBar downloadProgress;

		public AttachmentDownloadClickListener(Button openButton,
				Button downloadButton, ProgressBar downloadProgress) {
			this.openButton = openButton;
			this.downloadButton = downloadButton;
			this.downloadProgress = downloadProgress;
		}

		@Override
		public void onClick(View v) {
			Attachments aa = (Attachments) v.getTag();

			attachmentTask = new AttachmentTask(aa, false, openButton,
					downloadButton, downloadProgress);
			String downloadPath = StorageUtil.getDownloadPath(mContext);
			attachmentTask.setDownloadPath(downloadPath);
			TaskManager.getManager().submit(attachmentTask);
			//记录读过的附件
			TaskManager.getManager().submit(new AttachmentLogTask(aa.getName(), "1"));
		}
	}

	/**
	 * Opens a copy that already exists in the download folder or, failing that, in the "temp"
	 * folder. Only when neither holds the file does it download into "temp" with openFile set.
	 * Every click logs the attachment with type "2".
	 */
	private class AttachmentOpenClickListener implements View.OnClickListener {

		Button openButton;
		Button downloadButton;
		ProgressBar downloadProgress;

		public AttachmentOpenClickListener(Button openButton,
				Button downloadButton, ProgressBar downloadProgress) {
			this.openButton = openButton;
			this.downloadButton = downloadButton;
			this.downloadProgress = downloadProgress;
		}

		@Override
		public void onClick(View v) {
			try {
				Attachments aa = (Attachments) v.getTag();
				FileManager fm = new FileManager(mContext);
				String filename = aa.getName();
				String filePath = StorageUtil.getDownloadPath(mContext);
				//优先打开已下载文件
				if (!FileUtil.checkFileExists(filePath, filename)) {
					// The download folder is checked first, so a file saved by the download button
					// takes priority over a temp copy.
					filePath = fm.getFolderPath("temp");
				}
				if (FileUtil.checkFileExists(filePath, filename)) {
					openAttachment(filePath, aa.getName());
				} else {
					openButton.setEnabled(false);
					downloadButton.setEnabled(false);
					downloadProgress.setVisibility(View.VISIBLE);

					AttachmentTask attachmentTask = new AttachmentTask(aa, true, openButton,
							downloadButton, downloadProgress);
					attachmentTask.setDownloadPath(fm.getFolderPath("temp"));
					TaskManager.getManager().submit(attachmentTask, false);
				}
				//记录读过的附件
				TaskManager.getManager().submit(new AttachmentLogTask(aa.getName(), "2"));
			} catch (ActivityNotFoundException ae) {
				Toast.makeText(ReadMailActivity.this, "没有可以打开该附件的应用",
						Toast.LENGTH_LONG).show();
				ae.printStackTrace();
			} catch (Exception e) {
				Toast.makeText(ReadMailActivity.this, "查看附件失败",
						Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Dispatches the bottom-bar clicks by view id; ids not listed do nothing.
     */
    public void onClick(View v) {
	    switch (v.getId()) {
			case R.id.bt_reply: {
				replyMail();
				break;
			}
			case R.id.bt_todo_done: {
				TaskManager.getManager().submit(new Task() {

					@Override
					protected int doBackground() throws Exception {
						// Sends op type 6 when the mail is not in state 1 and type 7 when it is.
						// The label and state flip only after the server call returns.
						MailOpRequest mailOpRequest = new MailOpRequest();
						mailOpRequest.setMailIds(String.valueOf(mailId));
						int type = 6;
						if (mailTodoState == 1) type = 7;
						mailOpRequest.setType(type);
						ServerManager.getManager(mContext).mailOp(mailOpRequest);
						return RESULT_SUCCESS;
					}

					@Override
					protected void onSuccess() {
						if (mailTodoState == 1) {
							todoButton.setText("待办");
							mailTodoState = 2;
						} else {
							todoButton.setText("已办");
							mailTodoState = 1;
						}
					}

					@Override
					protected void onError(int errorType, String message) {
						Toast.makeText(mContext, "标记状态错误，请重试",
								Toast.LENGTH_LONG).show();
					}

					@Override
			        protected void onException(Exception e) {
						// Exceptions become error type -1, which onError turns into a retry toast.
						publishError(-1, e.getMessage());
			        }
				});
				
				break;
			}
			case R.id.bt_forward: {
				forwardMail();
				break;
			}
			case R.id.bt_delete: {
				// The builder is a shared field. Only the "删除" positive button depends on the
				// folder check, while "彻底删除" and "取消" are set on every call.
				builder.setMessage("确定删除该邮件吗？（若选择彻底删除，则被删除的邮件不可恢复，请谨慎操作！）");
				builder.setTitle("提示");
				if (!"已删除".equals(folderName))
					builder.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// A fresh request is stored in the shared mailOpRequest before
								// submission, because mailOpTask reads its type in onBegin and
								// sends it in doBackground.
								mailOpRequest = new MailOpRequest();
								mailOpRequest.setType(MailOpRequest.DELETE);
								// The same task object is resubmitted only when it was never
								// submitted or has finished, so a second tap during a delete is
								// ignored.
								if (!mailOpTask.isSubmited() || mailOpTask.isFinished())
									TaskManager.getManager().submit(mailOpTask);
							}
						});
						builder.setNeutralButton("彻底删除", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mailOpRequest = new MailOpRequest();
								mailOpRequest.setType(MailOpRequest.DEEP_DELETE);
								if (!mailOpTask.isSubmited() || mailOpTask.isFinished())
									TaskManager.getManager().submit(mailOpTask);
							}
						});
						builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				builder.create().show();
				break;
			}
			case R.id.bt_deep_delete: {
				builder.setMessage("删除后将无法恢复，确定要删除么?");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mailOpRequest = new MailOpRequest();
								mailOpRequest.setType(MailOpRequest.DEEP_DELETE);
								if (!mailOpTask.isSubmited() || mailOpTask.isFinished())
									TaskManager.getManager().submit(mailOpTask);
							}
						});
						builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				break;
			}
			default:
				break;
	    }
    }
	
	@Override
	public void onRightBtnClicked() {
		nextMail();
	}

	@Override
	public void onLeftBtnClicked() {
        prevMail();		
	}

    /**
     * MailContext decides whether a previous mail exists. When it returns true, this screen marks
     * commonQuit and finishes; otherwise a first-mail notice is shown.
     */
    protected void prevMail() {
    	if (mailContext.prevMail(mContext)) {
			commonQuit = true;
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("现在是第一封邮件！");
			builder.setNegativeButton("我知道了",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
    }
    
    /**
     * Mirror of prevMail for the next mail, with a last-mail notice when MailContext returns
     * false.
     */
    protected void nextMail() {
		if (mailContext.nextMail(mContext)) {
			commonQuit = true;
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("现在是最后一封邮件！");
			builder.setNegativeButton("我知道了",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
    }

	/**
	 * Switches between a collapsed header (one-line subject plus sender name) and an expanded one
	 * (wrapped subject plus detail block). It invalidates the web view afterwards because the
	 * header height changed.
	 */
	protected void exchangeHeader() {
		if (detailLayout.getVisibility() == View.GONE) {
			subjectText.setSingleLine(false);
			subjectText.setEllipsize(null);
			detailLayout.setVisibility(View.VISIBLE);
			nameText.setVisibility(View.GONE);
			detailText.setText("隐藏详情");
		} else {
			subjectText.setSingleLine(true);
			subjectText.setEllipsize(TextUtils.TruncateAt.END);
			detailLayout.setVisibility(View.GONE);
			nameText.setVisibility(View.VISIBLE);
			detailText.setText("显示详情");
		}
		webContent.invalidate();
	}

	/**
	 * Builds the reply source from the fetched info and body and opens the compose screen. If
	 * getMailInfoResponse is still null, getFrom throws and only the "回复邮件错误" toast appears.
	 */
	protected void replyMail() {
		try {
			ReplySourceMail replySourceMail = new ReplySourceMail();
			replySourceMail.setTo(getMailInfoResponse.getFrom());
			replySourceMail.setMailId(mailId);
			replySourceMail.setFromMailID(mailId);
			replySourceMail.setMailType(mailType);
			replySourceMail.setType(type);
			replySourceMail.setSubject(getMailInfoResponse.getSubject());
			replySourceMail.setTemplateFile(templateFile);
			if (getMailInfoResponse != null) {
				replySourceMail.setTemplate_id_pc(getMailInfoResponse.getTemplate_id_pc());
				replySourceMail.setArchiveisForced(getMailInfoResponse.getArchiveisForced());
				replySourceMail.setArchiveMailbox(getMailInfoResponse.getArchiveMailbox());
			}

			// A downloaded template wins over the body's type. Without one, text and HTML bodies
			// are copied, and other types leave the content type unset.
			if (templateFile != null && !"".equals(templateFile)) {
				replySourceMail.setContextType(ContentType.TEMPALTE);
				replySourceMail.setTemplateFile(templateFile);
			} else if (getMailInfoResponse.getContentType().equals("text/plain")) {
				replySourceMail.setContextType(ContentType.TEXT);
				replySourceMail.setContext(contentString);
			} else if (getMailInfoResponse.getContentType().	equals("text/html")) {
				replySourceMail.setContextType(ContentType.HTML);
				replySourceMail.setContext(contentString);
			}
			startReplyMail(replySourceMail);
		} catch (Exception e) {
			Toast.makeText(ReadMailActivity.this, "回复邮件错误",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The source mail travels through the application's MailContext rather than intent extras; the
	 * compose screen gets type 2.
	 */
	protected void startReplyMail(ReplySourceMail replySourceMail) {
		App app = (App) getApplicationContext();
		app.getMailContext().setReplySourceMail(replySourceMail);
		Intent intent = new Intent(mContext, ComposeMailActivity.class);
		intent.putExtra("type", 2);
		startActivity(intent);
	}

	/**
	 * Prepares the forward source in the background under a loading dialog. Reply takes the
	 * template case from templateFile, but this uses the "application/msword" type, and it also
	 * lists every attachment for the server to copy.
	 */
	protected void forwardMail() {
		TaskManager.getManager().submit(new Task() {

			private ForwardSourceMail forwardSourceMail;

			@Override
			protected void onBegin() {
				startLoading("准备转发邮件...");
			}
			
			@Override
			protected int doBackground() throws Exception {

				try {
					forwardSourceMail = new ForwardSourceMail();
					forwardSourceMail.setMailId(mailId);
					forwardSourceMail.setFromMailID(mailId);
					forwardSourceMail.setMailType(mailType);
					forwardSourceMail.setType(type);
					forwardSourceMail.setTemplateFile(templateFile);
					if (getMailInfoResponse != null) {
						forwardSourceMail.setSubject(getMailInfoResponse.getSubject());
						forwardSourceMail.setTemplate_id_pc(getMailInfoResponse.getTemplate_id_pc());
						forwardSourceMail.setArchiveisForced(getMailInfoResponse.getArchiveisForced());
						forwardSourceMail.setArchiveMailbox(getMailInfoResponse.getArchiveMailbox());
					}
					if (getMailInfoResponse.getContentType().equals("application/msword")) {
						forwardSourceMail.setContextType(ContentType.TEMPALTE);
						forwardSourceMail.setTemplateFile(templateFile);
					} else if (getMailInfoResponse.getContentType().equals("text/plain")) {
						forwardSourceMail.setContextType(ContentType.TEXT);
						forwardSourceMail.setContext(contentString);
					} else if (getMailInfoResponse.getContentType().equals("text/html")) {
						forwardSourceMail.setContextType(ContentType.HTML);
						forwardSourceMail.setContext(contentString);
					}

					List<Attachments> attachments = getMailInfoResponse.getAttachments();
					for (Attachments at : attachments) {
						ServerAttachment sat = new ServerAttachment();
						sat.setName(at.getName());
						// Reported sizes are scaled to three quarters in integer arithmetic, so
						// "4000" gives 3000 and "10" gives 7.
						sat.setSize(Long.parseLong(at.getSize()) * 3L / 4L);
						String contenttype = MimeUtil.getMimeTypeByExtension(sat.getName());

						// html、纯文本和邮件类型的附件按二进制流转发
						if (contenttype.equals("text/html"))
							contenttype = "application/octet-stream";
						if (contenttype.equals("message/rfc822"))
							contenttype = "application/octet-stream";
						if (contenttype.equals("text/plain"))
							contenttype = "application/octet-stream";

						sat.setContentType(contenttype);

						sat.setSourceMailId(mailId);
						sat.setSourceAttachmentIndex(at.getIndex());
						// When a copy with this name exists in the "download" folder, its path is
						// attached as the local file.
						if (fileManager.existFile("download", at.getName())) {
							String dir = fileManager.getFilePath("download", at.getName());
							sat.setLocalFile(dir);
						}
						forwardSourceMail.getAttachments().add(sat);
					}
				} catch (Exception e) {
					publishError(0, e.getMessage());
					return RESULT_ERROR;
				}
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				stopLoading();
				startForwardMail(forwardSourceMail);
			}

			@Override
			protected void onError(int errorType, String message) {
				stopLoading();				
				Toast.makeText(mContext, "转发邮件错误",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Forward uses the same MailContext handoff as reply, with compose type 3.
	 */
	protected void startForwardMail(ForwardSourceMail forwardSourceMail) {
		App app = (App) getApplicationContext();
		app.getMailContext().setForwardSourceMail(forwardSourceMail);
		Intent intent = new Intent(mContext, ComposeMailActivity.class);
		intent.putExtra("type", 3);
		startActivity(intent);
	}

	/**
	 * Reuses the loading panel as an error panel: the spinner is hidden and the message takes its
	 * place.
	 */
	protected void showError(String message) {
		loadingMailLayout.setVisibility(View.VISIBLE);
		loadmailBar.setVisibility(View.GONE);
		messageText.setText(message);
	}

	/**
	 * Set by the delete dialogs just before mailOpTask is submitted, and read by that task in
	 * every phase.
	 */
	private MailOpRequest mailOpRequest;
	Task mailOpTask = new Task() {

		@Override
		protected void onBegin() {
			// Only the two delete types show a loading message; any other type shows none.
			switch (mailOpRequest.getType()) {
			case MailOpRequest.DELETE:
				startLoading("正在删除邮件...");
				break;
			case MailOpRequest.DEEP_DELETE:
				startLoading("正在彻底删除邮件...");
				break;
			}
		}	
		
		@Override
		protected int doBackground() throws Exception {
			try {
				mailOpRequest.setMailIds(mailId + "");
				ServerManager.getManager(ReadMailActivity.this).mailOp(mailOpRequest);
			} catch (Exception e) {
				publishError(0, e.getMessage());
				return RESULT_ERROR;
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			stopLoading();
			Toast.makeText(ReadMailActivity.this, "删除成功", Toast.LENGTH_LONG).show();
			// Removing by index shifts every later entry down by one in the shared list.
			mailContext.getListMailInfos().remove(mailIndexId);
			mailContext.setRefreshMailbox(true);
			finish();
		}

		@Override
		protected void onError(int errorType, String message) {
			stopLoading();
			Toast.makeText(ReadMailActivity.this, "删除失败：" + message, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Reads the stream line by line with the platform default charset and ends every line with
	 * "\n". So "a\r\nb" becomes "a\nb\n". Read failures are rethrown as HttpException, which
	 * getMailTask reports as error type 1.
	 */
	private String readInputStream(InputStream inputStream) throws IOException, HttpException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String data = "";
			StringBuffer sb = new StringBuffer("");

			try {
				while ((data = reader.readLine()) != null) {
					sb.append(data);
					sb.append("\n");
				}
				inputStream.close();
			} catch (IllegalStateException e) {
				throw new HttpException(e.getMessage());
			} catch (IOException e) {
				throw new HttpException(e.getMessage());
			}
			return sb.toString();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	@Override
	protected void confirmQuit() {
		super.confirmQuit();
		ReadEnvelopeMailActivity.savedMailInfo = null;
		if (mApplication.isStrictMode()) {
			fileManager.deleteFiles("cache");
			fileManager.deleteFiles("temp");
		}
	}
	//记录读过的附件
	class AttachmentLogTask extends Task{

		/**
		 * Attachment name and click kind: "1" from the download button, "2" from the open button.
		 */
		private String aname;
		private String atype;
		
		public AttachmentLogTask(String aname, String atype) { 
			this.aname = aname;
			this.atype = atype;
		}
		
		@Override
		protected int doBackground() throws Exception {
			MailOpRequest mailOpRequest = new MailOpRequest();
			mailOpRequest.setType(MailOpRequest.ATTACHEMENT);
			mailOpRequest.setMailIds(mailId + "");
			mailOpRequest.setAname(aname);
			mailOpRequest.setAtype(atype);
			ServerManager.getManager(mContext).mailOp(mailOpRequest);
			return RESULT_SUCCESS;
		}
		
		@Override
		protected void onSuccess(){
			super.onSuccess();
		}
	}
	
}
