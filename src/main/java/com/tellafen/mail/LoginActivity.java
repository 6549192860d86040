/*
 * Drives certificate-based sign-in to the mail client: it lists the signing certificates found on
 * the device, lets the user pick one and type its PIN, and then signs in to the mail server with
 * it. On resume it submits initializeTask, which reads the certificates and the
 * certificate-to-domain map in the background and then enables the inputs. login() chains
 * background tasks: it logs the device in, asks the server how this certificate stands, and signs
 * in; startMail() then loads per-user settings and always opens the folder list. Server answers
 * for an unbound certificate, a device mismatch or a due extension each open a confirmation dialog
 * leading to another screen or task. A screen-state receiver is registered in onCreate and
 * unregistered on whichever exit path runs first.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Device.DeviceInfo;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.config.MailConfig;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.controler.ContactsControler;
import com.tellafen.mail.controler.TemplateController;
import com.tellafen.mail.receiver.ScreenStatReceiver;
import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.ServerConfig;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetPushEnabledRequest;
import com.tellafen.mail.server.response.GetSmsEnabledResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.CertManager;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.PhoneInfo;

import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login screen; state set by background tasks (certificate names, domain map, selected domain) is
 * read later by UI callbacks, so initializeTask must have finished before selection or login can
 * work.
 */
public class LoginActivity extends BaseActivity{
	
	private SharedPreferences prefs;
	private ProviderManager mProvidermanager;
	private Spinner certSelect;
	/**
	 * Lookup key per certificate, in provider order: GIVENNAME, or CN when GIVENNAME is null or
	 * empty; indexes line up with spinner positions and domainMap keys.
	 */
	private String[] certGNs;
	/**
	 * Spinner labels in the same order as certGNs: the CN when names are shown, or a masked form
	 * of certGNs when the application hides certificate names.
	 */
	private String[] certCNs;
	private EditText certPass;
	private Button loginImage;
	private boolean isIconShowing;
	private Drawable showPassIcon;
	private App mApplication;
	private TextView errorMessage;
	private String[] crashReportFiles;
	private ScreenStatReceiver screenStatReceiver;
	/**
	 * Value fetched from the server just before the certificate login and passed to it; the
	 * failure paths and startIntent set it back to null.
	 */
	private String random;
	private ArrayAdapter<String> certCNAdapter;
	private RelativeLayout  layout_domain;
	private Spinner domainSelect;
	private ArrayAdapter<String> domainAdapter;
	/**
	 * Domain used for the certificate check and the login; null when the map has no entry for the
	 * certificate, else the only entry or the one picked in domainSelect.
	 */
	private String domain;
	/**
	 * Maps a certGNs entry to its list of domains; taken from the application, or asked of the
	 * server with every certGNs entry when the application has none.
	 */
	private Map<String, List<String>> domainMap;
	private ServerConfig sconfig;

	/**
	 * Runs on each resume while not logged in; doBackground fills certCNs, certGNs and domainMap,
	 * and onSuccess binds them to the spinners, so it must end before a certificate can be
	 * selected or used.
	 */
	Task initializeTask = new Task(){
		
		private List<Cert> certs;
		private int count;

		@Override
		protected void onBegin() {
			startLoading("正在验证您的数字证书...");
		}

		@Override
		protected int doBackground() throws Exception {
			try {
				certs = new ArrayList<Cert>();
				mProvidermanager = getProviderManager();
				// Certificates are read by index from 0 to count-1, and that index is used later
				// as the spinner position and by getSignCert(select) during login.
				count = mProvidermanager.getSignCertCount();
				for (int i = 0; i < count; i++) {
					Cert c = mProvidermanager.getSignCert(i);
					certs.add(c);
				}
				
				certCNs = new String[count];
				certGNs = new String[count];
				List<DeviceInfo> infoList = new ArrayList<DeviceInfo>();
				// When names are hidden, certCNs entries stay null in this loop and the whole
				// array is replaced after the loop by masked versions of certGNs.
				boolean hide= mApplication.isHideCertName();//是否隐藏证书名称
				for (int i = 0; i < certs.size(); i++) {
					Cert cert = certs.get(i);
					if(!hide){
						String cn = cert.getSubjectDN().getItem("CN", 0);
						certCNs[i] = cn;
					}
					
					DeviceInfo di = cert.getContainer().getDevice().getDeviceInfo();
					infoList.add(di);
					// GIVENNAME is preferred; CN is the fallback so every slot gets a name to key
					// domainMap and build masked labels with.
					String dn_gn = cert.getSubjectDN().getItem("GIVENNAME", 0);
					if(dn_gn==null||dn_gn.equals(""))
						dn_gn = cert.getSubjectDN().getItem("CN", 0);
					certGNs[i] =dn_gn;
				}
				// Replaced here rather than inside the loop because masking needs the finished
				// certGNs array.
				if(hide){
					certCNs = loadNames(certGNs);
				}
				
				// The server is queried only when the application holds no map and at least one
				// certificate exists; with zero certificates domainMap can stay null, which
				// initDomainView checks for.
				domainMap = mApplication.getDomainMap();
				if(domainMap==null&&certGNs.length>0)	{
					ServerManager sm = ServerManager.getManager(mContext);
					domainMap = sm.getDomainByCertCN(certGNs);
				}			
			} catch (Exception e) {
				publishError(0, e.getMessage());
				return RESULT_ERROR;
			}
			
			return RESULT_SUCCESS;
		}
		
		// Masks each name by keeping its first character and a short tail around "***", so a
		// hidden-name list still lets the user tell certificates apart.
		protected String[] loadNames(String[] certGNs) {
			String[] newCertCNs = new String[certGNs.length];
			for(int i=0;i<certGNs.length;i++){
				String gn = certGNs[i];
				String temp;
				// Worked cases: "a" stays "a"; "ab" becomes "a***"; "abcd" (length 4) becomes
				// "a***d"; "abcdef" (length 6) keeps the last three and becomes "a***def".
				if(gn.length()<2)
					temp = gn;
				else if(gn.length()==2)
					temp = gn.substring(0, 1) + "***";
				else if(gn.length()<5)
					temp = gn.substring(0, 1) + "***"+gn.substring(gn.length()-1);
				else
					temp = gn.substring(0, 1) + "***"+gn.substring(gn.length()-3);
				newCertCNs[i] = temp;
			}
				return newCertCNs;
		}

		@Override
		protected void onSuccess() {
			// If the loading indicator cannot be dismissed the spinner is not bound and the inputs
			// stay disabled.
			try {
				stopLoading();
			} catch (Exception e) {
				return;
			}
			certCNAdapter = new ArrayAdapter<String>(LoginActivity.this,
					R.layout.cert_list_show, certCNs);
			certCNAdapter
					.setDropDownViewResource(R.layout.cert_list_item);
			certSelect.setAdapter(certCNAdapter);
			

			// Zero certificates keeps everything disabled; one enables the password but not the
			// spinner (and may hide the name row); several also enable the spinner.
			if (certCNs.length == 0) {
				initEmptyView();
			} else if (certCNs.length == 1) {
				boolean hide= mApplication.isHideCertName();//是否隐藏证书名称
				if(hide)findViewById(R.id.cert_name).setVisibility(View.GONE);
				initCertView(false);
			} else if (certCNs.length > 1) {
				initCertView(true);
			}
			
			// Restores the last certificate used, saved by startMail's onSuccess; the bounds check
			// skips a stored index that no longer exists, e.g. stored 2 with only 2 certificates.
			if (certCNs.length > prefs
					.getLong("selectCert", 0))
				certSelect.setSelection((int)prefs.getLong(
						"selectCert", 0));
			// Runs after the selection is restored so the domain spinner matches the chosen
			// certificate.
			initDomainView();
		}

		@Override
		protected void onError(int code, String message) {
			// Any failure in reading certificates or the domain map shows the same driver-load
			// message; the inputs stay disabled from onResume.
			stopLoading();
			showError("驱动加载异常，请关闭程序重新打开!");
		}
		
	};
	 /**
	  * The screen receiver registered here is unregistered on the quit paths, in onNewIntent
	  * and confirmQuit, and otherwise in onDestroy.
	  */
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		initLayout();
		initContent();
		
		screenStatReceiver = new ScreenStatReceiver();
		IntentFilter mScreenStatusFilter = new IntentFilter();
		mScreenStatusFilter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenStatusFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenStatusFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(screenStatReceiver, mScreenStatusFilter); 
		// Crash report files left from an earlier run are listed once at start-up; the dialog
		// opens only when at least one exists.
		crashReportFiles = CrashHandler.getInstance().getCrashReportFiles(this);
		if(crashReportFiles!=null&&crashReportFiles.length>0)
			showCrashDialog();
	}
	
	/**
	 * 发送异常日志
	 */
	private void showCrashDialog(){
		
		// The spinner lets the user open a single report in CrashViewerActivity before deciding,
		// while the send button always uploads every report.
		LinearLayout spinnerLayout = (LinearLayout) View.inflate(this, R.layout.crash_spinner, null);
		final Spinner fileSelect = (Spinner) spinnerLayout.findViewById(R.id.fileselect);
		ArrayAdapter<String> fileAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, crashReportFiles);
		fileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileSelect.setAdapter(fileAdapter);
		fileSelect.setVisibility(View.VISIBLE);
		String sendButtonText = "发送报告";
		// The send button reads "send all" when more than one report is waiting.
		if(crashReportFiles.length>1)sendButtonText = "全部发送";
		
		Button watchFile = (Button)spinnerLayout.findViewById(R.id.watchfile);
		watchFile.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the report currently chosen in the spinner, by its position in
				// crashReportFiles.
				int position = fileSelect.getSelectedItemPosition();
				Intent intent = new Intent();
				intent.setClass(mContext, CrashViewerActivity.class);
				intent.putExtra("crashFileName", crashReportFiles[position]);
				startActivity(intent);
				
			}
			
		});
		
		new AlertDialog.Builder(this).setTitle("提示").setMessage("检测到程序上次异常退出，您是否愿意发送错误报告，以便改善我们的产品？（错误报告中不会包含您的任何隐私信息，请放心使用）").setView(spinnerLayout).setPositiveButton(sendButtonText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// The upload runs off the UI thread; the dialog is dismissed by the task
				// callbacks, not by the click.
				Task task = new Task(){

					@Override
					protected void onBegin() {
						super.onBegin();
						startLoading("上传中，请稍候...");
					}

					@Override
					protected int doBackground() throws Exception {
						CrashHandler.getInstance().sendCrashReportsToServer(mContext);
						return RESULT_SUCCESS;
					}

					@Override
					protected void onSuccess() {
						stopLoading();
						Toast.makeText(mContext, "上传成功！", Toast.LENGTH_LONG).show();
						// Reports are cleared only after a successful upload, so a failed upload
						// leaves them to be offered again on the next start.
						CrashHandler.getInstance().clearCrashReports(mContext);
						dialog.dismiss();
					}

					@Override
					protected void onException(Exception e) {
						stopLoading();
						Toast.makeText(mContext, "上传出现错误，请稍候重试", Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}
					
				};
				TaskManager.getManager().submit(task);
			}
		}).setNegativeButton("不要发送", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining deletes the reports too, so the dialog is not offered again for the
				// same crash.
				CrashHandler.getInstance().clearCrashReports(mContext);
				dialog.dismiss();
			}
		}).create().show();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.login);
		mApplication =((App)this.getApplicationContext());
		// This file holds only the index of the last certificate used, under the key "selectCert".
		prefs = getSharedPreferences(
				"com.tellafen.mail.login_selectCert", 0);
		
		errorMessage = (TextView)this.findViewById(R.id.errormessage);
		certSelect = (Spinner) findViewById(R.id.sp_certselect);
		layout_domain = (RelativeLayout)this.findViewById(R.id.layout_domain);
		domainSelect = (Spinner) findViewById(R.id.sp_domain);		
		certPass = (EditText) findViewById(R.id.et_password);
		loginImage = (Button) findViewById(R.id.iv_login);
		showPassIcon = getResources().getDrawable(
				R.drawable.icon_showpass_white);
		try {
			FileManager fm = new FileManager();
			String imageRoot = fm.getImageFolder(LoginActivity.this);
			// Skin images and the button colour are read from files in the image folder; any
			// missing file, JSON error or bad colour string is caught below and leaves the layout
			// defaults for the rest of the block.
			findViewById(R.id.main_layout).setBackground(Drawable.createFromPath(imageRoot + "/sysconfig.mobile.skin.loginBG"));
			ImageView iv = (ImageView) findViewById(R.id.login_logo);
			iv.setScaleType(ScaleType.FIT_CENTER);
			Bitmap bm = BitmapFactory.decodeFile(imageRoot + "/sysconfig.mobile.skin.loginLogo");
			iv.setImageBitmap(bm);
			// The "update" file is a JSON array of name/url objects; the entry named for the login
			// button colour carries the colour string in its "url" field, e.g. "#336699", and the
			// first match wins.
			JSONArray array = fm.getFileJsonString(imageRoot + "/update");
			String rgb = "#94b528";
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				if(json.getString("name").equals("sysconfig.mobile.skin.loginBtnColor")){
				String url = json.getString("url");
				rgb = url;
				break;
				}
			}
			// Color.parseColor accepts forms such as "#RRGGBB"; a string it rejects throws, and
			// the catch leaves the button's default background.
			loginImage.setBackgroundColor(Color.parseColor(rgb));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initContent() {
		// Changing certificate clears the PIN and resolves the domain: no map entry gives null,
		// one entry is used directly, and several show the domain spinner.
		certSelect.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				certPass.setText("");
				// Indexes certGNs by spinner position, relying on certCNs and certGNs having the
				// same order.
				List<String> domains = domainMap.get(certGNs[position]);
				if(domains==null){
					domain =  null;
				}else if(domains.size()==1){
					domain = domains.get(0);
				}else{
					initDomainView();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				System.out.println("do nothing");
			}
		});

		certPass.addTextChangedListener(new TextWatcher() {

			// The reveal icon is shown only while the field has text; isIconShowing keeps it from
			// being set again on each keystroke.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					if (!isIconShowing) {
						certPass.setCompoundDrawablesWithIntrinsicBounds(null,
								null, showPassIcon, null);
						isIconShowing = true;
					}
				} else {
					certPass
							.setCompoundDrawablesWithIntrinsicBounds(null,
									null, null, null);
					isIconShowing = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// Pressing within 50 pixels of the field's right edge shows the PIN in plain text until
		// the finger lifts, when masking returns.
		certPass.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isIconShowing) {
					// Changing the transformation method moves the cursor, so its position is
					// saved here and put back after the switch.
					int selectionValue = certPass.getSelectionStart();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						int curX = (int) event.getX();
						if (curX > v.getWidth() - 50) {
							certPass
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						}
						break;
					case MotionEvent.ACTION_UP:
						certPass
								.setTransformationMethod(PasswordTransformationMethod
										.getInstance());
						break;
					default:
						break;
					}
					certPass.setSelection(selectionValue); // 设置光标
				}
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});

		loginImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				errorMessage.setVisibility(View.GONE);
				login(true);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts with the inputs disabled; initializeTask's onSuccess enables them
		// again.
		errorMessage.setVisibility(View.GONE);
		initEmptyView();
		TaskManager tm = TaskManager.getManager();

		if(!mApplication.isLogin()){
			// trySubmitIfNotRunning keeps a second resume from starting the same task while the
			// first run is in progress.
			tm.trySubmitIfNotRunning(initializeTask);
		}
		// The flag is cleared after showing the message so it appears once per automatic logout.
		if(mApplication.isAutoLogout()){
			showError("由于您长时间没有任何操作，系统已自动退出");
			mApplication.setAutoLogout(false);
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		// Another screen can bring this activity back with "quit" set to close the app: the
		// activity finishes, the screen receiver is unregistered and the auto-logout alarm is
		// cancelled.
		boolean quit = intent.getBooleanExtra("quit", false);
		if(quit){
			finish();
			unregisterReceiver(screenStatReceiver);
			((App)getApplicationContext()).cancelAutoLogoutAlerm();
			// 采用的是渐入渐出效果
			overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(screenStatReceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered on a quit path
		}
		super.onDestroy();
	}

	/**
	 * 初始化空证书view
	 */
	private void initEmptyView() {
		// TYPE_NULL below means the field does not take typed input until initCertView sets a
		// password input type again.
		certSelect.setSelected(false);
		certSelect.setEnabled(false);
		certPass.setEnabled(false);
		certPass.setInputType(InputType.TYPE_NULL);
		loginImage.setEnabled(false);
	}

	/**
	 * 初始化证书缩略view
	 * 
	 * @param b 是否有多个证书可选
	 */
	private void initCertView(boolean b) {
		// b enables the spinner only when there is more than one certificate; with one it stays
		// fixed on that certificate.
		certSelect.setEnabled(b);
		certSelect.setSelected(b);
		certPass.setEnabled(true);
		certPass.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		certPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		loginImage.setEnabled(true);
	}
	/**
	 * 初始化域
	 */
	private void initDomainView() {
		// Shows the domain spinner only when the selected certificate maps to more than one
		// domain, and resets it to the first domain.
		int select = certSelect.getSelectedItemPosition();
		// 没有证书时无选中项，也没有域信息
		if(select<0||domainMap==null)return;
		String certCN = certGNs[select];	
		List<String> domains = domainMap.get(certCN);
		// With no entry or a single domain, the selection listener and the login task choose the
		// domain without this spinner.
		if(domains==null||domains.size()<=1)return;
		if(domains.size()>1)
			layout_domain.setVisibility(View.VISIBLE);			
		domainAdapter = new ArrayAdapter<String>(LoginActivity.this,android.R.layout.simple_spinner_item ,domains);
		domainAdapter.setDropDownViewResource(R.layout.cert_list_item);
		domainSelect.setAdapter(domainAdapter);
		domainSelect.setSelection(0);
	}
	 
	/**
	 * Handles the two text links from the layout; any other view id starts nothing.
	 */
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
			case R.id.tv_regist:
				intent = new Intent(mContext,FindBackEmailActivity.class);
				break;
			case R.id.tv_reset:
				try {
					intent = new Intent(mContext,CertUnlockActivity.class);
					// The extra named "certCN" carries GIVENNAME and "certGN" carries CN, the same
					// pairing the unlock link in login's error path uses.
					Cert signCert = mProvidermanager.getSignCert(certSelect.getSelectedItemPosition());
					intent.putExtra("certCN", signCert.getSubjectDN().getItem("GIVENNAME", 0));
					intent.putExtra("certGN", signCert.getSubjectDN().getItem("CN", 0));
				} catch (DeviceException e) {
					e.printStackTrace();
				} catch (NoCertExistException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
		// Intent stays null if reading the selected certificate throws, so nothing is started.
		if(null != intent)
			startAnimActivity(intent,1);
	}
	
	/**
	 * Checks the inputs, then submits the certificate login task; vDelay true lets a file-type
	 * certificate near its end date be sent to the extension flow, while false skips that check.
	 */
	private void login(final boolean vDelay) {
		final String pass = certPass.getText().toString();
		if ("".equals(pass)) {
			showError("请先输入密码");
			return;
		}
		
		// -1 means no spinner item is selected, e.g. before any certificate has loaded.
		final int select = certSelect.getSelectedItemPosition();
		if (select == -1) {
			showError("请先选择证书");
			return;
		}
		
		// The button is turned back on by the task's onSuccess or onError, so a double tap cannot
		// start two logins.
		loginImage.setEnabled(false);
		
		// Built here but submitted only from the device-mismatch dialog; it reads the user stored
		// in this activity's intent by the login task, fetches the bound phone number and opens
		// FindBackCodeActivity with flag 3.
		final Task sendVcodeTask = new Task(){

			@Override
			protected void onBegin() {
				startLoading("发送验证短信，请稍候...");
			}

			@Override
			protected int doBackground() throws Exception {
				String user = getIntent().getStringExtra("tisuser");
				String phoneNum = ServerManager.getManager(mContext).getBindCode(user);
				getIntent().putExtra("tisphoneNum", phoneNum);
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				Intent intent = new Intent(mContext,FindBackCodeActivity.class);
				String user = getIntent().getStringExtra("tisuser");
				String certCN = getIntent().getStringExtra("tisCertCN");
				String phoneNum = getIntent().getStringExtra("tisphoneNum");
				intent.putExtra("email", user);
				intent.putExtra("phoneNumber", phoneNum);
				intent.putExtra("certCN", certCN);
				intent.putExtra("flag", 3);
				startActivity(intent);
				stopLoading();
			}
			
			@Override
			protected void onException(Exception e) {
				super.onException(e);
				stopLoading();
				showError(e.getMessage());
			}
		};
		
		// 登录数字证书
		Task task = new Task() {
			// Kept in the task so the later callbacks (startMail, the extension task, logout) work
			// on the same certificate that was logged in.
			private Cert signCert;
			private boolean vd;

			@Override
			protected void onBegin() {
				// Copied to a field because doBackground may clear it for non-file devices while
				// vDelay must stay final.
				vd = vDelay;
				startLoading("正在使用数字证书登录...");
			}

			@Override
			protected int doBackground() throws Exception {
				try {
					signCert = mProvidermanager.getSignCert(select);
					// Logging out first clears any earlier device session before logging in with
					// the new PIN; login throws LoginException on a wrong PIN.
					signCert.getContainer().getDevice().logout();
					signCert.getContainer().getDevice().login(pass);
					
					mApplication = (App)getApplicationContext();
					mApplication.setLogin(true);
					
					DeviceInfo info = signCert.getContainer().getDevice()
							.getDeviceInfo();
					// Only a device of type "file" is checked for extension here; any other type
					// turns the check off.
					if (!info.getType().equals("file"))
						vd = false;

					String certCN = certGNs[select];					
					// Same rule as the selection listener, except that with several domains the
					// one picked in domainSelect is used.
					List<String> domains = domainMap.get(certGNs[select]);
					if(domains==null){
						domain =  null;
					}else if(domains.size()==1){
						domain = domains.get(0);
					}else if(domains.size()>1){
						domain = domains.get(domainSelect.getSelectedItemPosition());
					}
					
					ServerManager sm = ServerManager.getManager(mContext);
					JSONObject json =sm.checkCertDevice(certCN,domain);
					int check = json.getInt("result");					
					// Days left are the millisecond gap to notAfter divided by 86,400,000 and
					// truncated: 10.9 days gives 10, and an expired certificate gives zero or
					// less. Below the delayWarnDay property (e.g. 10 < 30) a passing check of 1 is
					// turned into 2.
					if (vd) {
						Date now = new Date();
						int day = (int) ((signCert.getNotAfter().getTime() - now
								.getTime()) / (1000 * 60 * 60 * 24));
						boolean needDelay = false;
						int  delayWarnDay = Integer.parseInt(mApplication.getProperty("delayWarnDay"));
						if (day < delayWarnDay)
							needDelay = true;
						if (check == 1 && needDelay)
							check = 2;
					}
					// Result codes: 0 unbound certificate (404), 2 extension needed (406), -1
					// device mismatch (405); any other value, including 1, signs in using a fresh
					// random value from the server.
					switch (check) {
					// 证书尚未绑定账户
					case 0:
						publishError(404, "该证书尚未绑定安全邮账户");
						return RESULT_ERROR;
					// 校验通过，登录
					default:
						random = ServerManager.getManager(LoginActivity.this).getRandom();
						ServerManager.getManager(LoginActivity.this).
							login(random, signCert,domain);
						return RESULT_SUCCESS;
					// 证书需要延期
					case 2:
						publishError(406, "证书需要延期");
						return RESULT_ERROR;
					// 设备信息不一致
					case -1:
						// The user and phone number are kept in this activity's own intent so
						// sendVcodeTask can read them after the dialog.
						getIntent().putExtra("tisuser", json.getString("user"));
						getIntent().putExtra("tisphoneNum", json.getString("phoneNum"));
						getIntent().putExtra("tisCertCN", certCN);
						publishError(405, "设备唯一号错误");
						return RESULT_ERROR;
					}
					
				} catch (LoginException e) {
					// Uses the detail message when there is one, else the general message; this
					// branch then ends with RESULT_ERROR below.
					if(e.getDetailMessage()==null||"".equals(e.getDetailMessage())){
						publishError(0, e.getMessage());
					}else{
						publishError(0, e.getDetailMessage());
					}
				} catch (HttpException e) {
					publishError(1, "网络连接不可用，请检查网络");
					return RESULT_ERROR;
				} catch (NoRouteToHostException e) {
					publishError(0, "无法连接路由器，请重试");
					random = null;
				} catch (Exception e) {
					e.printStackTrace();
					publishError(0, e.getMessage());
					random = null;
				}

				return RESULT_ERROR;
			}

			@Override
			protected void onSuccess() {
				// The PIN is stored in the user context before startMail, so later screens can use
				// it.
				loginImage.setEnabled(true);
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(certPass.getWindowToken(), 0);
				String alertPassword = ConfigUtil.getString(LoginActivity.this, "config", "alertPassword");
				mApplication.getUserContext().setUserPin(pass);
				// The exact initial PIN triggers a change-password prompt unless "alertPassword"
				// was saved as "false" by the don't-remind button; every other PIN goes straight
				// to startMail.
				if ("123456".equals(pass)&&!"false".equals(alertPassword)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		            builder.setTitle("提醒");
		            builder.setMessage("您的证书密码为初始密码，为保证您的证书安全，建议您修改密码");
		            // 设置现在修改按钮
		            builder.setPositiveButton("现在修改", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	logout();
		                	Intent intent = new Intent();
		        			intent.setClass(LoginActivity.this, ChangePasswordActivity.class);
		        			startActivity(intent);
		                    dialog.dismiss();
		                    stopLoading();
		                }
		            });
		            // 设置暂不修改按钮，继续进入邮箱
		            builder.setNeutralButton("暂不修改", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                    startMail();
		                }
		            });
		            // 设置不再提醒按钮，以后不再提示初始密码
		            builder.setNegativeButton("不再提醒", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	ConfigUtil.putString(LoginActivity.this, "config", "alertPassword", "false");
		                    dialog.dismiss();
		                    startMail();
		                }
		            });

		            Dialog dialog = builder.create();
		            dialog.setCancelable(false);
		            dialog.setCanceledOnTouchOutside(false);
		            dialog.show();
					

				}else{
					startMail();
					
				}
			}
			

			@Override
			protected void onError(int code, String message) {
				// Every failure first logs the device out and clears the logged-in flag, so no
				// session stays open behind an error dialog.
				logout();
				stopLoading();
				loginImage.setEnabled(true);
				if (code == 404) {					
					showConfirm(null, "证书尚未绑定账号，立即绑定？", "去绑定", "不了", new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog,int which) {
				        	   try{
				        		 dialog.dismiss();
				        		 Intent intent =new Intent(mContext,FindBackEmailActivity.class);
						 		 intent.putExtra("flag",2);
						 		 intent.putExtra("certIndex",select);
						 		 intent.putExtra("pwd",pass);
						 	     startActivity(intent);
				        	   }catch(Exception e1){
				        		   showError(e1.getMessage());
				        	   }
				           }
				       }, new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog,int which) {
				        	   dialog.dismiss();
				        	   logout();
				           }
			       });
				} else if (code == 405) {
					showConfirm(null, "证书对应设备信息不一致，更新后才能登录，立即更新？", "更新", "不了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								try {
									dialog.dismiss();
									// The vcode task was built before this login task was
									// submitted and runs only once the user agrees to update.
									TaskManager.getManager().submit(sendVcodeTask);
								} catch (Exception e) {
									showError(e.getMessage());
								}
							}
		                 }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								logout();
							}
					     });
				} else if (code == 406) {
					showConfirm(null, "证书即将过期或已到期，立即延期？", "延期","不了",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								Task doDelayTask = new Task(){

									@Override
									protected void onBegin() {
										startLoading("正在进行延期...");
									}

									@Override
									protected int doBackground() throws Exception {
										try {
											// Any exception from the extension is shown with a
											// support hint; the device stays logged in from the
											// earlier attempt, or doDelay logs it in.
											doDelay();
										} catch (Exception e) {
											publishError(400, e.getMessage()+"\n\n请联系客服400-000-0000协助解决");
											return RESULT_ERROR;
										}
										return RESULT_SUCCESS;
									}

									@Override
									protected void onError(int code, String message) {
										stopLoading();
										showError(message);
									}

									@Override
									protected void onSuccess() {
										stopLoading();
										Toast.makeText(mContext, "延期成功", Toast.LENGTH_LONG).show();
									}
									
									private void doDelay() throws Exception {
										Container container = signCert.getContainer();
										String g = signCert.getSubjectDN().getItem("GIVENNAME", 0);
										String cn = signCert.getSubjectDN().getItem("CN", 0);
										// The shorter of GIVENNAME and CN becomes divKey and the
										// longer becomes name; with equal lengths both get CN.
										String divKey = g.length()<cn.length()?g:cn;
										String name = g.length()>cn.length()?g:cn;
										String phoneNum = "11111111111";
										String userId = "000000000000000000";
										CertManager certManager = new CertManager(mContext);
										Device device = container.getDevice();
										if(!device.isLogined())
											device.login(pass);
										certManager.doDelay(name, divKey, phoneNum, userId, container);
									}
								};
								TaskManager.getManager().submit(doDelayTask);
							}
	                    }, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								// Declining the extension retries the login with vDelay false, so
								// the end-date check is skipped and the login can go on.
								login(false);
							}
					      });
				} else if(code ==1){
					showErrorTip(message);
				}else{
					// For this exact locked-device message, an HTML link to CertUnlockActivity
					// carrying both certificate names is appended to the text.
					if("设备已锁定！".equals(message)){
						try {
							Cert signCert = mProvidermanager.getSignCert(certSelect.getSelectedItemPosition());
							String certCN = signCert.getSubjectDN().getItem("GIVENNAME", 0);
							String certGN =  signCert.getSubjectDN().getItem("CN", 0);
							String html ="certCN='"+certCN+"' certGN='"+certGN+"'";
							message += "\n\n\n<a href='com.tellafen.mail.CertUnlockActivity' "+html+" >立即解锁</a>";
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					showError(message);
				}
			}
				
			// Logs the selected device out and clears the domain and logged-in flag in the
			// application; errors are shown rather than thrown.
			private void logout() {
				try {
					Cert signCert = mProvidermanager.getSignCert(select);
					signCert.getContainer().getDevice().logout();
					mApplication.setDomain(null);
					mApplication.setLogin(false);
				} catch (Exception e) {
					showError(e.getMessage());
				}
			}
			
			// Finishes sign-in: starts the mail service if new-mail checking is on, clears a
			// pending "regist" apply type for this certificate, then loads settings in the
			// background and opens the folder list.
			private void startMail() {
				PrivateMailConfig mailConfig = new PrivateMailConfig(LoginActivity.this);
				if(mailConfig.getIsCheckNewMail())
					ServerManager.startMailService(LoginActivity.this);		
				final String certCN = signCert.getSubjectDN().getItem("GIVENNAME", 0);
				String applyType = ConfigUtil.getString(mContext, certCN, "applyType");
				if(applyType!=null&&"regist".equals(applyType)){
					ConfigUtil.putString(mContext, certCN,"applyType",null);	
				}
				// Each step's failure ends the task with an error, but onError still calls
				// startIntent, so the user reaches the folder list either way.
				TaskManager.getManager().submit(new Task(){

					@Override
					protected int doBackground() throws Exception {
							
							try {	
								sconfig = ServerConfig.getConfig(LoginActivity.this);
								FileManager fm = new FileManager(LoginActivity.this);
								// Cache and temp files from an earlier session are deleted before
								// the new session's templates and contacts are fetched.
								fm.deleteFiles("cache");
								fm.deleteFiles("temp");
								
								MailConfig config = new MailConfig(LoginActivity.this);					
								config.saveServerConfig(sconfig);
								if(sconfig.isDisplayWord()){
									TemplateController.getInstance(LoginActivity.this).getTemplates("wordTemplate");
								}
								TemplateController.getInstance(LoginActivity.this).getWebTemplates("webTemplate");
								ContactsControler.getInstance(LoginActivity.this).refreshContacts();								
								try {
									// Each server setting has its own catch so the error toast
									// names the step that failed; an earlier failure skips the
									// later steps.
									GetSmsEnabledResponse getSmsEnabledResponse = ServerManager.getManager(mContext).GetSmsEnabled();
									mApplication.setSmsCount(getSmsEnabledResponse.getIsSmsEnabled());
								} catch (Exception e) {
									e.printStackTrace();
									publishError(0, "短信服务器连接失败！");
									random = null;
									return RESULT_ERROR;
								}	
								try {
									String imageSignUrl = ServerManager.getManager(mContext).GetImageSign();
									if(imageSignUrl!=null && !"".equals(imageSignUrl)){
										String url = mApplication.getProperty("server_base_url");
										imageSignUrl = imageSignUrl.replace("..", url);
										mApplication.setImageSign(imageSignUrl);
									}
								} catch (Exception e) {
									e.printStackTrace();
									publishError(0, "获取签名图片失败！");
									random = null;
									return RESULT_ERROR;
								}
								try {
									GetPushEnabledRequest getPushEnabledRequest=new GetPushEnabledRequest();
									getPushEnabledRequest.setCertCN(signCert.getSubjectDN().getItem("GIVENNAME", 0));
									getPushEnabledRequest.setPhoneID(PhoneInfo.get(mContext).getImei());
									Integer pushEnabled = ServerManager.getManager(mContext).GetPushEnabled(getPushEnabledRequest);
									mApplication.setPushEnabled(pushEnabled);									
								} catch (Exception e) {
									e.printStackTrace();
									publishError(0, "服务器连接失败！");
									random = null;
									return RESULT_ERROR;
								}
								// A saved "strictMode" value is used when present; otherwise
								// strict mode defaults to on, while directInput below defaults to
								// off.
								String strictModeStr = ConfigUtil.getString(mContext, "config", "strictMode");
								if(strictModeStr!=null&&!"".equals(strictModeStr)){
									mApplication.setStrictMode(Boolean.parseBoolean(strictModeStr));
								}else{
									mApplication.setStrictMode(true);
								}
								String directInput = ConfigUtil.getString(mContext, "config", "directInput");
								if(directInput!=null&&!"".equals(directInput)){
									mApplication.setDirectInput(Boolean.parseBoolean(directInput));
								}else{
									mApplication.setDirectInput(false);
								}
		
								mApplication.setDomain(domain);
								String tag = mApplication.getUserContext().getEmail().replace("@", "_").replace(".", "_");
								JPushInterface.setAlias(mContext, tag, new TagAliasCallback(){

									@Override
									public void gotResult(int errorcode, String alias, Set<String> tags) {
										if(errorcode!=0){
											publishError(0,"推送服务器连接失败！您可能无法接收新邮件提醒");
										}
									}
									
								});
							}catch(Exception e){
								e.printStackTrace();
								publishError(0,"读取配置文件失败！");
								random = null;
								return RESULT_ERROR;
							}
							
							
							return RESULT_SUCCESS;
					}

					@Override
					protected void onSuccess() {
						stopLoading();
						// getSelectedItemId on an ArrayAdapter equals the position, which
						// initializeTask's onSuccess restores next time.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("selectCert",
								certSelect.getSelectedItemId());
						editor.commit();
						startIntent();
					}

					
					@Override
					protected void onError(int code, String message) {
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
						stopLoading();
						startIntent();
					}
					
					// Shared by both outcomes: opens the folder list, closes the server client,
					// clears the PIN field and drops the random value.
					public void startIntent() {
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this,ListFolderActivity.class);
						startActivity(intent);
						ServerManager.getManager(LoginActivity.this).closeClient();
						certPass.setText("");
						random = null;
					}
					
				});	
		}
		};
		
		TaskManager.getManager().submit(task);
	
	}
	
	/**
	 * Kept as one entry point for this activity's error messages; it only forwards to the base
	 * class tip.
	 */
	private void showError(String message) {
		showErrorTip(message);
	}
	
	/**
	 * Quitting from the back prompt does the same cleanup as the "quit" intent in onNewIntent.
	 */
	@Override
	protected void confirmQuit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(confirmQuitMessage);
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						LoginActivity.this.finish();
						unregisterReceiver(screenStatReceiver);
						((App)getApplicationContext()).cancelAutoLogoutAlerm();
						// 采用的是渐入渐出效果
						overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter acts like the login button, but only while the button is enabled, so it cannot
		// start a second login while one is running.
		if (event.getAction() == KeyEvent.ACTION_UP&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER&&loginImage.isEnabled()) {
			errorMessage.setVisibility(View.GONE);
			login(true);
		}else{
			return super.dispatchKeyEvent(event);
		}
		   // The Enter key-up is consumed here so the focused view does not handle it as well.
		   return true;
	}
		
}
