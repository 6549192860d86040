/*
 * Drives the mail compose screen: the recipient, subject and body fields, attachments, draft
 * saving and the send pipeline. initContent wires the listeners and calls initFromParam, which
 * fills the form in one of four ways: as a reply, as a forward, from a local or server draft, or
 * as a new mail. The body is edited in one of three places: the plain text box, a WebView holding
 * an HTML template, or an external document file. Sending runs preSendMail, trySendMail,
 * checkInput, sendMail_checkSensitiveWords, sendMail_prepareSign, sendMail_prepareEveloped and
 * sendMail in that order, and some of these steps hop through background Tasks. WebView script
 * calls arrive on editJavaScriptInterface and are posted to scriptHanlder so the work resumes on
 * the UI thread. The draft controller's need-save flag is shared state, set by every text watcher,
 * checkbox and bridge call.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.cache.model.WordsInfo;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.controler.AttachmentControler;
import com.tellafen.mail.controler.CertControler;
import com.tellafen.mail.controler.ContactsControler;
import com.tellafen.mail.controler.DraftController;
import com.tellafen.mail.controler.MailArrayAdapter;
import com.tellafen.mail.controler.MailContext;
import com.tellafen.mail.controler.SendMailControler;
import com.tellafen.mail.controler.TempFileControler;
import com.tellafen.mail.controler.TemplateController;
import com.tellafen.mail.controler.mode.ComposeMailParam;
import com.tellafen.mail.controler.mode.ForwardSourceMail;
import com.tellafen.mail.controler.mode.ReplySourceMail;
import com.tellafen.mail.mime.Attachment;
import com.tellafen.mail.mime.UserEmailInfo;
import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.ServerConfig;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.server.request.CheckSensitiveWordsRequest;
import com.tellafen.mail.server.request.CommonLanguageRequest;
import com.tellafen.mail.server.request.GetMailRequest;
import com.tellafen.mail.server.response.CheckSensitiveWordsResponse;
import com.tellafen.mail.server.response.CommonLanguageResponse;
import com.tellafen.mail.server.response.GetSmsEnabledResponse;
import com.tellafen.mail.server.response.TemplateInfo;
import com.tellafen.mail.server.response.WebTemplateInfo;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.ui.TitleScrollView;
import com.tellafen.mail.ui.UnionWebView;
import com.tellafen.mail.util.DensityUtil;
import com.tellafen.mail.util.RegexUtil;
import com.tellafen.mail.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ComposeMailActivity extends MailBaseActivity {
	/**
	 * Created and started in initContent. Its need-save flag decides whether saveDraft and
	 * confirmQuit do anything, and auto-save is cancelled before sending and on quit.
	 */
	private DraftController draftControler;
	private MailContext mailContext;

	public static final String CONTACT_TARGET_TO = "to";
	public static final String CONTACT_TARGET_CC = "cc";
	public static final String CONTACT_TARGET_BCC = "bcc";

	/**
	 * Request codes are matched in onActivityResult, and every handled code except contact choice
	 * marks the draft as needing a save.
	 */
	public static final int REQUEST_PICK_ATTACHMENT = 1;
	public static final int REQUEST_INSERT_WORDS = 2;
	public static final int REQUEST_CHOOSE_CONTACTS = 3;
	public static final int REQUEST_EDIT_CONTENT = 4;
	public static final int REQUEST_CAPTURE = 5;

	// scriptHanlder message codes
	private static final int SET_CONTENT = 0;
	private static final int POST_INVALIDATE = 1;
	private static final int SEND_MAIL = 2;
	private static final int SAVE_DRAFT = 3;
	private static final int REFRESH_CONTENT = 4;

	/**
	 * Display form of the anonymous sender. initFromDraft parses out its address and treats a
	 * draft as anonymous when the draft's from text contains that address.
	 */
	public static final String anonymousUser = "匿名邮件请勿回复 <anonymous@service.com>";

	/**
	 * Set by closeAllActivity once its exit dialog has been shown. confirmQuit then closes every
	 * activity instead of only finishing this one.
	 */
	protected boolean alerted;

	private MultiAutoCompleteTextView toText, ccText, bccText;
	private EditText subjectText;
	private ImageView ccDivider, attachmentDivider;
	private TableRow ccRow, bccRow;
	private LinearLayout attachmentsLayout;
	private CheckBox signedCheckBox, envelopedCheckBox, enableSMSCheckBox;
	private AttachmentControler attachmentControler;
	private BottomButton saveDraftButton, sendMailButton, insertWordButton, insertHtmlWordsButton;
	private EditText textContent;
	private UnionWebView webContent;
	private TitleScrollView titleScroll;
	private RelativeLayout statusLayout;
	private TextView statusText;
	/**
	 * When non-null and not ending in ".htm", sendMail sends this file as the body instead of any
	 * text. checkInput also counts its size against the attachment size limit.
	 */
	private String templateFilePath;
	private String templateName;
	/**
	 * Number of fixed rows in the common-language list: 2, or 3 when an image sign exists. Set in
	 * DisplayCommonLanuage.onClick and used to map list positions back to indexes in words.
	 */
	private int extraNum;
	private Button btn, toButton, ccButton, bccButton;
	private LinearLayout titleLayout;

	/**
	 * Normalized copies of the three address fields. checkInput produces them and trySendMail
	 * writes them back into the fields.
	 */
	private String toContacts, ccContacts, bccContacts;
	/**
	 * Union of to, archive, cc and bcc addresses built by checkInput. It is counted against the
	 * SMS quota and used as the certificate lookup list.
	 */
	private Set<UserEmailInfo> allContacts;
	/**
	 * Filled by loadCryptCertTask and given to the outgoing mail only when the enveloped box is
	 * checked.
	 */
	private List<String> contactCerts;
	private boolean enableCC = false;
	private ServerConfig config;
	private String signUserName;
	private FileManager fm;
	private LoadTemplateTask loadTemplateTask = new LoadTemplateTask();
	/**
	 * A single editor shared by the bridge's input dialog, the SET_CONTENT handler and the dialog
	 * path of common-language insertion. It is created by the editJavaScriptInterface constructor.
	 */
	private EditText dialogEditor;
	/**
	 * Stays null until the common-language request in onResumeIfLogin returns. Until then
	 * DisplayCommonLanuage only records the click in clickCL.
	 */
	private List<WordsInfo> words = null;
	editJavaScriptInterface esi = null;
	/**
	 * Current HTML body. It is written by initFromHtmlContent and by the bridge's setHtmlContent,
	 * and when it is non-empty saveDraft stores the draft as text/html.
	 */
	private String htmlContentStr, signature, archiveMailbox, archiveisForced;
	/**
	 * When true, editable regions become contenteditable, and the body HTML is read back through
	 * script before sending or saving. The page script turns it off when the WebView has no Worker
	 * support.
	 */
	private boolean isHtmlContent, firstLoadedFromSource, directInput;
	/**
	 * Pending common-language click: 0 for none, 1 for the toolbar button, 2 for the dialog
	 * button. onResumeIfLogin replays it once words has loaded, then resets it to 0.
	 */
	private int clickCL = 0;
	private int templateID;
	/**
	 * Maps a placeholder key to sign markup. The dialog text shows 【key】, and SET_CONTENT swaps
	 * the stored markup back in. signMap holds image signs and textSignMap holds text signatures.
	 */
	private Map<String, String> signMap, textSignMap;
	/**
	 * These three are copied from the source mail or the draft and passed unchanged to both the
	 * outgoing mail and any saved draft.
	 */
	private long mailId = 0;
	private long fromMailID = 0;
	private int type = 0;
	/**
	 * Mail kind sent to the server: "1" for a new mail, "2" or "4" for a reply, "3" or "4" for a
	 * forward, or the value stored in a draft.
	 */
	private String sendType;
	private ComposeMailParam param;

	private PopupWindow menu;
	private ListView menuList;
	private ArrayAdapter<String> menuAdapter;
	View menuView = null;
	private boolean anonymous = false;
	private PrivateMailConfig mailconfig;


	/**
	 * Binds every view, links the WebView to the title scroller so the two move together, and
	 * builds both popup menus. It runs before initContent, which expects these fields to be set.
	 */
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.compose_mail);
		titleScroll = (TitleScrollView) findViewById(R.id.title_scroll);
		titleLayout = (LinearLayout) findViewById(R.id.title_layout);

		toText = (MultiAutoCompleteTextView) findViewById(R.id.toText);
		ccText = (MultiAutoCompleteTextView) findViewById(R.id.ccText);
		bccText = (MultiAutoCompleteTextView) findViewById(R.id.bccText);
		subjectText = (EditText) findViewById(R.id.subject);
		toButton = (Button) findViewById(R.id.toButton);
		ccButton = (Button) findViewById(R.id.ccButton);
		bccButton = (Button) findViewById(R.id.bccButton);
		ccRow = (TableRow) findViewById(R.id.ccRow);
		ccDivider = (ImageView) findViewById(R.id.ccRow_divider);
		bccRow = (TableRow) findViewById(R.id.bccRow);
		attachmentDivider = (ImageView) findViewById(R.id.attachmentDivider);
		attachmentsLayout = (LinearLayout) findViewById(R.id.attachmentsLayout);
		attachmentControler = new AttachmentControler(this, attachmentsLayout);
		attachmentControler.setAttachmentDivider(attachmentDivider);
		signedCheckBox = (CheckBox) findViewById(R.id.signedCheckBox);
		envelopedCheckBox = (CheckBox) findViewById(R.id.envelopedCheckBox);
		enableSMSCheckBox = (CheckBox) findViewById(R.id.smsCheckBox);
		textContent = (EditText) findViewById(R.id.txt_content);

		statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
		statusText = (TextView) findViewById(R.id.status_text);

		webContent = (UnionWebView) findViewById(R.id.web_content);
		webContent.setTopLayout(titleScroll);
		titleScroll.setWebView(webContent);
		sendMailButton = (BottomButton) findViewById(R.id.bt_sendMail);
		saveDraftButton = (BottomButton) findViewById(R.id.bt_saveDraft);
		insertWordButton = (BottomButton) findViewById(R.id.bt_insertWords);
		insertHtmlWordsButton = (BottomButton) findViewById(R.id.bt_insertHtmlWords);


		// 初始化下拉菜单
		menuView = LayoutInflater.from(mContext).inflate(R.layout.popup_menu, null);
		menuList = (ListView) menuView.findViewById(R.id.lv_menu);
		// 获取屏幕宽度的一半
		int width = DensityUtil.getScreenWidth(mContext) / 2;
		menu = new PopupWindow(menuView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		menu.setBackgroundDrawable(new BitmapDrawable());
		menu.setFocusable(true);
		menu.setOutsideTouchable(true);
		View moreView = LayoutInflater.from(mContext).inflate(R.layout.popup_menu, null);
		final ListView moreListView = (ListView) moreView.findViewById(R.id.lv_menu);
		moreListView.setBackgroundResource(R.drawable.pop_bg_1);
		// The "more" popup has a fixed width of 280 raw pixels, while the attachment menu above is
		// half the screen width.
		final PopupWindow moreWin = new PopupWindow(moreView, 280, ViewGroup.LayoutParams.WRAP_CONTENT);
		moreWin.setBackgroundDrawable(new BitmapDrawable());
		moreWin.setFocusable(true);
		moreWin.setOutsideTouchable(true);
		final CheckBox cb_more = (CheckBox) findViewById(R.id.cb_more);
		cb_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter is rebuilt on every click so that its two checkboxes show the
				// current cc and anonymous state.
				MoreItem adapter = new MoreItem(enableCC, anonymous);
				moreListView.setAdapter(adapter);
				moreWin.showAsDropDown(findViewById(R.id.cb_more));
			}
		});
	}


	/**
	 * Runs after initLayout. It sets the defaults, attaches the listeners, starts the contact
	 * preload and calls initFromParam last, so the watchers are already attached while the form is
	 * filled.
	 */
	@Override
	public void initContent() {

		sendType = "1";
		type = getIntent().getIntExtra("type", 0);
		mailContext = mApplication.getMailContext();
		draftControler = new DraftController(this);
		// Auto-save starts before the fields are filled. initFromParam clears the need-save flag
		// at its end, so programmatic setText calls do not count as edits.
		draftControler.startAutoSave();
		TempFileControler.getInstance(this).resetList();
		param = ComposeMailParam.getParam(getIntent());

		archiveisForced = param.getArchiveisForced();
		archiveMailbox = param.getArchiveMailbox();
		signMap = new HashMap<String, String>();
		textSignMap = new HashMap<String, String>();
		// The image sign is registered under the user's name, which adds the "image sign" row to
		// the common-language list and lets 【name】 placeholders expand to it.
		if(mApplication.getImageSign() != null) {
			signUserName = mApplication.getUserContext().getName();
			signMap.put(signUserName, mApplication.getImageSign());
		}
		directInput = mApplication.isDirectInput();

		initTitle("写邮件", "返回", "发 送 ");

		signedCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		envelopedCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		enableSMSCheckBox.setOnCheckedChangeListener(checkedChangeListener);

		try {
			config = ServerConfig.getInstance(this);
			// Auto-sign only pre-checks the box. Force-sign checks it and locks it, and the
			// anonymous toggle in MoreItem later re-applies this rule.
			if(config.isAutoSign()) {
				signedCheckBox.setChecked(true);
			}
			if(config.isForceSign()) {
				signedCheckBox.setChecked(true);
				signedCheckBox.setEnabled(false);
			}
			if(config.isAutoEnvelope()) {
				envelopedCheckBox.setChecked(true);
			}
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		} catch (Exception e) {
			Toast.makeText(this, "加载配置错误", Toast.LENGTH_LONG).show();
		}

		textContent.setTextSize(20);

		// The body starts with two empty lines above the configured signature, so text typed at
		// the top sits above the signature.
		if(GetPrivateMailConfig().getPrefs() != null){
			textContent.setText("\n\n" +GetPrivateMailConfig().getMailSignature());
		}

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow getMenuData: 0 picks any file type as an attachment, and 1
				// takes a photo.
				switch (position) {
					case 0:
						attachmentControler.beginAddUriAttachment("*/*");
						break;
					case 1:
						attachmentControler.beginCapture();
						break;
					default:
						break;
				}
				menu.dismiss();
			}
		});

		toButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChooseContacts(CONTACT_TARGET_TO);
			}
		});

		ccButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChooseContacts(CONTACT_TARGET_CC);
			}
		});

		bccButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChooseContacts(CONTACT_TARGET_BCC);
			}
		});

		sendMailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preSendMail();
			}
		});

		saveDraftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preSaveDraft(false, false);
			}
		});

		insertWordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ComposeMailActivity.this, InsertWordsActivity.class);
				startActivityForResult(intent, REQUEST_INSERT_WORDS);
			}
		});

		// Used as a view click listener, DisplayCommonLanuage inserts into the WebView body. The
		// same class used as a dialog button inserts into the edit dialog instead.
		insertHtmlWordsButton.setOnClickListener(new DisplayCommonLanuage());

		// A long press opens a large edit dialog. The address fields get comma normalization, and
		// the subject and body are copied as they are.
		toText.setOnLongClickListener(this.contactListener);
		ccText.setOnLongClickListener(this.contactListener);
		bccText.setOnLongClickListener(this.contactListener);
		subjectText.setOnLongClickListener(this.textListener);
		textContent.setOnLongClickListener(this.textListener);

		toText.addTextChangedListener(this.textChangeWatcher);
		ccText.addTextChangedListener(this.textChangeWatcher);
		bccText.addTextChangedListener(this.textChangeWatcher);
		subjectText.addTextChangedListener(this.textChangeWatcher);
		textContent.addTextChangedListener(this.textChangeWatcher);

		findViewById(R.id.btn_attach).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuAdapter = new ArrayAdapter<String>(mContext, R.layout.pop_menu_item,
						getMenuData());
				menuList.setAdapter(menuAdapter);
				menu.showAsDropDown(findViewById(R.id.btn_attach));
			}
		});

		// Toggles only the cc row. Once shown, the title area is forced visible so the row can be
		// seen.
		findViewById(R.id.cb_cc).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (enableCC) {
					ccRow.setVisibility(View.GONE);
					ccDivider.setVisibility(View.GONE);
				} else {
					ccRow.setVisibility(View.VISIBLE);
					ccDivider.setVisibility(View.VISIBLE);
				}
				titleLayout.setVisibility(View.VISIBLE);
				enableCC = !enableCC;
			}
		});

		// Loads the contact list in the background, and its onSuccess attaches the autocomplete
		// adapter.
		TaskManager.getManager().submit(this.emailCompletePrepareTask);

		// The SMS count is stored into param here because initFromParam and initFromDraft read it
		// to decide the SMS checkbox.
		param.setIsSmsEnabled(mApplication.getSmsCount());

		initFromParam();
	}


	@Override
	public void onRightTextClicked() {
		preSendMail();
	}

	/**
	 * Picks the fill strategy from param's type and finishes by clearing need-save. Draft loading
	 * is asynchronous, so its field updates arrive after that reset.
	 */
	private void initFromParam() {
		if (param.getIsSmsEnabled() >= 1) {
			enableSMSCheckBox.setVisibility(View.VISIBLE);
			enableSMSCheckBox.setChecked(config.isSmsChecked());
		} else {
			// INVISIBLE keeps the checkbox's space in the layout, and unchecking it makes
			// sendMail_checkSensitiveWords skip the SMS checks.
			enableSMSCheckBox.setVisibility(View.INVISIBLE);
			enableSMSCheckBox.setChecked(false);
		}

		if (param.getType() == ComposeMailParam.TYPE_REPLY) {
			initFromReplySource();
		} else if (param.getType() == ComposeMailParam.TYPE_FORWARD) {
			initFromForwardSource();
		} else if (param.getType() == ComposeMailParam.TYPE_DRAFT) {
			// A local draft is looked up by its draft id, while a server draft is fetched by its
			// mail id.
			if(param.getIsServerDraft() == 0) {
				initFromDraft(param.getDraftID(), param.getIsServerDraft());
			} else {
				initFromDraft(param.getMailID(), param.getIsServerDraft());
			}
		} else {
			if (param.getTo() != null) {
				toText.setText(param.getTo());
			}
			if (param.getCc() != null) {
				ccText.setText(param.getCc());
				enableCC = true;
				enableCC(true);
			}
			// Bcc text sets the enableCC flag, but the bcc row's visibility is not changed here.
			if (param.getBcc() != null) {
				bccText.setText(param.getBcc());
				enableCC = true;
			}
			if (param.getSubject() != null) {
				subjectText.setText(param.getSubject());
			}

			List<Uri> attachments = param.getAttachments();
			if (attachments != null) {
				for (Uri uri : attachments) {
					attachmentControler.addUriAttachment(uri);
				}
			}

			// "wordTemplate" takes the id from the templateID extra and "webTemplate" from
			// webTemplateID. Any other type keeps 0, which means a plain text body with the HTML
			// insert button hidden.
			templateID = 0;
			String templateType = param.getTemplateType();
			String templateKind = param.getTemplateKind();
			if (templateType != null && templateType.equals("wordTemplate")) {
				templateID = param.getTemplateID();
			} else if (templateType != null && templateType.equals("webTemplate")) {
				templateID = param.getWebTemplateID();
			}

			if (templateID != 0) {
				initFromTemplate(templateID, templateType, templateKind);
			} else {
				textContent.setVisibility(View.VISIBLE);
				insertHtmlWordsButton.setVisibility(View.GONE);
			}
		}


		draftControler.setNeedSave(false);
	}

	/**
	 * Reply setup: sendType is "4" when the source mailType is "3" and "2" otherwise. The source
	 * sender becomes the recipient and gets a trailing comma so the comma tokenizer starts a fresh
	 * entry.
	 */
	private void initFromReplySource() {
		firstLoadedFromSource = true;
		ReplySourceMail mail = mailContext.getReplySourceMail();

		if (mail != null) {
			if ("3".equals(mail.getMailType())) {
				sendType = "4";
			} else {
				sendType = "2";
			}
			mailId = mail.getMailId();
			fromMailID = mail.getFromMailID();
			type = mail.getType();
			toText.setText(mail.getTo() + ",");
			toText.setSelection(toText.getText().toString().length());
			subjectText.setText("回复: " + mail.getSubject());
			templateID = mail.getTemplate_id_pc();
			archiveMailbox = mail.getArchiveMailbox();
			archiveisForced = mail.getArchiveisForced();

			switch (mail.getContextType()) {
				case TEXT:
					StringBuffer content = new StringBuffer();
					content.append("  \n\n———以下是原始邮件———");
					content.append("\n").append(mail.getContext());
					initFromText(content.toString());
					break;
				case HTML:
					// The regex is case-sensitive and removes only upper-case IMG tags containing
					// sealImg. For example, <IMG class="sealImg" src="s.png"> is dropped, while
					// <img class="sealImg"> stays.
					String htmlContentWithoutSingnature= mail.getContext().replaceAll("<IMG[^>]+sealImg[^>]+>", "");
					initFromHtmlContent(handleContent(htmlContentWithoutSingnature), "", "webTemplate");
					break;
				case TEMPALTE:
					String file = mail.getTemplateFile();
					if (file != null && !file.equals("")) {
						initFromTemplate(file);
					}
					break;
			}
		}
	}
	/**
	 * Serializes with pretty printing off so whitespace in the mail survives. It then expands each
	 * empty shenpidiv tag into an editable div with mrowspan 8 and mcolspan 5, so a tap on it
	 * pre-fills the input dialog with 8 newlines and 5 indents.
	 */
	private String handleContent(String content){
		// The source mail comes from its sender: what could run script beside the editor's bridge is left out.
		Document source = Jsoup.parseBodyFragment(content);
		source.outputSettings().prettyPrint(false);
		source.select("script, iframe, frame, object, embed").remove();
		for (Element element : source.getAllElements()) {
			for (Attribute attribute : element.attributes().asList()) {
				if (attribute.getKey().toLowerCase().startsWith("on") || attribute.getValue().trim().toLowerCase().startsWith("javascript:")) {
					element.removeAttr(attribute.getKey());
				}
			}
		}
		content = source.body().html();
		return content.replace("<shenpidiv></shenpidiv>", "<div style=\"border: 0px solid currentColor; border-image: none; text-align: left; padding-right: 7%; padding-left: 7%;\" mrowspan=\"8\" mcolspan=\"5\" editable=\"true\"><br/>&nbsp;&nbsp;<br/>&nbsp;&nbsp;<br/>&nbsp;&nbsp;<br/>&nbsp;&nbsp;<br/>&nbsp;</div>");
	}

	/**
	 * Forward setup: sendType is "4" when the source mailType is "2" and "3" otherwise. Recipients
	 * stay empty, the text body gets the configured signature above the quote, and every source
	 * attachment is copied over.
	 */
	private void initFromForwardSource() {
		firstLoadedFromSource = true;
		ForwardSourceMail mail = mailContext.getForwardSourceMail();
		if (mail != null) {
			if ("2".equals(mail.getMailType())) {
				sendType = "4";
			} else {
				sendType = "3";
			}
			mailId = mail.getMailId();
			fromMailID = mail.getFromMailID();
			type = mail.getType();
			subjectText.setText("转发: " + mail.getSubject());
			templateID = mail.getTemplate_id_pc();
			archiveMailbox = mail.getArchiveMailbox();
			archiveisForced = mail.getArchiveisForced();

			switch (mail.getContextType()) {
				case TEXT:
					StringBuffer content = new StringBuffer();
					content.append("  \n\n").append(GetPrivateMailConfig().getMailSignature());
					content.append("\n\n———以下是原始邮件———");
					content.append("\n").append(mail.getContext());
					initFromText(content.toString());
					break;
				case HTML:
					String htmlContentWithoutSingnature= mail.getContext().replaceAll("<IMG[^>]+sealImg[^>]+>", "");
					initFromHtmlContent(handleContent(htmlContentWithoutSingnature), "", "webTemplate");
					break;
				case TEMPALTE:
					String file = mail.getTemplateFile();
					if (file != null && !file.equals("")) {
						initFromTemplate(file);
					}
					break;
			}

			for (Attachment attachment : mail.getAttachments()) {
				attachmentControler.addAttachment(attachment);
			}
		}
	}

	//Draft设置内容
	private void initFromDraft(final long draftID, final int isServerDraft) {

		// Loads the draft in the background. The local cache is used when isServerDraft is 0, and
		// otherwise GetServerDraft is called with the id cast to int. All field updates happen in
		// onSuccess on the UI thread.
		TaskManager.getManager().submit(new Task() {
			private DraftInfo info;

			@Override
			protected void onBegin() {
				startLoading("正在打开草稿...");
			}

			@Override
			protected int doBackground() throws Exception {
				try {
					if (isServerDraft == 0) {
						info = CacheManager.getDraftCache(ComposeMailActivity.this).getDraft(draftID);
					} else {
						GetMailRequest request = new GetMailRequest();
						request.setId((int) draftID);
						request.setType(GetMailRequest.TYPE_MAIL);
						info = ServerManager.getManager(ComposeMailActivity.this).GetServerDraft(request);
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
				// A null draft is reported as already sent, so the form stays empty.
				if (info == null) {
					Toast.makeText(ComposeMailActivity.this, "获取草稿失败:邮件已发送", Toast.LENGTH_LONG).show();
				} else {
					if (info.getFrom() != null
							&& info.getFrom().indexOf(UserEmailInfo.parseOne(anonymousUser).getEmail()) != (-1)) {
						anonymous = true;
						signedCheckBox.setChecked(false);
						signedCheckBox.setEnabled(false);
					}
					mailId = info.getMailId();
					sendType = info.getMailType();
					fromMailID = info.getFromMailID();
					type = info.getType();
					subjectText.setText(info.getSubject());
					archiveisForced = info.getArchiveisForced();
					archiveMailbox = info.getArchiveMailbox();
					templateID = info.getTemplate_id_pc();
					// These two values are the placeholders saveDraft writes when no recipient was
					// given, for local and server drafts, and they are turned back into an empty
					// field here.
					if ("未填写".equals(info.getTo()) || "ban@test.com".equals(info.getTo())) {
						toText.setText("");
					} else {
						toText.setText(info.getTo());
					}
					ccText.setText(info.getCc());
					if (!"".equals(ccText.getText().toString())) {
						ccRow.setVisibility(View.VISIBLE);
						ccDivider.setVisibility(View.VISIBLE);
					}
					bccText.setText(info.getBcc());
					if (!"".equals(bccText.getText().toString())) {
						bccRow.setVisibility(View.VISIBLE);
					}

					signedCheckBox.setChecked(info.isSigned());
					envelopedCheckBox.setChecked(info.isEnveloped());
					if (param.getIsSmsEnabled() > 0) {
						enableSMSCheckBox.setChecked(info.isEnableSMS());
					} else {
						enableSMSCheckBox.setChecked(false);
					}
					toText.setSelection(toText.getText().toString().length());

					// A non-.htm template file is restored into the temp folder and recorded as
					// templateFilePath, so sendMail and saveDraft treat it as the body. It is also
					// registered with TempFileControler.
					if (info.getTemplateFileSize() != 0 && !info.getTemplateName().endsWith(".htm")) {
						try {
							getFileManager().writeFile(info.getTemplateInputStream(), "temp", info.getTemplateName());
							templateFilePath = fm.getFilePath("temp", info.getTemplateName());
							templateName = info.getTemplateName();

							TempFileControler.getInstance(mContext).addTempFile(templateFilePath);
							statusLayout.setVisibility(View.VISIBLE);
							textContent.setVisibility(View.GONE);
							statusText.setText("点击此处编辑正文");
							statusLayout.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											startEditTemplate(templateFilePath);
										}
									});
						} catch (Exception e) {
							Toast.makeText(ComposeMailActivity.this, "获取草稿失败:" + e.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					} else {
						// A draft with stored source HTML reopens in the WebView editor, and
						// otherwise its plain content goes into the text box.
						if(!StringUtil.isNullOrEmpty(info.getSourceContent())) {
							initFromHtmlContent(info.getSourceContent(), info.getContent(), "webTemplate");
						} else {
							initFromText(info.getContent());
						}
					}

					attachmentControler.addDraftAttachments(info);
				}
			}

			@Override
			protected void onError(int error, String message) {
				stopLoading();
				Toast.makeText(ComposeMailActivity.this, "获取草稿失败:" + message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * loadTemplateTask is one reused instance, so the setters overwrite its previous target.
	 * trySubmitIfNotRunning leaves a load that is already running alone.
	 */
	private void initFromTemplate(int templateID, String templateType, String templateKind) {
		if (templateID != 0) {
			loadTemplateTask.setTemplateID(templateID);
			loadTemplateTask.setTemplateType(templateType);
			loadTemplateTask.setTemplateKind(templateKind);
			TaskManager.getManager().trySubmitIfNotRunning(loadTemplateTask);
		}
	}

	/**
	 * The cursor goes to position 0 so typing starts above any quoted text.
	 */
	private void initFromText(String content) {
		insertHtmlWordsButton.setVisibility(View.GONE);
		insertWordButton.setVisibility(View.VISIBLE);
		textContent.setVisibility(View.VISIBLE);
		textContent.setText(content);
		textContent.setSelection(0);
	}

	/**
	 * Shows the WebView editor for the given HTML and registers the bridge as "editMuBanHtml", the
	 * name every injected script calls. The base URL swaps "interface" for "webmail/" in the
	 * server URL, so a base ending in /interface resolves relative links under /webmail/.
	 */
	private void initFromHtmlContent(String html, String text, String contentType) {
		isHtmlContent = true;
		webContent.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.GONE);
		textContent.setVisibility(View.GONE);
		if (contentType.equals("webTemplate") && !html.equals("")) {
			insertWordButton.setVisibility(View.GONE);
		}


		esi = new editJavaScriptInterface(this);
		webContent.addJavascriptInterface(esi, "editMuBanHtml");
		webContent.getSettings().setDefaultTextEncodingName("utf-8");
		String baseURL = ServerManager.getManager(this).getBaseUrl().replace("interface", "webmail/");
		webContent.getSettings().setJavaScriptEnabled(true);
		webContent.loadDataWithBaseURL(baseURL, "<html><body>" + html + "</body></html>", "text/html", "utf-8", null);
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		// Low density maps to CLOSE, medium to MEDIUM and high to FAR. Any other density keeps the
		// MEDIUM default.
		switch (screenDensity) {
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
		webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webContent.getSettings().setSupportZoom(true);

		// Page alert, confirm and prompt calls are shown as native dialogs. The dialogs are not
		// cancelable, so every JsResult ends in confirm or cancel, and returning true tells the
		// WebView the dialog is handled.
		webContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMailActivity.this);
				builder.setTitle("提示");
				final EditText et = new EditText(view.getContext());
				et.setSingleLine();
				et.setText(defaultValue);
				builder.setView(et);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm(et.getText().toString());

					}
				});
				builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();

					}
				});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMailActivity.this);
				builder.setTitle("提示：");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();

					}
				});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMailActivity.this);
				builder.setTitle("提示：");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();

					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
		}
		);
		webContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("WebView", "onPageFinished ");
				super.onPageFinished(view, url);
				// Copies the HTTP client's JSESSIONID into the WebView cookie store for
				// server_base_url, so page requests share the app's server session. If there are
				// several, the last JSESSIONID found wins, and old session cookies are removed
				// first.
				CookieStore cookieStore = ServerManager.getManager(ComposeMailActivity.this.mContext).getHandler().getCookieStore();
				List<Cookie> cookies = cookieStore.getCookies();
				String sessionCookie = null;
				for (Cookie cookie : cookies) {
					Log.d("cookies", cookie.getName() + "=" + cookie.getValue());
					if ("JSESSIONID".equals(cookie.getName())) {
						sessionCookie = cookie.getName() + "=" + cookie.getValue();
					}
				}

				if (sessionCookie != null) {
					String serverUrl = mApplication.getProperty("server_base_url");
					CookieManager cookieManager = CookieManager.getInstance();
					CookieSyncManager.createInstance(mContext);
					cookieManager.setAcceptCookie(true);
					cookieManager.removeSessionCookie();
					cookieManager.setCookie(serverUrl, sessionCookie);
					CookieSyncManager.getInstance().sync();
				}
				// After each load, this script wires every element with editable="true". In
				// direct-input mode it makes the element contenteditable and flags need-save on
				// click. Otherwise a click climbs to the nearest editable ancestor and opens
				// showInputDlg with its mrowspan and mcolspan. With no editable element, it
				// prepends an editable div followed by a "original mail below" divider.
				webContent.loadUrl("javascript:var directInput = " + directInput
						+ ";if (directInput && typeof(Worker) == 'undefined') {directInput = false;window.editMuBanHtml.setDirectInput(directInput);}"
						+ "var arr = document.all;var selected = null;var hasEditable = false;"
						+ "for(i=0; i<arr.length;i++) {"
						+ "  var element = arr[i];"
						+ "  if(element.getAttribute('editable') == 'true') {"
						+ "    hasEditable = true;"
						+ "    if (directInput) {"
						+ "      element.setAttribute('contenteditable', 'true');"
						+ "      element.onclick=function(){"
						+ "        e = event.srcElement;"
						+ "        window.editMuBanHtml.setSignature(e.clientWidth, e.clientHeight);"
						+ "        window.editMuBanHtml.setNeedSave(true);"
						+ "        selected = e;"
						+ "      };"
						+ "    } else {"
						+ "      element.onclick=function() {"
						+ "        var e = event.srcElement;"
						+ "        event.stopPropagation();"
						+ "        while(e && e.getAttribute('editable')!='true') {"
						+ "          e = e.parentElement;"
						+ "        }"
						+ "        if (e) {"
						+ "          try {"
						+ "            window.editMuBanHtml.setSignature(e.clientWidth, e.clientHeight);"
						+ "            var mRowSpan = e.getAttribute('mrowspan');"
						+ "            var mColSpan = e.getAttribute('mcolspan');"
						+ "            if (mRowSpan != null && mColSpan != null) {"
						+ "              window.editMuBanHtml.showInputDlg(e.innerHTML, mRowSpan, mColSpan);"
						+ "            } else {"
						+ "              window.editMuBanHtml.showInputDlg(e.innerHTML);"
						+ "            }"
						+ "          } catch(ex){"
						+ "            alert(ex.message);"
						+ "          }"
						+ "          selected = e;"
						+ "        }"
						+ "      };"
						+ "    }"
						+ "  }"
						+ "}"
						+ "if (!hasEditable) {"
						+ "  var div = document.createElement('div');\t "
						+ "div.innerHTML='<br><br><br>';"
						+ "  div.setAttribute('editable', true);"
						+ "  if (directInput) {"
						+ "    div.setAttribute('contenteditable', 'true');"
						+ "    div.onclick=function(){"
						+ "      e = event.srcElement;"
						+ "      window.editMuBanHtml.setSignature(e.clientWidth, e.clientHeight);"
						+ "      window.editMuBanHtml.setNeedSave(true);"
						+ "      selected = e;"
						+ "    };"
						+ "  } else {"
						+ "    div.onclick=function() {"
						+ "      var e = event.srcElement;"
						+ "      event.stopPropagation();"
						+ "      while(e && e.getAttribute('editable')!='true') {"
						+ "        e = e.parentElement;"
						+ "      }"
						+ "      if (e) {"
						+ "        try {"
						+ "          window.editMuBanHtml.setSignature(e.clientWidth, e.clientHeight);"
						+ "          var mRowSpan = e.getAttribute('mrowspan');"
						+ "          var mColSpan = e.getAttribute('mcolspan');"
						+ "          if (mRowSpan != null && mColSpan != null) {"
						+ "            window.editMuBanHtml.showInputDlg(e.innerHTML, mRowSpan, mColSpan);"
						+ "          } else {"
						+ "            window.editMuBanHtml.showInputDlg(e.innerHTML);"
						+ "          }"
						+ "        } catch(ex){"
						+ "          alert(ex.message);"
						+ "        }"
						+ "        selected = e;"
						+ "      }"
						+ "    };"
						+ "  }"

						+ "  var line = document.createElement('div');"
						+ "  line.innerHTML = '<br>———以下是原始邮件———<br><br>';\t "
						+ "document.body.insertBefore(line, document.body.childNodes[0]);\t "
						+ "document.body.insertBefore(div, line);}");
			}
		}
		);

		this.htmlContentStr = html;

		// In direct-input mode the text is typed straight into the page, so the common-language
		// insert button is shown only then.
		if (directInput) {
			insertHtmlWordsButton.setVisibility(View.VISIBLE);
		} else {
			insertHtmlWordsButton.setVisibility(View.GONE);
		}
	}


	/**
	 * The order must match the positions handled by the menuList click listener set in
	 * initContent.
	 */
	private ArrayList<String> getMenuData() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("添加附件");
		list.add("拍照");
		return list;
	}

	/**
	 * Full-width commas are turned into ASCII before the check. A non-empty field that fails
	 * RegexUtil.checkContacts blocks the chooser, and otherwise the parsed current entries are
	 * passed along under "emails" with the target name.
	 */
	private void startChooseContacts(String target) {
		TextView targetText = null;
		if (CONTACT_TARGET_TO.equals(target)) {
			targetText = toText;
		} else if (CONTACT_TARGET_CC.equals(target)) {
			targetText = ccText;
		} else if (CONTACT_TARGET_BCC.equals(target)) {
			targetText = bccText;
		}

		String contacts = targetText.getText().toString().replace("，", ",");
		if ((contacts != null && !"".equals(contacts)) && !RegexUtil.checkContacts(contacts)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("您输入的邮箱地址不正确,\t请检查邮箱地址！");
			builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		} else {
			Intent intent = new Intent(this, ChooseContactActivity.class);
			intent.putExtra("emails", UserEmailInfo.clearUsers(contacts).toArray(new UserEmailInfo[0]));
			intent.putExtra("target", target);
			startActivityForResult(intent, REQUEST_CHOOSE_CONTACTS);

		}
	}

	/**
	 * Both branches hide the bcc row. Only the cc row and its divider follow the flag.
	 */
	private void enableCC(boolean enable) {
		if (!enable) {
			ccRow.setVisibility(View.GONE);
			ccDivider.setVisibility(View.GONE);
			bccRow.setVisibility(View.GONE);
		} else {
			ccRow.setVisibility(View.VISIBLE);
			ccDivider.setVisibility(View.VISIBLE);
			bccRow.setVisibility(View.GONE);
		}
		this.enableCC = enable;
	}

	public void enableSaveDraft(boolean enable) {
		saveDraftButton.setEnabled(enable);
	}

	/**
	 * Drops attachments whose files no longer exist, then reloads the common-language list on
	 * every resume. If a click was waiting for that list, it is replayed once through the toolbar
	 * button or the dialog's neutral button.
	 */
	@Override
	protected void onResumeIfLogin() {
		attachmentControler.removeAttachmentIfNotExist();
		TaskManager.getManager().submit(new Task() {
			private CommonLanguageResponse response;

			@Override
			protected int doBackground() throws Exception {
				response = ServerManager.getManager(mContext)
						.listCommonLanguage(CommonLanguageRequest.list());
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				words = response.getCls();
				if (clickCL != 0) {
					if (clickCL == 1) {
						insertHtmlWordsButton.callOnClick();
					} else if (clickCL == 2) {
						btn.callOnClick();
					}
					clickCL = 0;
				}
			}

			@Override
			protected void onException(Exception e) {
				Toast.makeText(mApplication, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		attachmentControler.saveState(outState);
		param.saveState(outState);
	}

	@Override
	protected void onRestoreIfLogin(Bundle savedInstanceState) {
		attachmentControler.loadState(savedInstanceState);
		param.loadState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_PICK_ATTACHMENT:
				if (resultCode != RESULT_CANCELED && data != null) {
					attachmentControler.endAddUriAttachment(data.getData());
					draftControler.setNeedSave(true);
				}
				break;
			case REQUEST_CAPTURE:
				if (resultCode != RESULT_CANCELED) {
					attachmentControler.endCapture();
					draftControler.setNeedSave(true);
				}
				break;
			case REQUEST_CHOOSE_CONTACTS:
				if (resultCode != RESULT_CANCELED && data != null) {
					endChooseContacts(data);
				}
				break;
			case REQUEST_INSERT_WORDS:
				if (resultCode != RESULT_CANCELED && data != null) {
					String text = data.getStringExtra("words");
					if (!StringUtil.isNullOrEmpty(text)) {
						// The chosen words are inserted at the cursor of the plain text box, not
						// into the WebView.
						textContent.getText().insert(textContent.getSelectionStart(), text);
					}
				}
				break;
			case REQUEST_EDIT_CONTENT:
				endEditContent(data);
				break;
		}
	}

	private void endEditContent(Intent data) {
		draftControler.setNeedSave(true);

	}

	/**
	 * Joins the chosen contacts, adding a comma after each one unless the buffer already ends with
	 * one. For example, "x" and then "y," give "x,y,". The result replaces the target field's
	 * text.
	 */
	private void endChooseContacts(Intent data) {
		if (data != null) {
			StringBuilder sb = new StringBuilder();
			Parcelable[] ps = data.getParcelableArrayExtra("emails");
			String target = data.getStringExtra("target");
			if (ps != null) {
				for (Parcelable p : ps) {
					sb.append(((UserEmailInfo) p).toString().replace("，", ","));
					if (sb.length() != 0 && !sb.toString().endsWith(",")) {
						sb.append(",");
					}
				}
			}
			String s = sb.toString();
			if (target.equals(CONTACT_TARGET_TO)) {
				toText.setText(s);
				toText.setSelection(s.length());
			} else if (target.equals(CONTACT_TARGET_CC)) {
				ccText.setText(sb.toString());
				ccText.setSelection(s.length());
			} else if (target.equals(CONTACT_TARGET_BCC)) {
				bccText.setText(s);
				bccText.setSelection(s.length());
			}
			draftControler.setNeedSave(true);
		}
	}


	/**
	 * In direct-input mode, contenteditable attributes are stripped so they are not sent. The page
	 * then passes its body HTML to doSendMail, which stores it and posts SEND_MAIL, so trySendMail
	 * runs later on the UI thread.
	 */
	private void preSendMail() {
		if (isHtmlContent && directInput) {
			final String script = "javascript:var arr = document.all; var selected = null;"
					+ "var hasEditable = false;"
					+ "for(i=0; i<arr.length;i++) {"
					+ "  var element = arr[i];"
					+ "  if(element.getAttribute('contenteditable') == 'true') {"
					+ "    element.removeAttribute('contenteditable');"
					+ "  }"
					+ "}"
					+ "window.editMuBanHtml.doSendMail(document.body.innerHTML);";
			webContent.loadUrl(script);
		} else {
			trySendMail();
		}
	}

	/**
	 * Validates the input, writes the normalized addresses back into the fields, asks for
	 * confirmation when the subject is empty, and then starts the SMS check step.
	 */
	private void trySendMail() {
		sendMailButton.setEnabled(false);

		if (!this.checkInput(false)) {
			sendMailButton.setEnabled(true);
			return;
		}

		toText.setText(this.toContacts);
		ccText.setText(this.ccContacts);
		bccText.setText(this.bccContacts);

		if (subjectText.length() == 0) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("确定发送没有主题的文件吗？").setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendMail_checkSensitiveWords();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					sendMailButton.setEnabled(true);
				}
			}).show();
		} else {
			this.sendMail_checkSensitiveWords();
		}
		sendMailButton.setEnabled(true);

	}

	/**
	 * Normalizes each address field, validates it and collects the valid ones into allContacts.
	 * isAutoSave only skips the missing-recipient error. It also applies the anonymous
	 * one-recipient rule and the attachment size limit, which includes the template file.
	 */
	private boolean checkInput(boolean isAutoSave) {
		boolean result = true;

		StringBuffer allContactBuffer = new StringBuffer();

		// to contacts
		this.toContacts = toText.getText().toString();
		if (!"".equals(this.toContacts)) {
			this.toContacts = UserEmailInfo.resetUser(this.toContacts);
			if (!RegexUtil.checkContacts(toContacts)) {
				Toast.makeText(mContext, "收件人格式错误", Toast.LENGTH_SHORT).show();
				result = false;
			} else {
				allContactBuffer.append(toContacts).append(",");
			}
		} else {
			if (!isAutoSave) {
				Toast.makeText(mContext, "请先输入收件人", Toast.LENGTH_LONG).show();
				result = false;
			}
		}

		// cc contacts
		this.ccContacts = ccText.getText().toString();
		// The archive mailbox counts when it is non-empty and not the literal string "null". It
		// joins allContacts here, and sendMail prepends it to cc.
		if (archiveMailbox != null && !archiveMailbox.equals("") && !archiveMailbox.equals("null")) {
			if (!RegexUtil.checkContacts(archiveMailbox)) {
				Toast.makeText(mContext, "归档邮件地址错误", Toast.LENGTH_SHORT).show();
				result = false;
			} else {
				allContactBuffer.append(archiveMailbox).append(",");
			}
		}

		if (!"".equals(this.ccContacts)) {
			this.ccContacts = UserEmailInfo.resetUser(ccContacts);
			if (!RegexUtil.checkContacts(ccContacts)) {
				Toast.makeText(mContext, "抄送人格式错误", Toast.LENGTH_SHORT).show();
				result = false;
			} else {
				allContactBuffer.append(ccContacts).append(",");
			}
		}
		if (anonymous) {
			if (!ccContacts.trim().equals("")) {
				Toast.makeText(mContext, "匿名邮件只允许一个收件人", Toast.LENGTH_SHORT).show();
				result = false;
			}
			// Counts '@' characters by comparing lengths. For "a@x,b@y" the difference is 2, which
			// is more than 1, so an anonymous mail is rejected.
			if (toContacts.length() - toContacts.replaceAll("@", "").length() > 1) {
				Toast.makeText(mContext, "匿名邮件只允许一个收件人", Toast.LENGTH_SHORT).show();
				result = false;
			}
		}

		// bcc contacts
		this.bccContacts = bccText.getText().toString();
		if (!"".equals(this.bccContacts)) {
			this.bccContacts = UserEmailInfo.resetUser(this.bccContacts);
			if (!"".equals(this.bccContacts) && !RegexUtil.checkContacts(bccContacts)) {
				Toast.makeText(mContext, "密送人格式错误", Toast.LENGTH_SHORT).show();
				result = false;
			} else {
				allContactBuffer.append(this.bccContacts);
			}
		}

		if (this.templateFilePath != null) {
			if (!attachmentControler.checkAttachmentsSizeLimit(new File(templateFilePath).length())) {
				result = false;
			}
		} else {
			if (!attachmentControler.checkAttachmentsSizeLimit()) {
				result = false;
			}
		}

		this.allContacts = UserEmailInfo.clearUsers(allContactBuffer.toString());

		return result;
	}

	/**
	 * Runs only when the SMS box is checked. In the background it reads the SMS quota, checks the
	 * subject for sensitive words when the quota is positive, and counts recipients only when
	 * there are none. The UI thread then warns or goes on to signing.
	 */
	private void sendMail_checkSensitiveWords() {
		if (!enableSMSCheckBox.isChecked()) {
			this.sendMail_prepareSign();
		} else {
			TaskManager.getManager().submit(new Task() {
				private ProgressDialog dialog;
				private int smsEnabled;
				private String sensitiveWords;
				private int mailNum;

				@Override
				protected void onBegin() {
					dialog = ProgressDialog.show(ComposeMailActivity.this, "提示", "正在连接服务器...");
				}

				@Override
				protected int doBackground() throws Exception {
					try {
						GetSmsEnabledResponse enableResponse = ServerManager.getManager(ComposeMailActivity.this).GetSmsEnabled();
						smsEnabled = enableResponse.getIsSmsEnabled();
						if (smsEnabled > 0) {
							CheckSensitiveWordsRequest request = new CheckSensitiveWordsRequest();
							request.setSmsWord(subjectText.getText().toString().replace("\r\n", "").replace("\n", ""));
							CheckSensitiveWordsResponse sensitiveResponse = ServerManager.getManager(ComposeMailActivity.this).CheckSensitiveWords(request);
							sensitiveWords = sensitiveResponse.getSensitiveWords();
						}
						if (smsEnabled > 0 && "".equals(sensitiveWords)) {
							mailNum = allContacts.size();
						}
					} catch (Exception e) {
						e.printStackTrace();
						publishError(0, e.getMessage());
						return RESULT_ERROR;
					}
					return RESULT_SUCCESS;
				}

				@Override
				protected void onSuccess() {
					super.onSuccess();
					dialog.dismiss();
					boolean showAlertDialog = false;
					String errorMessage = "";
					String positiveMessage = "";
					if (smsEnabled == 0) {
						errorMessage = "目前短信服务已关闭，无法发送短信通知，是否继续发送邮件？";
						showAlertDialog = true;
						positiveMessage = "暂不发送";
					}
					if (smsEnabled == 0) {
						errorMessage = "您的可用短信条数为0，无法发送短信通知，是否继续发送邮件？";
						showAlertDialog = true;
						positiveMessage = "暂不发送";
					} else if (!"".equals(sensitiveWords)) {
						errorMessage = "该邮件主题存在敏感词汇“" + sensitiveWords + "”，无法发送短信通知，是否继续发送邮件？";
						showAlertDialog = true;
						positiveMessage = "修改主题";
					} else if (mailNum > smsEnabled) {
						errorMessage = "您目前的可用短信条数为" + smsEnabled + "，但您选择了" + mailNum + "位收件人，部分收件人可能无法接收到短信通知，是否继续发送邮件？";
						showAlertDialog = true;
						positiveMessage = "暂不发送";
					}
					if (showAlertDialog) {
						// The positive button stops sending and selects the subject for editing.
						// Only "continue sending" moves on to signing.
						new AlertDialog.Builder(ComposeMailActivity.this).setTitle("提醒").setMessage(errorMessage).setPositiveButton(positiveMessage,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										subjectText.requestFocus();
										subjectText.selectAll();
									}
								}).setNegativeButton("继续发送", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sendMail_prepareSign();
							}
						}).show();
					} else {
						sendMail_prepareSign();
					}
				}

				@Override
				protected void onError(int error, String message) {
					super.onError(error, message);
					dialog.dismiss();
					// If the SMS server cannot be reached, the user may still send without SMS, or
					// stop.
					new AlertDialog.Builder(ComposeMailActivity.this).setTitle("提醒").setMessage("短信服务器连接失败，有可能无法发送短信通知，是否继续发送邮件？").setPositiveButton("稍后发送",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).setNegativeButton("继续发送", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendMail_prepareSign();
						}
					}).show();
				}

				@Override
				protected void onException(Exception e) {
					super.onException(e);
					e.printStackTrace();
					publishError(0, e.getMessage());
				}
			});
		}
	}

	/**
	 * When signing is on and the signing cert's device is not logged in, it logs in on a
	 * background task and continues in onSuccess. A failed login shows a toast and ends the send.
	 */
	private void sendMail_prepareSign() {
		if (signedCheckBox.isChecked()) {
			Cert signCert = mApplication.getUserContext().getSignCert();
			if (!signCert.getContainer().getDevice().isLogined()) {
				Task loginTask = new Task() {

					@Override
					protected int doBackground() throws Exception {
						try {
							mApplication.getUserContext().getSignCert().getContainer().login();
						} catch (Exception e) {
							publishError(0, e.getMessage());
							return RESULT_ERROR;
						}
						return RESULT_SUCCESS;
					}

					@Override
					protected void onSuccess() {
						sendMail_prepareEveloped();
					}

					@Override
					protected void onError(int error, String message) {
						Toast.makeText(ComposeMailActivity.this, "证书登录失败：" + message, Toast.LENGTH_LONG).show();
					}
				};
				TaskManager.getManager().submit(loginTask);
				return;
			}
		}

		this.sendMail_prepareEveloped();

	}

	/**
	 * With encryption on, recipient certificates are loaded first and that task calls sendMail.
	 * Otherwise the mail is sent directly.
	 */
	private void sendMail_prepareEveloped() {
		if (envelopedCheckBox.isChecked()) {
			TaskManager.getManager().trySubmitIfNotRunning(loadCryptCertTask);
		} else {
			this.sendMail();
		}
	}


	/**
	 * Auto-save is cancelled first so no draft save runs alongside the send. The send data comes
	 * from the fields and the flags set earlier, and the activity finishes right after handing it
	 * to SendMailControler.send.
	 */
	private void sendMail() {
		draftControler.cancelAutoSave();
		if ("".equals(toText.getText().toString())) {
			Toast.makeText(mContext, "请输入收件人", Toast.LENGTH_LONG).show();
		} else {
			SendMailControler.SendMail mail = new SendMailControler.SendMail();

			UserContext uc = mApplication.getUserContext();
			mail.setSendType(sendType);
			mail.setMailId(mailId);
			mail.setFromMailID(fromMailID);
			mail.setType(type);

			mail.setFrom(new UserEmailInfo(uc.getName(), uc.getEmail()).toString());
			mail.setTo(toText.getText().toString());
			String cc = "";
			cc = ccText.getText().toString();
			if (archiveMailbox != null && !archiveMailbox.equals("") && !archiveMailbox.equals("null")) {
				cc = archiveMailbox + "," + cc;
			}
			mail.setCc(cc);
			mail.setBcc(bccText.getText().toString());
			mail.setSubject(
					subjectText.getText()
					.toString()
					.replace("\r\n", "")
					.replace("\n", ""));
			mail.setSigned(signedCheckBox.isChecked());
			mail.setEnveloped(envelopedCheckBox.isChecked());
			mail.setEnableSMS(enableSMSCheckBox.isChecked());
			if (signedCheckBox.isChecked()) {
				mail.setSignCert(mApplication.getUserContext().getSignCert());
			}
			if (envelopedCheckBox.isChecked()) {
				mail.setCerts(contactCerts);
			}
			if (templateID != 0) {
				mail.setTemplate_id_pc(templateID);
			}
			mail.setAttachment(attachmentControler.getAttachments());

			// With no template, or an .htm one, the body is the HTML when the WebView is visible
			// and the text box otherwise. A document template file is sent instead of any text.
			if (templateFilePath == null || (templateFilePath != null && (templateFilePath.equals("") || templateFilePath
					.endsWith(".htm")))) {
				if (this.webContent.getVisibility() == View.VISIBLE) {
					mail.setTextContent("");
					mail.setHtmlContent(this.htmlContentStr);
				} else {
					mail.setTextContent(this.textContent.getText().toString());
				}
			} else {
				mail.setTemplateFile(templateFilePath);
				mail.setTextContent("");
			}

			// An opened local draft keeps its id, and otherwise an auto-saved draft's id is used,
			// so the send refers to the draft already stored.
			if (param.getType() == ComposeMailParam.TYPE_DRAFT && param.getDraftID() != 0) {
				mail.setDraftID(param.getDraftID());
			} else if (draftControler.hasSaved()) {
				mail.setDraftID(draftControler.getDraftId());
			}

			if (param.getIsServerDraft() == 0) {
				mail.setServerDraft(false);
			} else {
				mail.setServerDraft(true);
			}
			mail.setIsAnon(anonymous);
			SendMailControler.send(this, mail, draftControler);
			sendMailButton.setEnabled(false);
			this.quit();
		}
	}

	/**
	 * In direct-input mode the page first reports its current body through doSaveDraft, which
	 * posts SAVE_DRAFT, so saveDraft runs later on the UI thread with the same two flags.
	 */
	public void preSaveDraft(boolean isAutoSave, boolean finishActivity) {
		if (isHtmlContent && directInput) {
			String script = "javascript:"
					+ "window.editMuBanHtml.doSaveDraft(document.body.innerHTML,"
					+ isAutoSave + ","
					+ finishActivity + ");";
			webContent.loadUrl(script);
		} else {
			saveDraft(isAutoSave, finishActivity);
		}
	}

	/**
	 * Builds a DraftInfo from the form and hands it to the draft controller, but only after
	 * checkInput passes and need-save is set. A manual save with no change shows a toast. Only
	 * manual saves of server drafts are marked to go to the server.
	 */
	public void saveDraft(boolean isAutoSave, boolean finishActivity) {
		if (!checkInput(isAutoSave)) {
			return;
		}

		if (!draftControler.isNeedSave()) {
			if (!isAutoSave) {
				Toast.makeText(this, "邮件内容未修改", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		String toTxt;
		// An empty recipient is stored as a placeholder, one for local drafts and another for
		// server drafts. initFromDraft turns both back into an empty field.
		if (param.getIsServerDraft() == 0 && toText.length() == 0) {
			toTxt = "未填写";
		} else if (param.getIsServerDraft() == 1 && toText.length() == 0) {
			toTxt = "ban@test.com";
		} else {
			toTxt = toText.getText().toString();
		}
		FileInputStream templateStream = null;
		try {
			DraftInfo draft = new DraftInfo();
			if (param.getDraftID() != 0) {
				draft.setDraftId(param.getDraftID());
			}
			if (!isAutoSave && param.getIsServerDraft() == 1) {
				draft.setSaveToServer(true);
			}
			if (templateID != 0) {
				draft.setTemplate_id_pc(templateID);
			}
			draft.setArchiveisForced(this.archiveisForced);
			draft.setArchiveMailbox(this.archiveMailbox);
			draft.setIsServerDraft(param.getIsServerDraft());
			draft.setTo(toTxt);
			draft.setCc(ccText.getText().toString());
			draft.setBcc(bccText.getText().toString());
			draft.setAnon(anonymous);
			if (subjectText.length() == 0) {
				draft.setSubject("无主题");
			} else {
				draft.setSubject(subjectText.getText().toString());
			}
			if (!StringUtil.isNullOrEmpty(this.htmlContentStr)) {
				draft.setContent("");
				draft.setSourceContent(this.htmlContentStr);
				draft.setContentType("text/html");
			} else {
				draft.setContent(textContent.getText().toString());
				draft.setContentType("text/plain");
			}
			draft.setSigned(signedCheckBox.isChecked());
			draft.setEnveloped(envelopedCheckBox.isChecked());
			draft.setEnableSMS(enableSMSCheckBox.isChecked());
			draft.setMailType(sendType);
			draft.setMailId(mailId);
			draft.setFromMailID(fromMailID);
			draft.setType(type);
			if (templateFilePath != null && !templateFilePath.equals("")) {
				templateStream = new FileInputStream(templateFilePath);
				draft.setTemplateInputStream(templateStream);
				draft.setTemplateFileSize(new File(templateFilePath).length());
				draft.setTemplateName(templateName);
			}

			List<Attachment> attachments = attachmentControler.getAttachments();
			if (attachments != null) {
				List<DraftAttachmentInfo> list = new ArrayList<DraftAttachmentInfo>();
				int i = 0;
				// Indexes follow list order. Server attachments are referenced by source mail id
				// and index with no stream and a local size of 0, while local ones carry their
				// stream and size.
				for (Attachment attachment : attachments) {
					DraftAttachmentInfo info = new DraftAttachmentInfo();
					info.setIndex(i++);
					info.setContentType(attachment.getContentType());
					info.setName(attachment.getName());

					if (attachment.isServerAttachment()) {
						info.setSourceMailId(attachment.getSourceMailId());
						info.setSourceAttachmentIndex(attachment.getSourceAttachmentIndex());
						info.setInputStream(null);
						info.setSize(attachment.getSize());
						info.setLocalSize(0);
					} else {
						info.setInputStream(attachment.getInputStream(this));
						info.setSize(attachment.getSize());
						info.setLocalSize(attachment.getSize());
					}

					list.add(info);
				}

				draft.setAttachments(list);
			}
			draftControler.setAutoSave(isAutoSave);
			if (finishActivity) {
				draftControler.saveDraftAndFinish(draft);
			} else {
				draftControler.saveDraft(draft);
			}
		} catch (Exception e) {
			if (templateStream != null) {
				try {
					templateStream.close();
				} catch (IOException ignored) {
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("保存草稿错误");
			builder.setMessage(e.getMessage());
			builder.setPositiveButton("确定", null);
			builder.create().show();

			e.printStackTrace();
		}

	}

	/**
	 * Unsaved changes give three choices: save then finish, quit without saving, or stay. With
	 * nothing to save, it closes every activity once the exit alert has been shown and otherwise
	 * just quits.
	 */
	@Override
	protected void confirmQuit() {
		if (draftControler.isNeedSave()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您的邮件没有保存，是否保存草稿？");
			builder.setTitle("提示");
			builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					preSaveDraft(false, true);
				}
			});

			builder.setNeutralButton("不保存", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					quit();
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			if (this.alerted) {
				super.closeAllActivity(false);
			} else {
				quit();
			}
		}
	}

	public void quit() {
		draftControler.cancelAutoSave();
		finish();
	}

	/**
	 * Shows template pickers before opening the compose screen. The word list ends with a plain
	 * letter entry of id 0, which initFromParam treats as no template. The web path lists kinds
	 * first, and then the templates of the chosen kind with their archive settings.
	 */
	public static void startNewMail(final Context context, boolean chooseTemplate) {
		if (chooseTemplate) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				TemplateController tc = TemplateController.getInstance(context);
				final List<TemplateInfo> ts = new ArrayList<TemplateInfo>();
				ts.addAll(tc.getTemplates("wordTemplate"));
				ts.add(new TemplateInfo(0, "普通信件", "", "", ""));
				String[] tNames = new String[ts.size()];
				for (int i = 0; i < ts.size(); i++) {
					tNames[i] = ts.get(i).getName();
				}

				ListView listView = new ListView(context);
				listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, tNames));

				builder.setView(listView);

				final AlertDialog dialog = builder.create();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(context, ComposeMailActivity.class);
						intent.putExtra("templateID", ts.get(position).getTemplateID());
						intent.putExtra("templateType", "wordTemplate");
						context.startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				TemplateController tc = TemplateController.getInstance(context);
				final List<WebTemplateInfo> ws = new ArrayList<WebTemplateInfo>();
				ws.addAll(tc.getWebTemplates("webTemplate"));
				ws.add(new WebTemplateInfo("普通信件", new ArrayList<TemplateInfo>()));
				String[] kNames = new String[ws.size()];
				for (int i = 0; i < ws.size(); i++) {
					kNames[i] = ws.get(i).getTemplateKind();
				}

				ListView listView = new ListView(context);
				listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, kNames));

				builder.setView(listView);

				final AlertDialog dialog = builder.create();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (ws.get(position).getTemplateKind().equals("普通信件")) {
							Intent intent = new Intent(context, ComposeMailActivity.class);
							intent.putExtra("type", 0);
							context.startActivity(intent);
							dialog.dismiss();
						} else {
							dialog.dismiss();
							final AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
							final List<TemplateInfo> tmps = new ArrayList<TemplateInfo>();
							tmps.addAll(ws.get(position).getInfo());
							String[] tNames = new String[tmps.size()];
							// A kind with no templates closes the first dialog and shows nothing
							// more.
							if (tNames.length != 0) {
								for (int i = 0; i < tNames.length; i++) {
									tNames[i] = tmps.get(i).getName();
								}
								ListView templateListView = new ListView(context);
								templateListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, tNames));

								aBuilder.setView(templateListView);
								final AlertDialog templateDialog = aBuilder.create();
								final String tmpKind = ws.get(position).getTemplateKind();
								templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										Intent intent = new Intent(context, ComposeMailActivity.class);
										intent.putExtra("templateType", "webTemplate");
										intent.putExtra("kind", tmpKind);
										intent.putExtra("webTemplateID", tmps.get(position).getTemplateID());
										intent.putExtra("archiveMailbox", tmps.get(position).getArchiveMailbox());
										intent.putExtra("archiveisForced", tmps.get(position).getArchiveisForced());
										context.startActivity(intent);
										templateDialog.dismiss();
									}
								});
								templateDialog.show();
							}
						}
					}
				});
				dialog.show();
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The dialog is built on the first long press and reused after that. textView is updated on
	 * every press, so the shared dialog writes back to whichever address field was pressed. The
	 * editor is the screen height minus 240 pixels tall.
	 */
	View.OnLongClickListener contactListener = new View.OnLongClickListener() {
		private MultiAutoCompleteTextView textView;
		private EditText editor;
		private AlertDialog dialog;

		@Override
		public boolean onLongClick(View view) {
			this.textView = (MultiAutoCompleteTextView) view;
			if (dialog == null) {
				this.editor = new EditText(mContext);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				this.editor.setHeight(dm.heightPixels - 240);
				this.editor.setWidth(dm.widthPixels);
				this.editor.addTextChangedListener(textChangeWatcher);
				this.editor.setGravity(Gravity.TOP);
				AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMailActivity.this);
				builder.setTitle("编辑联系人");
				builder.setView(editor);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String contacts = editor.getText().toString().replace("，", ",").trim();
						// Confirmed text gets a trailing comma when non-empty, the same form the
						// field is given when the dialog opens.
						if (!StringUtil.isNullOrEmpty(contacts) && !contacts.trim().endsWith(",")) {
							contacts += ",";
						}
						textView.setText(contacts);
						textView.setSelection(textView.getText().toString().length());
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				this.dialog = builder.create();
			}
			if (!dialog.isShowing()) {
				String contacts = textView.getText().toString().replace("，", ",").trim();
				if (!StringUtil.isNullOrEmpty(contacts) && !contacts.endsWith(",")) {
					contacts += ",";
				}
				this.editor.setText(contacts);
				this.editor.setSelection(editor.getText().toString().length());
				this.dialog.show();
			}
			return true;
		}
	};

	/**
	 * Same reusable full-screen dialog as contactListener, for the subject or body, copying the
	 * text back unchanged.
	 */
	View.OnLongClickListener textListener = new View.OnLongClickListener() {
		private EditText textView;
		private EditText editor;
		private AlertDialog dialog;

		@Override
		public boolean onLongClick(View view) {
			this.textView = (EditText) view;
			if (dialog == null) {
				this.editor = new EditText(mContext);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				this.editor.setHeight(dm.heightPixels - 240);
				this.editor.setWidth(dm.widthPixels);
				this.editor.addTextChangedListener(textChangeWatcher);
				this.editor.setGravity(Gravity.TOP);
				AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMailActivity.this);
				builder.setTitle("编辑内容");
				builder.setView(editor);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						textView.setText(editor.getText().toString());
						textView.setSelection(textView.getText().toString().length());
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				this.dialog = builder.create();
			}
			if (!dialog.isShowing()) {
				this.editor.setText(textView.getText().toString());
				this.editor.setSelection(textView.getText().toString().length());
				this.dialog.show();
			}
			return true;
		}
	};

	/**
	 * Any change to signed, enveloped or SMS flags marks the draft as needing a save.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			draftControler.setNeedSave(true);
		}
	};

	TextWatcher textChangeWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Every edit in a watched field, including the long-press dialog editors, marks the
			// draft as needing a save.
			draftControler.setNeedSave(true);
		}
	};


	/**
	 * One adapter over the loaded contacts serves all three address fields. Suggestions appear
	 * after one character, and commas split the entries.
	 */
	Task emailCompletePrepareTask = new Task() {
		private List<UserEmailInfo> userEmailInfoes;

		@Override
		protected int doBackground() throws Exception {
			try {
				this.userEmailInfoes = ContactsControler.getInstance(ComposeMailActivity.this).getUserEmailInfoes();
			} catch (Exception e) {
				publishError(0, e.getMessage());
				return RESULT_ERROR;
			}

			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			MailArrayAdapter adapter = new MailArrayAdapter(ComposeMailActivity.this, this.userEmailInfoes, toText);
			toText.setAdapter(adapter);
			toText.setThreshold(1);
			toText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			ccText.setAdapter(adapter);
			ccText.setThreshold(1);
			ccText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			bccText.setAdapter(adapter);
			bccText.setThreshold(1);
			bccText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		}

		@Override
		protected void onError(int error, String message) {
			Toast.makeText(ComposeMailActivity.this, message, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Looks up certificates for allContacts plus the sender's own address. Users without a
	 * certificate are collected so onSuccess can ask whether to drop them, send unencrypted or
	 * cancel. A network error is published with code 1 so onError shows the network tip.
	 */
	Task loadCryptCertTask = new Task() {
		private List<UserEmailInfo> usersNotFindCert = new ArrayList<UserEmailInfo>();

		@Override
		protected int doBackground() throws Exception {
			try {
				CertControler controller = new CertControler(ComposeMailActivity.this);
				List<UserEmailInfo> users = new ArrayList<UserEmailInfo>();
				users.addAll(allContacts);
				UserContext uc = mApplication.getUserContext();
				users.add(UserEmailInfo.parseOne(uc.getEmail().toString().trim()));
				usersNotFindCert.clear();
				contactCerts = controller.getCerts(users, this.usersNotFindCert);
			} catch (HttpException e) {
				publishError(1, "网络连接不可用，请检查网络");
				return RESULT_ERROR;
			} catch (Exception e) {
				publishError(0, e.getMessage());
				return RESULT_ERROR;
			}

			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			if (usersNotFindCert.size() != 0) {
				String[] users = new String[usersNotFindCert.size()];
				for (int i = 0; i < users.length; i++) {
					users[i] = usersNotFindCert.get(i).toString();
				}

				View view = getLayoutInflater().inflate(R.layout.config_crypt_cert, null);
				ListView list = (ListView) view.findViewById(R.id.user_list);
				list.setAdapter(new ArrayAdapter<String>(ComposeMailActivity.this, android.R.layout.simple_list_item_1,
						users));
				AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMailActivity.this);
				builder.setTitle("确认操作");
				builder.setView(view);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removes the certificate-less users from all three fields before sending,
						// so they do not receive the encrypted mail.
						resetText(toText);
						resetText(ccText);
						resetText(bccText);

						sendMail();

						// TODO: 如果所有联系人都找不到证书，则不需要继续发送邮件，
						// 接下来应检测用户可联系的人的证书数量是否大于零。不做

						dialog.dismiss();
					}

					private void resetText(EditText editText) {
						List<UserEmailInfo> users = UserEmailInfo.parseMany(editText.getText().toString());
						UserEmailInfo.removeFromList(users, usersNotFindCert);
						editText.setText(UserEmailInfo.toString(users));
					}
				});

				builder.setNeutralButton("发明文邮件", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						envelopedCheckBox.setChecked(false);

						// TODO: 如果所有联系人和自己都找不到证书，则不需要继续发送邮件，
						// 接下来应检测用户可联系的人的证书数量是否大于零。不做

						sendMail();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				sendMail();
			}
		}

		@Override
		protected void onError(int error, String message) {
			if (error == 1) {
				showErrorTip(message);
			} else {
				Toast.makeText(ComposeMailActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}

	};

	/**
	 * The bridge methods are not called on the UI thread, so they post here, and this handler does
	 * the view and WebView work on the thread that created it.
	 */
	private Handler scriptHanlder = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case POST_INVALIDATE:
					ComposeMailActivity.this.webContent.invalidate();
					break;
				case SET_CONTENT:
					// Converts the dialog text to HTML and expands each 【key】 placeholder back to
					// its stored sign markup. It then sets it as the tapped element's innerHTML
					// and asks the page to report its full body so htmlContentStr stays current.
					AlertDialog dialog = (AlertDialog) msg.obj;
					String content = dialogEditor.getText().toString();
					if (content.trim().length() <= 0) {
					}

					content = StringUtil.textToHtml(content);
					Set<String> signKeys = signMap.keySet();
					Iterator<String> it = signKeys.iterator();
					while (it.hasNext()) {
						String key = it.next();
						content = content.replace("【" + key + "】", signMap.get(key));
					}
					signKeys = textSignMap.keySet();
					it = signKeys.iterator();
					while (it.hasNext()) {
						String key = it.next();
						content = content.replace("【" + key + "】", textSignMap.get(key));
					}
					Log.d("script content", content);

					String script = "javascript:" + "selected.innerHTML = '" + content
							+ "';window.editMuBanHtml.setHtmlContent(document.body.innerHTML);window.editMuBanHtml.invalidate();";
					Log.d("script txt", script);
					webContent.loadUrl(script);
					dialog.dismiss();
					break;
				case SEND_MAIL:
					ComposeMailActivity.this.trySendMail();
					break;
				case SAVE_DRAFT:
					Bundle data = msg.getData();
					boolean isAutoSave = data.getBoolean("isAutoSave");
					boolean finishActivity = data.getBoolean("finishActivity");
					ComposeMailActivity.this.saveDraft(isAutoSave, finishActivity);
					break;
				case REFRESH_CONTENT:
					Bundle contentData = msg.getData();
					String text = contentData.getString("text");
					String formedText = contentData.getString("formedText");
					// Replaces the first occurrence of formedText in the body HTML with text,
					// turning the marker inserted by commitText into real markup.
					if (formedText != null) {
						String contentScript = "javascript:" + "var html = document.body.innerHTML;"
								+ "html = html.replace('" + formedText + "','" + text + "');"
								+ "document.body.innerHTML = html;";
						webContent.loadUrl(contentScript);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Bridge exposed to the page as "editMuBanHtml". Its methods either store state directly or
	 * post to scriptHanlder. The input dialog is built on first use and reused.
	 */
	public class editJavaScriptInterface {
		private Context context;
		private String content;
		private AlertDialog dialog;

		public editJavaScriptInterface(Context context) {
			this.context = context;
			dialogEditor = new EditText(ComposeMailActivity.this);
		}

		@JavascriptInterface
		public void showSource(String html) {
			Log.d("WebView", html);
		}

		/**
		 * The redraw is posted with a 100 ms delay, after the script that changed the page has
		 * returned.
		 */
		@JavascriptInterface
		public void invalidate() {
			Message msg = scriptHanlder.obtainMessage();
			msg.what = POST_INVALIDATE;
			msg.obj = this.dialog;
			scriptHanlder.sendMessageDelayed(msg, 100);
		}

		@JavascriptInterface
		public void showWarningDlg(String message) {
		}

		@JavascriptInterface
		public void showInputDlg(String message) {
			this.showInputDlg(message, "0", "0");
		}

		/**
		 * Opens the native editor for a tapped region. Sign blocks are swapped for 【key】
		 * placeholders, the HTML is reduced to text, and the user is warned first if tags remain.
		 * An empty editor is pre-filled with rowSpan newlines and colSpan indents.
		 */
		@JavascriptInterface
		public void showInputDlg(String message, final String rowSpan, final String colSpan) {
			if (this.dialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("编辑邮件内容");
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);// 在对话框未显示之前这样写可以获取窗口尺寸
				dialogEditor.setHeight(dm.heightPixels - 240);
				dialogEditor.setWidth(dm.widthPixels);
				dialogEditor.addTextChangedListener(textChangeWatcher);
				dialogEditor.setGravity(Gravity.TOP);
				builder.setView(dialogEditor);

				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Message msg = scriptHanlder.obtainMessage();
						msg.what = SET_CONTENT;
						msg.obj = dialog;
						scriptHanlder.sendMessage(msg);
						if (firstLoadedFromSource) {
							firstLoadedFromSource = false;
						}
					}
				});

				builder.setNeutralButton("插入常用语", new DisplayCommonLanuage());

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}
				});
				// Back commits the edit through the positive button instead of discarding it.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
						}
						return false;
					}

				});
				this.dialog = builder.create();

				this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						if (dialogEditor.getText().toString().trim().length() == 0) {
							dialogEditor.requestFocus();
							InputMethodManager imm =
									(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(dialogEditor, InputMethodManager.SHOW_FORCED);
						}
					}
				});
			}
			if (!dialog.isShowing()) {

				this.content = message;
				Pattern pattern = Pattern.compile("<imgsign.*?</imgsign>", Pattern.DOTALL);
				Matcher matcher = pattern.matcher(this.content);

				while (matcher.find()) {
					String value = matcher.group();
					// Adding 10 skips the length of username=" to reach the name. For example,
					// <textsign username="Li">… gives the key "Li落款", and a clashing key with
					// different markup gets "#" appended (or "*" for image signs) until it is free
					// or matches.
					int beginIndex = value.indexOf("username=\"") + 10;
					int endIndex = value.indexOf("\">");
					String key = value.substring(beginIndex, endIndex);
					String temp = signMap.get(key);
					while (temp != null && !temp.equals(value)) {
						key = key + "*";
						temp = signMap.get(key);
					}
					signMap.put(key, value);
				}

				pattern = Pattern.compile("<textsign.*?</textsign>", Pattern.DOTALL);
				matcher = pattern.matcher(this.content);
				while (matcher.find()) {
					String value = matcher.group();
					int beginIndex = value.indexOf("username=\"") + 10;
					int endIndex = value.indexOf("\">");
					String key = value.substring(beginIndex, endIndex) + "落款";
					String temp = textSignMap.get(key);
					while (temp != null && !temp.equals(value)) {
						key = key + "#";
						temp = textSignMap.get(key);
					}
					textSignMap.put(key, value);
				}

				Set<String> signKeys = textSignMap.keySet();
				Iterator<String> it = signKeys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					content = content.replace(textSignMap.get(key), "【" + key + "】");
					textSignMap.put(key, textSignMap.get(key).replaceAll("\n", ""));
				}

				signKeys = signMap.keySet();
				it = signKeys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					content = content.replace(signMap.get(key), "【" + key + "】");
					signMap.put(key, signMap.get(key).replaceAll("\n", ""));
				}

				content = StringUtil.htmlToText(this.content);
				Pattern p = Pattern.compile("<[^>].*?>");
				matcher = p.matcher(this.content);
				if (matcher.find()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("注意");
					builder.setMessage("邮件内容中包含格式，如继续编辑，则可能丢失部分格式，是否继续？");
					builder.setPositiveButton("继续编辑", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							content = content.replaceAll("<[^>].*?>", "");
							if (dialogEditor.getText().toString().trim().length() <= 0) {
								StringBuffer preString = new StringBuffer();
								// Pre-fill example: the div made by handleContent gives 8 newlines
								// and then 5 full-width spaces, with the cursor placed after them.
								// The no-tag branch below uses ASCII spaces instead.
								for (int i = 0; i < Integer.parseInt(rowSpan); i++) {
									preString.append("\n");
								}
								for (int i = 0; i < Integer.parseInt(colSpan); i++) {
									preString.append("\u3000");
								}
								dialogEditor.setText(preString.toString() + content);
								dialogEditor.setSelection(preString.length());
							} else {
								// For content taken from a source mail, two full-width spaces and
								// a newline are prefixed, with the cursor after the spaces.
								if (firstLoadedFromSource) {
									dialogEditor.setText("\u3000\u3000\n" + content);
									dialogEditor.setSelection(2);
								} else {
									dialogEditor.setText(content);
								}
							}
							dialog.show();
							// The neutral button is kept so onResumeIfLogin can replay a delayed
							// common-language click from this dialog.
							btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
						}
					});
					builder.setNegativeButton("取消编辑", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					if (dialogEditor.getText().toString().trim().length() <= 0) {
						StringBuffer preString = new StringBuffer();
						for (int i = 0; i < Integer.parseInt(rowSpan); i++) {
							preString.append("\n");
						}
						for (int i = 0; i < Integer.parseInt(colSpan); i++) {
							preString.append(" ");
						}
						dialogEditor.setText(preString.toString() + content);
						dialogEditor.setSelection(preString.length());
					} else {
						if (firstLoadedFromSource) {
							dialogEditor.setText("\u3000\u3000\n" + content);
							dialogEditor.setSelection(2);
						} else {
							dialogEditor.setText(content);
						}
					}
					dialog.show();
					btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				}
			}
		}

		/**
		 * Called from the page on each region tap. Builds a right-aligned text signature with the
		 * user's name and today's date in the form yyyy年MM月dd日, keeps it for toolbar insertion and
		 * registers it under name + "落款" for placeholder expansion.
		 */
		@JavascriptInterface
		public void setSignature(int width, int height) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
			UserContext userContext = mApplication.getUserContext();
			StringBuffer sb = new StringBuffer();
			sb.append("<br/><br/><br/><br/><textsign username=\"");
			sb.append(userContext.getName()).append("\">");
			sb.append(
					"<table width=\"100%\" style=\"border: currentColor; border-image: none;\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
			sb.append(
					"<tbody>  <tr class=\"firstRow\" style=\"border: currentColor; border-image: none;\"><td style=\"border: 0px currentColor; border-image: none; width: 60%;\"> &nbsp;</td><td style=\"border: 0px currentColor; border-image: none; line-height: 27px;\">");
			sb.append(userContext.getName() + "<br/>" + formatter.format(new Date()));
			sb.append("</td></tr> </tbody></table></textsign>");

			signature = sb.toString();
			textSignMap.put(userContext.getName() + "落款", signature.replaceAll("\n", ""));

		}


		@JavascriptInterface
		public void setHtmlContent(String html) {
			ComposeMailActivity.this.htmlContentStr = html;
		}

		@JavascriptInterface
		public void setDirectInput(boolean value) {
			directInput = value;
		}

		@JavascriptInterface
		public void setNeedSave(boolean isNeedSave) {
			draftControler.setNeedSave(isNeedSave);
		}

		/**
		 * Posts the send instead of running it here, so the send pipeline runs on the UI thread.
		 */
		@JavascriptInterface
		public void doSendMail(String html) {
			setHtmlContent(html);
			scriptHanlder.sendEmptyMessage(SEND_MAIL);
		}

		@JavascriptInterface
		public void doSaveDraft(String html, boolean isAutoSave, boolean finishActivity) {
			setHtmlContent(html);

			Message msg = scriptHanlder.obtainMessage();
			msg.what = SAVE_DRAFT;
			Bundle data = new Bundle();
			data.putBoolean("isAutoSave", isAutoSave);
			data.putBoolean("finishActivity", finishActivity);
			msg.setData(data);
			scriptHanlder.sendMessage(msg);
		}
	}

	/**
	 * Copies the chosen template into the temp folder under a name ending in .doc for word
	 * templates or .htm for web templates. For example, a web template named "Notice" becomes
	 * "Notice.htm", and sendMail then treats that path as an HTML body. Web template text is read
	 * for the WebView, and word templates show a tap-to-edit status instead.
	 */
	class LoadTemplateTask extends Task {
		private int templateID;
		private String templateType;
		private String templateKind;
		private String webTemplateString;
		private String filePath;

		@Override
		protected void onBegin() {
			statusText.setText("正在加载模板...");
		}

		@Override
		protected int doBackground() throws Exception {
			try {
				TemplateController controller = TemplateController.getInstance(ComposeMailActivity.this);
				if (templateType.equals("wordTemplate")) {
					templateFilePath = controller.getTemplateFilePath(templateID, templateType);
					templateName = controller.getTemplateInfo(templateID, templateType).getName();
				} else {
					templateFilePath = controller.getWebTemplateFilePath(templateID, templateType, templateKind);
					templateName = controller.getWebTemplateInfo(templateID, templateType, templateKind).getName();
				}

				if (!templateName.toLowerCase().endsWith(".doc") && templateType.equals("wordTemplate")) {
					templateName += ".doc";
				} else if (!templateName.toLowerCase().endsWith(".htm") && templateType.equals("webTemplate")) {
					templateName += ".htm";
				}
				FileManager fm = getFileManager();
				fm.copyFile(templateFilePath, "temp", templateName);
				templateFilePath = fm.getFilePath("temp", templateName);

				TempFileControler.getInstance(ComposeMailActivity.this).addTempFile(templateFilePath);
				if (templateFilePath != null) {
					if (templateType.equals("webTemplate")) {
						this.webTemplateString = fm.getFileString("temp", templateName);
					}
					filePath = templateFilePath;
					return RESULT_SUCCESS;
				} else {
					this.publishError(0, "加载模板失败");
					return RESULT_ERROR;
				}
			} catch (HttpException e) {
				publishError(0, "加载模板失败");
			} catch (Exception e) {
				this.publishError(0, "加载模板失败：" + e.getMessage());
			}

			// Reached only after an exception, whose message has already been published for
			// onError to show in the status text.
			return RESULT_ERROR;
		}

		@Override
		protected void onSuccess() {
			if (templateType.endsWith("wordTemplate")) {
				statusLayout.setVisibility(View.VISIBLE);
				textContent.setVisibility(View.GONE);
				statusText.setText("点击此处编辑正文");
				statusLayout.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (filePath != null) {
									startEditTemplate(filePath);
								}
							}
						});
			} else {
				initFromHtmlContent(webTemplateString, "", "webTemplate");
			}
		}

		@Override
		protected void onError(int error, String message) {
			statusText.setText(message);
		}

		public void setTemplateID(int templateID) {
			this.templateID = templateID;
		}

		public void setTemplateType(String templateType) {
			this.templateType = templateType;
		}

		public void setTemplateKind(String templateKind) {
			this.templateKind = templateKind;
		}
	}

	/**
	 * Common-language picker used by both the toolbar button (WebView body) and the edit dialog's
	 * neutral button (dialog text). Rows are "insert sign", then an optional image sign, then the
	 * words, then "edit common words".
	 */
	class DisplayCommonLanuage implements View.OnClickListener, DialogInterface.OnClickListener {
		private AlertDialog wordsDialog;
		private List<WordsInfo> info;

		@Override
		public void onClick(View view) {
			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String temp;
					String text;
					String formedText = null;
					// The signature is inserted as a unique 【timestamp】 marker, and
					// REFRESH_CONTENT then replaces that marker in the page with the signature
					// HTML.
					if (position == 0) {
						text = signature;
						temp = formedText = "【" + System.currentTimeMillis() + "】";
					} else if (position == words.size() + extraNum - 1) {
						Intent intent = new Intent(ComposeMailActivity.this, InsertWordsActivity.class);
						intent.putExtra("type", 1);
						clickCL = 1;
						startActivityForResult(intent, REQUEST_INSERT_WORDS);
						wordsDialog.dismiss();
						return;
					} else if (signUserName != null && position == 1) {
						text = signMap.get(signUserName);
						formedText = text.replace("<", "&lt;").replace(">", "&gt;");
						temp = text;
					} else {
						// Index example: with an image sign and 4 words, extraNum is 3, positions
						// 2 to 5 map to words 0 to 3, and position 6 edits the list.
						text = info.get(position - extraNum + 1).getWordsText().toString();
						temp = text;
					}

					try {
						webContent.getInputConnection().commitText(temp, 0);
						Message msg = scriptHanlder.obtainMessage();
						msg.what = REFRESH_CONTENT;
						Bundle data = new Bundle();
						data.putString("text", text);
						data.putString("formedText", formedText);
						msg.setData(data);
						scriptHanlder.sendMessage(msg);
					} catch (Exception e) {
						Toast.makeText(mContext, "请点击插入常用语的位置", Toast.LENGTH_LONG).show();
					}
					wordsDialog.dismiss();
				}
			};
			onClick(itemClickListener, 0);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Editable editText = dialogEditor.getEditableText();
					int index = dialogEditor.getSelectionStart();

					if (position == 0) {
						editText.insert(index, "【" + mApplication.getUserContext().getName() + "落款】");
					} else if (position == words.size() + extraNum - 1) {
						Intent intent = new Intent(ComposeMailActivity.this, InsertWordsActivity.class);
						intent.putExtra("type", 1);
						clickCL = 2;
						startActivityForResult(intent, REQUEST_INSERT_WORDS);
						wordsDialog.dismiss();
						return;
					} else if (signUserName != null && position == 1) {
						editText.insert(index, "【" + signUserName + "】");
					} else {
						editText.insert(index, info.get(position - extraNum + 1).getWordsText().toString());
					}
					wordsDialog.dismiss();

				}
			};
			onClick(itemClickListener, 1);
		}

		/**
		 * While words is still null, it records clickCL as type + 1 for replay after loading. The
		 * dialog path reopens the input dialog when the picker closes.
		 */
		public void onClick(AdapterView.OnItemClickListener itemClickListener, int type) {

			if (words == null) {
				clickCL = type + 1;
				return;
			}
			try {
				AlertDialog.Builder wordsBuilder = new AlertDialog.Builder(mContext);
				extraNum = 2;
				if (signUserName != null) {
					extraNum++;
				}
				String[] kNames = new String[words.size() + extraNum];
				for (int i = 0; i < words.size() + extraNum; i++) {
					if (i == 0) {
						kNames[i] = "插入落款";
					} else if (i == kNames.length - 1) {
						kNames[i] = "编辑常用语";
					} else if (signUserName != null && i == 1) {
						kNames[i] = "插入图片落款";
					} else {
						kNames[i] = words.get(i - extraNum + 1).getWordsText();
					}
				}

				ListView clListView = new ListView(mContext);
				clListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, kNames));
				wordsBuilder.setView(clListView);
				info = words;

				wordsDialog = wordsBuilder.create();
				clListView.setOnItemClickListener(itemClickListener);
				if (type == 1) {
					wordsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							esi.dialog.show();
						}
					});
				}
				wordsDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Points the body at an existing template file and shows the tap-to-edit status. Unlike the
	 * id-based overload, nothing is copied.
	 */
	private void initFromTemplate(String templateFile) {
		this.statusLayout.setVisibility(View.VISIBLE);
		this.textContent.setVisibility(View.GONE);
		templateFilePath = templateFile;
		statusText.setText("点击此处编辑正文");
		statusLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (templateFilePath != null) {
							startEditTemplate(templateFilePath);
						}
					}
				});

	}

	/**
	 * Opens the file in an external viewer as application/msword and expects a result. If
	 * launching throws, a dialog offers to download a suitable app.
	 */
	private void startEditTemplate(String filePath) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(new File(filePath));
			intent.setDataAndType(uri, "application/msword");
			startActivityForResult(intent, REQUEST_EDIT_CONTENT);
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle("没有打开指定格式文件的应用，要去下载吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Uri uri = Uri.parse("http://mo.wps.cn");// WPS
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Toast.makeText(ComposeMailActivity.this, "取消", Toast.LENGTH_SHORT).show();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Adapter for the "more" popup with exactly two rows: cc visibility and anonymous sending. The
	 * constructor flags only set the initial anonymous check state.
	 */
	class MoreItem extends BaseAdapter {
		private boolean cc;
		private boolean anon;

		public MoreItem(boolean cc, boolean anon) {
			this.cc = cc;
			this.anon = anon;
		}


		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.pop_more_item, null);
			}
			final CheckBox ck = (CheckBox) convertView.findViewById(R.id.cb_pop_more);
			switch (position) {
				case 0:
					ck.setButtonDrawable(R.drawable.cb_cc_selector_1);
					ck.setText(" 抄送");
					if (enableCC) {
						ck.setChecked(true);
					} else {
						ck.setChecked(false);
					}
					ck.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (enableCC) {
								ccRow.setVisibility(View.GONE);
								ccDivider.setVisibility(View.GONE);
							} else {
								ccRow.setVisibility(View.VISIBLE);
								ccDivider.setVisibility(View.VISIBLE);
							}
							titleLayout.setVisibility(View.VISIBLE);

							enableCC = !enableCC;
						}
					});
					break;
				case 1:
					ck.setButtonDrawable(R.drawable.cb_anon_selector);
					ck.setText(" 匿名");
					if (anon) {
						ck.setChecked(true);
					} else {
						ck.setChecked(false);
					}
					ck.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Anonymous sending turns signing off and locks it. Turning it off
							// restores force-sign, or re-enables the box.
							anonymous = ck.isChecked();
							if (anonymous) {
								signedCheckBox.setChecked(false);
								signedCheckBox.setEnabled(false);
							} else {
								if (config.isForceSign()) {
									signedCheckBox.setChecked(true);
									signedCheckBox.setEnabled(false);
								} else {
									signedCheckBox.setEnabled(true);
								}
							}
						}
					});
					break;
				default:
					break;
			}
			return convertView;
		}
	}

	/**
	 * Created on first use and then reused.
	 */
	private PrivateMailConfig GetPrivateMailConfig(){
		if(this.mailconfig == null){
			this.mailconfig = new PrivateMailConfig(this);
		}
		return mailconfig;
	}

	/**
	 * Shows the exit prompt at most once and records that in alerted. Only the confirm button
	 * carries out the close, and cancel leaves the user to exit manually.
	 */
	@Override
	protected void closeAllActivity(final boolean quit) {
		if (!this.alerted) {
			this.alerted = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (mApplication.isAutoLogout()) {
				builder.setMessage("登录超时，程序将退出，是否退出?");
			} else {
				builder.setMessage("出现异常，程序将退出，是否退出?");
			}

			builder.setTitle("提示");
			builder.setPositiveButton("确认，退出程序", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ComposeMailActivity.super.closeAllActivity(quit);
				}
			});

			builder.setNegativeButton("取消，手动退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}
	}

	/**
	 * Created on first use. initFromDraft relies on this call having set fm before it reads fm
	 * directly.
	 */
	private FileManager getFileManager() throws IOException {
		if (fm == null) {
			fm = new FileManager(this);
		}

		return fm;
	}

}
