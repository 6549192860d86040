/*
 * Lets the user enter a verification code and then provisions, binds or updates a certificate
 * device on the server, depending on the mode in flag. Mode 1 calls bind with the code and either
 * restores the certificate that matches this phone's IMEI or issues a new one. Mode 2 logs in to a
 * local certificate chosen by certIndex and pwd. Both then send the device's signing and
 * encryption certificates to bindCert. Any other mode only calls updateCertDevice. A 60-second
 * countdown on the resend button starts as soon as the screen is created and restarts after each
 * resend succeeds.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.BindCertRequest;
import com.tellafen.mail.server.request.BindRequest;
import com.tellafen.mail.server.response.BindResponse;
import com.tellafen.mail.server.response.CertDeviceInfo;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.CertManager;
import com.tellafen.mail.util.DateUtil;
import com.tellafen.mail.util.PhoneInfo;
import com.tellafen.mail.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 激活验证码
 * 
 * @class FindBackCodeActivity
 * 
 */
public class FindBackCodeActivity extends BaseActivity {

	/**
	 * Defaults to 1 and is overridden by the intent's "flag" extra. In doBackground, 1 creates a
	 * device, 2 loads one, and every other value takes the update-only path.
	 */
	private int flag = 1;
	/**
	 * certIndex and pwd are only set in mode 2, and only loadDevice reads them.
	 */
	private Integer certIndex = null;
	private String pwd = null;
	/**
	 * email may arrive null when the user came by phone number; in modes 1 and 2 it is replaced by
	 * the value that bindCert returns.
	 */
	private String email, phoneNumber;

	private TextView phoneMsg;
	private TextView checkCodeMsg;
	private EditText checkCodeText;

	private Button regetCodeButton;
	private Button registButton;

	private CheckBox applyBox;
	private TextView dealText;

	private Task bindTask;
	private Task recountTask;
	private Task getCheckCodeTask;
	/**
	 * Captured from the input field on each register click and read later by bindTask on its
	 * background thread.
	 */
	private String checkCode;

	/**
	 * Created lazily in createDevice the first time a device has to be restored or issued.
	 */
	private CertManager certManager;

	private LinearLayout xyLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initContent uses the views found by initLayout, so this order is required; the click
		// listeners read the task fields only when clicked, after initTask has set them.
		initLayout();
		initContent();
		initTask();

		initTitle("输入验证码", "返回");
	}

	/**
	 * 初始化布局
	 */
	@Override
	protected void initLayout() {
		super.initLayout();

		setContentView(R.layout.findback_code);

		this.phoneMsg = (TextView) this.findViewById(R.id.tv_phonemsg);

		this.checkCodeText = (EditText) this.findViewById(R.id.et_checkcode);
		this.regetCodeButton = (Button) this.findViewById(R.id.bt_regetcode);
		this.checkCodeMsg = (TextView) this.findViewById(R.id.tv_codemsg);

		this.registButton = (Button) this.findViewById(R.id.bt_regist);

		this.applyBox = (CheckBox) this.findViewById(R.id.cb_apply);
		this.dealText = (TextView) this.findViewById(R.id.tv_deal);
		this.xyLayout = (LinearLayout) findViewById(R.id.xyLayout);

	}

	/**
	 * 初始化内容
	 */
	@Override
	protected void initContent() {
		super.initContent();

		Intent intent = this.getIntent();
		this.flag = intent.getIntExtra("flag", this.flag);

		// Modes 2 and 3 pre-check the agreement box and hide the agreement row, so the agreement
		// check in the register handler always passes for them.
		if (this.flag == 2) {
			certIndex = intent.getIntExtra("certIndex", 0);
			pwd = intent.getStringExtra("pwd");
			this.applyBox.setChecked(true);
			this.xyLayout.setVisibility(View.GONE);
			this.registButton.setText("绑   定");
		} else if (this.flag == 3) {
			this.applyBox.setChecked(true);
			this.xyLayout.setVisibility(View.GONE);
			this.registButton.setText("更   新");
		}

		this.email = this.getIntent().getStringExtra("email");
		this.phoneNumber = this.getIntent().getStringExtra("phoneNumber");

		// Shows only the last four digits, e.g. "13800001234" becomes "1234"; a number of four
		// characters or fewer, or null, is passed to the format unchanged.
		String pm = this.phoneNumber;
		if (this.phoneNumber != null && this.phoneNumber.length() > 4) {
			pm = pm.substring(pm.length() - 4);
		}
		this.phoneMsg.setText(String.format(this.getResources().getString(
				R.string.alert_checkcode), pm));

		this.regetCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TaskManager.getManager().trySubmitIfNotRunning(
						getCheckCodeTask);
			}

		});

		this.dealText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AboutDealActivity.class);
				startActivity(intent);
			}
		});

		this.registButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				checkCode = checkCodeText.getText().toString();

				// Order of checks: an empty code shows the inline message, an unchecked agreement
				// shows a toast, and only then is bindTask submitted.
				if (StringUtil.isNullOrEmpty(checkCode)) {
					checkCodeMsg.setVisibility(View.VISIBLE);
					checkCodeMsg.setText("请输入验证码");
				} else if (!applyBox.isChecked()) {
					Toast.makeText(mContext, "请先阅读并同意安全邮免责协议", Toast.LENGTH_LONG)
							.show();
				} else {
					TaskManager.getManager().trySubmitIfNotRunning(bindTask);
				}
			}
		});
	}

	/**
	 * 初始化异步任务
	 */
	protected void initTask() {

		bindTask = new Task() {

			private BindResponse response;
			private Device certDevice;
			private ArrayList<CertDeviceInfo> deviceList;

			@Override
			protected void onBegin() {
				super.onBegin();

				startLoading("处理中，请稍候...");
			}

			@Override
			protected int doBackground() throws Exception {
				// Modes 1 and 2 are expected to set certDevice; the update branch returns early,
				// so bindCert is never called in that mode.
				if (flag == 1) {
					createDevice();
				}
				else if (flag == 2) {
					loadDevice();
				}
				else {
					String certCN = getIntent().getStringExtra("certCN");
					ServerManager.getManager(mContext).updateCertDevice(certCN,
							checkCode);
					return RESULT_SUCCESS;
				}

				// certDevice stays null in mode 1 when the server lists devices but none belongs
				// to this phone; binding is then skipped and onSuccess routes to
				// DisableCertActivity.
				if (certDevice != null) {
					BindCertRequest bindForm = new BindCertRequest();

					// Only the first signing certificate and the first encryption certificate
					// (index 0) of the device are bound.
					Cert signCert = certDevice.getSignCert(0);
					Cert cryptCert = certDevice.getEncryptCert(0);

					// 判断证书中的CN哪个有值
					String cn = signCert.getSubjectDN().getItem("CN", 0);
					String gn = signCert.getSubjectDN().getItem("GIVENNAME", 0);
					if (cn == null)
						cn = "";
					if (gn == null)
						gn = "";
					// Sends the longer of CN and GIVENNAME. For example, a missing CN ("") and the
					// GIVENNAME "Li Lei" give "Li Lei"; on equal lengths GIVENNAME wins because
					// the comparison is strict.
					bindForm.setCertCN((cn.length() > gn.length()) ? cn : gn);

					bindForm.setSignCert(signCert.getCertB64());
					bindForm.setCryptCert(cryptCert.getCertB64());
					bindForm.setCheckCode(checkCode);// 绑定验证码

					// The server's answer replaces email, which is then passed on to the success
					// screen.
					email = ServerManager.getManager(mContext).bindCert(
							bindForm);
				}

				return RESULT_SUCCESS;
			}

			protected void loadDevice() throws Exception {
				ProviderManager pm = getProviderManager();
				// certIndex is set in initContent only in mode 2, which is the only path that
				// reaches here, so the unboxing has a value.
				certDevice = pm.getSignCert(certIndex).getContainer()
						.getDevice();
				// Login with the stored pwd must succeed before doBackground reads the
				// certificates.
				certDevice.login(pwd);
			}

			@SuppressWarnings("unchecked")
			protected void createDevice() throws Exception {
				BindRequest form = new BindRequest();

				form.setCheckCode(checkCode);

				// The response carries the holder's name, phone number and ID card, plus the list
				// of certificate devices already registered.
				response = ServerManager.getManager(mContext).bind(form);

				if (certManager == null)
					certManager = new CertManager(mContext);

				deviceList = (ArrayList<CertDeviceInfo>) response.getInfoList();
				// A non-empty list means certificates exist, so one is restored only if it matches
				// this phone. A null or empty list leads to a new certificate being issued with
				// doNew.
				if (deviceList != null && deviceList.size() > 0) {
					// 如果找到了当前手机配置的证书，就恢复它
					PhoneInfo phoneInfo = PhoneInfo.get(mContext);
					String phoneId = phoneInfo.getImei();

					// 从最新的证书还原
					CertDeviceInfo currentInfo = null;
					// Among entries whose phoneId equals this IMEI, keeps the one with the latest
					// end time; after is strict, so on equal end times the earlier entry in the
					// list stays.
					for (CertDeviceInfo info : deviceList) {
						if (info.getPhoneId().equals(phoneId)) {
							if (currentInfo == null) {
								currentInfo = info;
							} else {
								Calendar currentDate = DateUtil.getCalendar(
										"yyyy-MM-dd kk:mm:ss",
										currentInfo.getEndTime());
								Calendar date = DateUtil.getCalendar(
										"yyyy-MM-dd kk:mm:ss",
										info.getEndTime());
								if (date.after(currentDate))
									currentInfo = info;
							}
						}
					}

					// With no matching entry certDevice remains null, which onSuccess treats as
					// the case where the user must disable an existing certificate.
					if (currentInfo != null)
						certDevice = certManager.doRegain(
								currentInfo.getCertCN(), response.getFullName(),
								response.getPhoneNumber(),
								response.getIdentitiyCard());
				} else
					// 替用户分配证书
					certDevice = certManager.doNew(response.getFullName(),
							response.getPhoneNumber(),
							response.getIdentitiyCard());
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();

				stopLoading();
				// Mode 3 never sets certDevice but still goes to the success screen. The
				// null-device branch is only reached from mode 1, where response is always set
				// before deviceList is read, and it passes the list and holder details on.
				if (certDevice == null && flag != 3) {
					Intent intent = new Intent(mContext,
							DisableCertActivity.class);
					intent.putParcelableArrayListExtra("deviceList", deviceList);
					intent.putExtra("email", email);
					intent.putExtra("fullName", response.getFullName());
					intent.putExtra("phoneNumber", response.getPhoneNumber());
					intent.putExtra("idCard", response.getIdentitiyCard());
					intent.putExtra("checkCode", checkCode);
					startAnimActivity(intent, 1);
					// finish此页面
					mApplication.pushActivity(FindBackCodeActivity.this);
					mApplication.finishAllActivity();
				} else {
					Intent intent = new Intent(mContext,
							RegistSuccessActivity.class);
					intent.putExtra("flag", flag);
					intent.putExtra("email", email);
					startAnimActivity(intent, 1);
					// finish此页面
					mApplication.pushActivity(FindBackCodeActivity.this);
					mApplication.finishAllActivity();
				}
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				// Hides the loading indicator before showing the exception's message, so the user
				// can retry.
				stopLoading();
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		};

		getCheckCodeTask = new Task() {

			@Override
			protected int doBackground() throws Exception {
				// An email address is preferred for resending the code; the phone number is used
				// only when email is null or empty.
				if (!StringUtil.isNullOrEmpty(email)) {
					ServerManager.getManager(mContext).getBindCode(email);
				} else {
					ServerManager.getManager(mContext).getBindCodeByPhone(
							phoneNumber, null);
				}
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();

				checkCodeMsg.setVisibility(View.GONE);
				// Clears any earlier error and restarts the countdown, which disables the resend
				// button again.
				TaskManager.getManager().submit(recountTask);
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);

				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		};

		recountTask = new Task() {
			@Override
			protected void onBegin() {
				super.onBegin();

				regetCodeButton.setEnabled(false);
				// Sets the label to 60 before the first progress tick arrives.
				regetCodeButton.setText("重新获取(60)");
			}

			@Override
			protected int doBackground() throws Exception {
				int result = RESULT_SUCCESS;

				// Counts down 60 one-second ticks and updates the button label on each tick. A
				// cancel ends the loop early with RESULT_CANCELED.
				int recount = 60;
				while (recount > 0) {
					if (this.isCanceled()) {
						result = Task.RESULT_CANCELED;
						break;
					}

					// Publishes the remaining seconds before sleeping, so the label runs 60, 59 …
					// 1; onSuccess then restores the plain label.
					this.publishProgress(recount, 1);
					Thread.sleep(1000);
					recount--;
				}

				return result;
			}

			@Override
			protected void onProgress(int progress, int step) {
				super.onProgress(progress, step);
				regetCodeButton.setText("重新获取(" + progress + ")");
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();

				regetCodeButton.setEnabled(true);
				regetCodeButton.setText("重新获取");
			}
		};

		// Started at creation because the previous screen has already requested a code before
		// opening this one.
		TaskManager.getManager().submit(recountTask);
	}
}
