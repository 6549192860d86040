/*
 * Runs a registration form whose five inputs are checked locally on focus loss and again on the
 * register click. Each check copies its widget text into a shared field (email, fullName,
 * phoneNumber, idCard, checkCode), which the background tasks later read. Server work runs in four
 * Task objects submitted through TaskManager. One checks account availability. One requests an SMS
 * code and, on success, reveals the code row and starts a 60-second countdown. The last registers
 * the user, issues a certificate through CertManager, binds it, and opens the success screen.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.BindCertRequest;
import com.tellafen.mail.server.request.RegistRequest;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.CertManager;
import com.tellafen.mail.util.RegexUtil;
import com.tellafen.mail.util.StringUtil;

/**
 * 注册安全邮
 */
public class RegistNewActivity extends BaseActivity {

	private TextView domainText;
	private EditText emailText;
	private TextView emailMsg;
	private ImageView emailImage;
	private EditText nameText;
	private TextView nameMsg;
	private ImageView nameImage;
	private EditText idCardText;
	private TextView idCardMsg;
	private ImageView idCardImage;
	private EditText phoneText;
	private TextView phoneMsg;
	private ImageView phoneImage;
	private Button getCodeButton;
	private EditText checkCodeText;
	private TextView checkCodeMsg;
	private ImageView checkcodeImage;
	private RelativeLayout checkCodeLayout;
	private Button regetCodeButton;
	private CheckBox applyBox;
	private TextView dealText;
	private Button registButton;
	private boolean emailAvalible;	// 该邮箱账号是否可用
	/**
	 * Created lazily inside registTask. Once non-null, doNew is not called again, so a retried
	 * registration reuses the certDevice kept on the task object from the first run.
	 */
	private CertManager certManager;

	/**
	 * Built once in initTasks, which runs after initContent. The listeners read these fields only
	 * when they fire, so assigning them later is fine.
	 */
	private Task checkEmailTask;
	private Task getCheckCodeTask;
	private Task registTask;
	private Task recountTask;

	/**
	 * Set by the check methods just before the related task is submitted, and read by the tasks on
	 * their background run.
	 */
	private String email;			// 邮箱账号
	private String fullName;		// 姓名
	private String phoneNumber; 	// 手机号码
	private String idCard;			// 身份证号
	private String checkCode;		// 验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initLayout must run first because initContent's listeners and initial text dereference
		// the view fields it assigns.
		initLayout();
		initContent();
		initTasks();
		
		initTitle("注册安全邮", "取消");
	}

	/**
	 * 初始化页面布局
	 */
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.regist_new);
		emailText = (EditText) findViewById(R.id.et_email);
		nameText = (EditText) findViewById(R.id.et_name);
		idCardText = (EditText) findViewById(R.id.et_idcard);
		phoneText = (EditText) findViewById(R.id.et_phone);
		checkCodeText = (EditText) findViewById(R.id.et_checkcode);
		domainText = (TextView) findViewById(R.id.tv_domain);
		emailMsg = (TextView) findViewById(R.id.tv_emailmsg);
		nameMsg = (TextView) findViewById(R.id.tv_namemsg);
		idCardMsg = (TextView) findViewById(R.id.tv_idcardmsg);
		phoneMsg = (TextView) findViewById(R.id.tv_phonemsg);
		checkCodeMsg = (TextView) findViewById(R.id.tv_codemsg);
		emailImage = (ImageView) findViewById(R.id.iv_email);
		nameImage = (ImageView) findViewById(R.id.iv_name);
		idCardImage = (ImageView) findViewById(R.id.iv_idcard);
		phoneImage = (ImageView) findViewById(R.id.iv_phone);
		checkcodeImage = (ImageView) findViewById(R.id.iv_checkcode);
		checkCodeLayout = (RelativeLayout) findViewById(R.id.layout_checkcode);
		getCodeButton = (Button) findViewById(R.id.bt_getcode);
		registButton = (Button) findViewById(R.id.bt_regist);
		regetCodeButton = (Button) findViewById(R.id.bt_regetcode);
		applyBox = (CheckBox) findViewById(R.id.cb_apply);
		dealText = (TextView) findViewById(R.id.tv_deal);
	}

	/**
	 * 初始化页面内容
	 */
	@Override
	protected void initContent() {
		super.initContent();
		// The same domain property is appended to the typed user name in checkEmail, so the user
		// types only the local part.
		domainText.setText(" " + mApplication.getProperty("domain"));
		
		// 邮箱获得焦点后提示信息
		emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showMessage(emailMsg, "请输入您需要注册的安全邮账号", null);
					emailImage.setImageResource(R.drawable.icon_email_focused);
				} else {
					// The server availability task is submitted only after the local format check
					// passes and has set the email field it reads.
					if (checkEmail()) {
						TaskManager.getManager().trySubmitIfNotRunning(checkEmailTask);
					}
				}
			}
		});
		
		// 姓名获得焦点后提示信息
		nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showMessage(nameMsg, "请填写您的真实姓名", null);
					nameImage.setImageResource(R.drawable.icon_name_focused);
				} else {
					// On an invalid name, checkFullName has already shown the red message and
					// invalid icon, so only the pass case needs handling here.
					if (checkFullName()) {
						nameImage.setImageResource(R.drawable.icon_pass);
						nameMsg.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// 身份证号获得焦点后提示信息
		idCardText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showMessage(idCardMsg, "身份证号用于找回您的邮箱时使用，请正确填写", null);
					idCardImage.setImageResource(R.drawable.icon_idcard_focused);
				} else {
					if (checkIdCard()) {
						idCardImage.setImageResource(R.drawable.icon_pass);
						idCardMsg.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// 手机号码获得焦点后提示信息
		phoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showMessage(phoneMsg, "请输入您常用的手机号码", null);
					phoneImage.setImageResource(R.drawable.icon_phone_focused);
				} else {
					if (checkPhoneNumber()) {
						phoneImage.setImageResource(R.drawable.icon_pass);
						phoneMsg.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// 验证码获得焦点后提示信息
		checkCodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showMessage(checkCodeMsg, "请输入您手机收到的验证码", null);
					checkcodeImage.setImageResource(R.drawable.icon_phone_focused);
				} else {
					if (checkCode()) {
						checkcodeImage.setImageResource(R.drawable.icon_pass);
						checkCodeMsg.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// 获取验证码按钮动作
		getCodeButton.setOnClickListener(new View.OnClickListener() {	

			@Override
			public void onClick(View v) {
				// The phone number is checked first so that phoneNumber holds the current text
				// when the code request reads it.
				if (checkPhoneNumber()) {
					TaskManager.getManager().trySubmitIfNotRunning(
							getCheckCodeTask);
				}
			}
		});
		
		// 重新获取验证码动作
		regetCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This button stays disabled while recountTask counts down and is re-enabled in
				// that task's onSuccess.
				if (checkPhoneNumber()) {
					TaskManager.getManager().trySubmitIfNotRunning(
							getCheckCodeTask);
				}
			}
		});
		
		// 查看协议按钮动作
		dealText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AboutDealActivity.class);
				startActivity(intent);
			}
		});
		
		// 注册按钮动作
		registButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Failures are collected into test instead of returning early, so every invalid
				// field shows its message in one click. Each message is hidden first and re-shown
				// only if its check fails.
				boolean test = true;
				emailMsg.setVisibility(View.GONE);
				if (!checkEmail()) test = false;
				nameMsg.setVisibility(View.GONE);
				if (!checkFullName()) test = false;
				idCardMsg.setVisibility(View.GONE);
				if (!checkIdCard()) test = false;
				phoneMsg.setVisibility(View.GONE);
				if (!checkPhoneNumber()) test = false;
				checkCodeMsg.setVisibility(View.GONE);
				if (!checkCode()) test = false;
				// The agreement box is checked last and reported by toast, because it has no
				// inline message row.
				if (!applyBox.isChecked()) {
					Toast.makeText(mContext, "请先阅读并同意安全邮免责协议", Toast.LENGTH_LONG).show();
					test = false;
				}

				// 验证通过
				if (test) {
					TaskManager.getManager().trySubmitIfNotRunning(registTask);
				}
			}
		});
	}

	/**
	 * 初始化任务
	 */
	private void initTasks() {
		// 检查邮箱任务
		checkEmailTask = new Task() {

			@Override
			protected int doBackground() throws Exception {
				// emailAvalible is reset before the server call so that a true from an earlier
				// name cannot survive. A duplicate account publishes the message and returns 2,
				// which onError shows under the email field.
				int status = 1;
				emailAvalible = false;
				ServerManager manager = ServerManager
						.getManager(mContext);
				if (manager.checkUserRepeated(email) == 1) {
					String msg = "该安全邮账号已经被注册，请重新输入\n如这是您本人的安全邮账号，请返回上一步，并选择“已有安全邮账号";
					publishError(1, msg);
					status = 2;
				}

				return status;
			}
			
			@Override
			protected void onError(int status, String msg) {
				super.onError(status, msg);
				showMessage(emailMsg, msg, emailImage);
			}
			
			@Override
			protected void onSuccess() {
				emailAvalible = true;
				emailImage.setImageResource(R.drawable.icon_pass);
				emailMsg.setVisibility(View.GONE);
			}
		};

		// 获取验证码任务
		getCheckCodeTask = new Task() {

			@Override
			protected int doBackground() throws Exception {
				ServerManager manager = ServerManager
						.getManager(mContext);
				manager.getRegistCode(phoneNumber);

				// Any exception thrown by getRegistCode reaches onException, which shows its
				// message under the phone field with the invalid icon.
				return RESULT_SUCCESS;
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				showMessage(phoneMsg, e.getMessage(), phoneImage);
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();
				phoneImage.setImageResource(R.drawable.icon_pass);
				phoneMsg.setVisibility(View.GONE);
				// Swapping the button for the code row makes checkCode's visibility test pass from
				// now on, and the countdown then blocks immediate re-requests.
				getCodeButton.setVisibility(View.GONE);
				checkCodeLayout.setVisibility(View.VISIBLE);

				TaskManager.getManager().submit(recountTask);
			}
		};

		// 计时任务
		recountTask = new Task() {

			@Override
			protected void onBegin() {
				super.onBegin();
				// The button is disabled and labelled with the full 60 before the first progress
				// update arrives.
				regetCodeButton.setEnabled(false);
				regetCodeButton.setText("重新获取(60)");
			}

			@Override
			protected int doBackground() throws Exception {
				int status = 1;
				int count = 60;
				// Publishes the remaining seconds 60, 59, …, 1 with a one-second sleep after each,
				// so it returns 1 after about a minute. A cancel seen at the top of an iteration
				// returns 3 instead.
				while (count > 0) {
					if (isCanceled()) {
						status = 3;
						break;
					} else {
						publishProgress(count, 1);
						Thread.sleep(1000);
					}
					count--;
				}

				return status;
			}

			@Override
			protected void onProgress(int percent, int units) {
				super.onProgress(percent, units);
				// percent carries the seconds left, not a percentage; for example, 45 shows as
				// 重新获取(45).
				regetCodeButton.setText("重新获取(" + percent + ")");
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();
				regetCodeButton.setEnabled(true);
				regetCodeButton.setText("重新获取");
			}
		};

		// 注册任务
		registTask = new Task() {
			// Held on the reused task object, so it keeps its value across later runs of this
			// task.
			Device certDevice;

			@Override
			protected void onBegin() {
				super.onBegin();
				startLoading("注册中，请稍候...");
			}

			@Override
			protected int doBackground() throws Exception {
				int status = 1;
				if (!emailAvalible) {
				}
				ServerManager manager = ServerManager
						.getManager(mContext);
				// The account is checked again at submit time, so a name taken since the blur
				// check still yields status 2 and the email-field message instead of a
				// registration attempt.
				if (manager.checkUserRepeated(email) == 1) {
					String msg = "该安全邮账号已经被注册，请重新输入\n如这是您本人的安全邮账号，请返回上一步，并选择“已有安全邮账号";
					publishError(1, msg);
					status = 2;
				} else {
					RegistRequest form = new RegistRequest();
					form.setEmail(email);
					form.setFullName(fullName);
					form.setPhoneNumber(phoneNumber);
					form.setIdentityCard(idCard);
					form.setCheckCode(checkCode);

					// 注册
					manager.regist(form);

					// 颁发证书
					if (certManager == null) {
						certManager = new CertManager(mContext);
						certDevice = certManager.doNew(fullName, phoneNumber,
								idCard);
					}
					// 绑定证书
					if (certDevice != null) {
						BindCertRequest bindForm = new BindCertRequest();
						Cert signCert = certDevice.getSignCert(0);
						Cert cryptCert = certDevice.getEncryptCert(0);
						// The first signing and encryption certificates are used, and the bound CN
						// is the first GIVENNAME item of the signing certificate's subject.
						bindForm.setCertCN(signCert.getSubjectDN().getItem(
								"GIVENNAME", 0));
						bindForm.setSignCert(signCert.getCertB64());
						bindForm.setCryptCert(cryptCert.getCertB64());
						bindForm.setCheckCode(checkCode);
						
						// The value returned by bindCert replaces email and is what onSuccess
						// passes to the success screen.
						email = manager.bindCert(bindForm);
					}
				}

				return status;
			}

			@Override
			protected void onError(int status, String msg) {
				stopLoading();
				showMessage(emailMsg, msg, emailImage);
			}

			@Override
			protected void onException(Exception e) {
				stopLoading();
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}

			@Override
			protected void onSuccess() {
				stopLoading();
				// No "flag" extra is set, so RegistSuccessActivity falls back to flag 1, the
				// registration title. This activity is then pushed and all tracked activities are
				// finished.
				Intent intent = new Intent(mContext, RegistSuccessActivity.class);
				intent.putExtra("email", email);
				startAnimActivity(intent, 1);
				mApplication.pushActivity(RegistNewActivity.this);
				mApplication.finishAllActivity();
			}
		};
	}

	/**
	 * 验证邮箱账号
	 * @return 返回true说明符合规定
	 */
	private boolean checkEmail() {
		// Rejects empty input, a user name failing the regex, and any uppercase letter, in that
		// order. For example, "Bob" stops at the uppercase test. Only then is email built as name
		// plus domain and the full address checked.
		boolean status = false;
		String userName = emailText.getText().toString();

		if (StringUtil.isNullOrEmpty(userName)) {
			showMessage(emailMsg, "请输入邮箱账号", emailImage);
		} else if (!RegexUtil.checkUserName(userName)) {
			showMessage(emailMsg, "用户名格式不正确，请重新输入", emailImage);
		} else if (!userName.equals(userName.toLowerCase())) {
			showMessage(emailMsg, "账号格式错误，请不要输入大写字母", emailImage);
		} else {
			email = userName + mApplication.getProperty("domain");
			if (!RegexUtil.checkEmail(email)) {
				showMessage(emailMsg, "邮箱账号格式不正确，请重新输入", emailImage);
			} else {
				status = true;
			}
		}

		return status;
	}

	/**
	 * 验证姓名
	 * @return 返回true说明符合规定
	 */
	private boolean checkFullName() {
		boolean status = false;
		// fullName is stored before validation, so it holds the text even when invalid; callers
		// act only on the returned flag.
		fullName = nameText.getText().toString();

		if (StringUtil.isNullOrEmpty(fullName)) {
			showMessage(nameMsg, "请输入您的姓名", nameImage);
		} else if (!RegexUtil.checkFullName(fullName)) {
			showMessage(nameMsg,
					"姓名只能由25位以内的中文字符，或50位以内的英文字符组成", nameImage);
		} else {
			status = true;
		}

		return status;
	}

	/**
	 * 验证身份证号是否正确
	 * @return 返回true说明符合规定
	 */
	private boolean checkIdCard() {
		boolean status = false;
		idCard = idCardText.getText().toString();

		if (StringUtil.isNullOrEmpty(idCard)) {
			showMessage(idCardMsg, "请输入您的身份证号码", idCardImage);
		} else if (!RegexUtil.checkIdentityCard(idCard)) {
			showMessage(idCardMsg, "请输入正确的身份证号码", idCardImage);
		} else {
			status = true;
		}

		return status;
	}

	/**
	 * 验证手机号码格式是否正确
	 * @return 返回true说明符合规定
	 */
	private boolean checkPhoneNumber() {
		boolean status = false;
		phoneNumber = phoneText.getText().toString();

		if (StringUtil.isNullOrEmpty(phoneNumber)) {
			showMessage(phoneMsg, "请输入您的手机号码", phoneImage);
		} else if (!RegexUtil.checkMobile(phoneNumber)) {
			showMessage(phoneMsg, "手机号码格式不正确，请重新输入", phoneImage);
		} else {
			status = true;
		}

		return status;
	}

	private boolean checkCode() {
		boolean status = false;

		// The code row becomes visible only after a successful code request, so this fails with
		// "请先获取验证码" until one has been made.
		if (checkCodeLayout.getVisibility() != View.VISIBLE) {
			showMessage(checkCodeMsg, "请先获取验证码", checkcodeImage);
		} else {
			checkCode = checkCodeText.getText().toString();
			if (StringUtil.isNullOrEmpty(checkCode)) {
				showMessage(checkCodeMsg, "请输入验证码", checkcodeImage);
			} else {
				status = true;
			}
		}

		return status;
	}

	/**
	 * A null image means hint style: blue text with the icon left unchanged. A non-null image
	 * means error style: red text and the invalid icon. An empty msg keeps the previous text but
	 * still shows the row.
	 */
	private void showMessage(TextView targetMsg, String msg, ImageView image) {
		targetMsg.setVisibility(View.VISIBLE);
		if (!StringUtil.isNullOrEmpty(msg)) {
			targetMsg.setText(msg);
		}
		if (image != null) {
			image.setImageResource(R.drawable.icon_invalid);
			targetMsg.setTextColor(Color.RED);
		} else {
			targetMsg.setTextColor(getResources().getColor(R.color.text_blue));
		}
	}
}
