/*
 * Runs a certificate and secure-mail registration wizard as one activity whose pages are inner
 * fragments, picked by page key in getFragment and moved between with changePage. On creation it
 * restores a pending acceptance number from the registration config, or asks the enrollment server
 * for one by serial number, and then chooses the first page. One path picks an existing signing
 * certificate, logs its device in, then either binds an existing mail account or applies for a new
 * one. The other path applies for a new certificate, generates it into a new file device after
 * validation, and then leads on to mail choosing. The fragments share signCert, the Base64
 * certificate strings, email, checkAudit and auditType. Pending audits are remembered in config
 * stored under the certificate's GIVENNAME.
 */
package com.tellafen.mail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptInfo;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.ActivateAccountRequest;
import com.tellafen.mail.server.request.ApplyAuditRequest;
import com.tellafen.mail.server.request.ApplyCertAndUserRequest;
import com.tellafen.mail.server.request.ApplyInfo;
import com.tellafen.mail.server.request.BindAccountRequest;
import com.tellafen.mail.server.response.ApplyAudit;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.RegexUtil;
import com.tellafen.mail.util.StorageUtil;

import java.io.File;
import java.util.List;

@SuppressLint("ValidFragment")
public class RegistActivity extends BaseFragmentActivity {

	/**
	 * The audit codes held in auditType. The result page only tests for NOT_APPLY, which is set
	 * right after a certificate is generated. APPLY_FAILED is 3 and is set when the server reports
	 * audit state 0.
	 */
	private static final int NOT_APPLY = -1;

	private static final int NOT_AUDITED = 0;

	private static final int APPLY_SUCCESS = 1;

	private static final int APPLY_FAILED = 3;

	/**
	 * Holds the chosen or newly generated signing certificate, and is set to null when the user
	 * picks "apply new". ApplyMailFragment, ValidateMailFragment and the GIVENNAME lookups
	 * dereference it, so the flow only reaches them after a certificate was selected or generated.
	 */
	private Cert signCert;

	/**
	 * Filled in ChooseCertFragment.afterLogin or after certificate generation, then sent in the
	 * apply and bind requests. If reading them fails in afterLogin, the fields keep whatever
	 * values they held before.
	 */
	private String cryptCertB64;

	private String signCertB64;

	/**
	 * Stays null until a mail page reads it. The result page relies on a null email to recognise
	 * the flow where only a certificate was produced.
	 */
	private String email;

	/**
	 * True only when ChooseCertFragment finds a pending applyType for the selected certificate. It
	 * makes the result page query audit status instead of acceptance status. It is reset in
	 * ChooseCertFragment.reloadPage and after a mail application.
	 */
	private boolean checkAudit;

	private int auditType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initLayout must run before initContent, because the initial task ends by showing a
		// fragment page inside the content view set there.
		super.onCreate(savedInstanceState);
		initLayout();
		initContent();
	}

	@Override
	protected BaseFragment getFragment(String targetPage) {
		// Any key not matched here, including "START", falls back to ChooseCertFragment. For
		// example, targetPage "START" after the initial task opens the certificate choice page.
		if ("APPLY_CERT".equals(targetPage))
			return new ApplyCertFragment();
		else if ("CHOOSE_PAYMENT".equals(targetPage))
			return new ChoosePaymentFragment();
		else if ("VALIDATE".equals(targetPage))
			return new RegistValidateFragment();
		else if ("CHOOSE_MAIL".equals(targetPage))
			return new ChooseMailFragment();
		else if ("APPLY_MAIL".equals(targetPage))
			return new ApplyMailFragment();
		else if ("INPUT_MAIL".equals(targetPage))
			return new BindMailFragment();
		else if ("ACTIVATE".equals(targetPage))
			return new ValidateMailFragment();
		else if ("RESULT".equals(targetPage))
			return new RegistResultFragment();
		return new ChooseCertFragment();
	}

	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.regist);
		initTitle("用户注册", "退出");
		confirmQuit = true;
	}

	protected void initContent() {
		super.initContent();
		// The config file name has to be set before the two reads below, since acceptNo and
		// fullName are loaded from it.
		configFile = "regist_config";
		acceptNo = ConfigUtil.getString(mContext, configFile, "acceptNo");
		fullName = ConfigUtil.getString(mContext, configFile, "fullName");
		TaskManager.getManager().submit(new Task() {

			@Override
			protected void onBegin() {
				startLoading("初始化中，请稍候...");
				super.onBegin();
			}

			@Override
			protected int doBackground() throws Exception {
				resultMessage = null;
				// The server is queried only when no acceptance number was saved locally. A failed
				// query is swallowed and only logged, so control falls through to the
				// certificate-count check.
				if (null == acceptNo || "".equals(acceptNo)) {
					// acceptNo不存在,看服务器上是否存在acceptNo
					try {
						AcceptNoQueryBySerialRequest form = new AcceptNoQueryBySerialRequest();
						form.setSerialNumber(serialNumber);
						form.setProjectID(mApplication
								.getProperty("project_id"));
						form.setBusinessType(BusinessType.doNew);
						AcceptNoQueryBySerialResponse response = enroll
								.acceptNoQueryBySerial(form);
						List<AcceptInfo> infos = response.getInfos();
						if (null != infos && infos.size() > 0) {
							// Only the first returned AcceptInfo is used. Its number and name are
							// saved so that a later start can skip this query.
							AcceptInfo info = infos.get(0);
							acceptNo = info.getAcceptNo();
							fullName = info.getUserName();
							ConfigUtil.putString(mContext, configFile,
									"acceptNo", acceptNo);
							ConfigUtil.putString(mContext, configFile,
									"fullName", fullName);
						}
					} catch (Exception e) {
						Log.d(DelayActivity.class.getSimpleName(), "没有已提交的申请");
					}
				}
				// With an acceptance number, checkAcceptNo settles the page. Without one, and with
				// no signing certificate available, the wizard jumps straight to APPLY_CERT.
				// Otherwise targetPage keeps its current value.
				if (null != acceptNo && !"".equals(acceptNo))
					checkAcceptNo();
				else if (mProviderManager.getSignCertCount() <= 0)
					targetPage = "APPLY_CERT";
				return RESULT_SUCCESS;
			}

			protected void onSuccess() {
				super.onSuccess();
				stopLoading();
				// "START" means no pending application should be resumed, so the saved
				// registration config is cleared. A "RESULT" page that has no message yet gets the
				// default under-review text.
				if ("START".equals(targetPage))
					ConfigUtil.clearConfig(mContext, configFile);
				else if ("RESULT".equals(targetPage) && null == resultMessage)
					resultMessage = "您的申请正在审核中，若审核通过，在您下次登录时会主动通知您";
				initFragmentPage(targetPage);
			}

			protected void onException(Exception e) {
				super.onException(e);
				stopLoading();
				// Any exception from the query or checkAcceptNo sends the user to the result page
				// with the error text instead of the choice page.
				resultMessage = "初始化失败，错误原因：" + e.getMessage();
				initFragmentPage("RESULT");
			}

		});
	}

	/**
	 * 选择证书
	 * 
	 */
	class ChooseCertFragment extends LoginFragment {

		private View mMainView;

		private RadioGroup certGroup;

		// 是否申请新证书
		private String isNewCert;

		@SuppressLint("ResourceAsColor")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// This is the wizard's first page, so the previous button is hidden. The certificate
			// list is filled before initDialog and reloadPage run.
			mMainView = inflater
					.inflate(R.layout.choose_cert, container, false);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);
			TextView mMessageText = (TextView) mMainView
					.findViewById(R.id.tv_message);
			mMessageText.setText("请选择需要绑定的证书或申请新的证书");
			mMainView.findViewById(R.id.bt_prev).setVisibility(View.GONE);
			certGroup = (RadioGroup) mMainView.findViewById(R.id.choose_cert);
			initCertList();

			initDialog();
			reloadPage();
			return mMainView;
		}

		/**
		 * Each button's view id carries its meaning. The "apply new" button uses rb_apply_new, and
		 * each certificate button uses its index i, which onClick passes back to getSignCert. For
		 * example, the third certificate gets id 2.
		 */
		private void initCertList() {
			try {
				int certCount = mProviderManager.getSignCertCount();

				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.MATCH_PARENT,
						RadioGroup.LayoutParams.MATCH_PARENT);
				// One LayoutParams instance is shared by every button in the group.
				params.topMargin = 10;

				// 在radiogroup顶部指定一个申请新证书按钮
				RadioButton certBox = new RadioButton(mContext);
				certBox.setId(R.id.rb_apply_new);
				certBox.setLayoutParams(params);
				certBox.setButtonDrawable(R.drawable.checkbox_selector);
				certBox.setText("  申请新证书");
				certBox.setTextColor(mContext.getResources().getColor(R.color.black));

				certBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clears the password field so a password typed for one choice is not
						// reused after switching to another.
						mPasswordText.setText("");
						RegistActivity.this.onClick(v);
					}

				});

				certGroup.addView(certBox);
				for (int i = 0; i < certCount; i++) {
					certBox = new RadioButton(mContext);
					certBox.setId(i);
					certBox.setLayoutParams(params);
					certBox.setButtonDrawable(R.drawable.checkbox_selector);
					Cert cert = mProviderManager.getSignCert(i);
					String deviceName = cert.getContainer().getDevice()
							.getDeviceInfo().getDeviceName();
					// Certificates on the device with this specific file-device name show only
					// their CN. Every other device's certificate gets a device-certificate suffix.
					if ("河北CA数字证书设备-FILE".equals(deviceName))
						certBox.setText("  " + cert.getSubjectDN().getItem("CN", 0));
					else
						certBox.setText("  "
								+ cert.getSubjectDN().getItem("CN", 0)
								+ " [设备证书]");
					certBox.setTextColor(mContext.getResources().getColor(R.color.black));

					// 给证书列表项添加监听
					certBox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mPasswordText.setText("");
							RegistActivity.this.onClick(v);
						}

					});

					certGroup.addView(certBox);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * when change the selections
		 * 
		 * @param view
		 */
		public void onClick(View view) {
			// Before the selection changes, the previously selected certificate's device is logged
			// out if it is logged in, so that login does not carry over to the new choice.
			hideErrorMessage();
			if (signCert != null
					&& signCert.getContainer().getDevice().isLogined())
				signCert.getContainer().getDevice().logout();
			switch (view.getId()) {
			case R.id.rb_apply_new:
				signCert = null;
				fullName = null;
				isNewCert = "1";
				break;
			default:
				// 根据位置找到选择的证书
				try {
					// The view id is the certificate's index in the provider manager. If loading
					// fails, only a toast is shown and isNewCert keeps its earlier value.
					signCert = mProviderManager.getSignCert(view.getId());
					fullName = signCert.getSubjectDN().getItem("CN", 0);
					isNewCert = "0";
				} catch (Exception e) {
					Toast.makeText(mContext, "证书加载失败：" + e.getMessage(),
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				break;
			}
		}

		/**
		 * next page
		 */
		public void nextPage() {
			super.nextPage();
			// A null isNewCert means the user has not tapped any option yet.
			if (null == isNewCert)
				showErrorMessage("请至少选择一项");
			else if ("0".equals(isNewCert)) {
				// GIVENNAME serves as certCN, the config name used for per-certificate data. An
				// applyType stored there means an earlier unit-user mail application is still
				// waiting for audit.
				certCN = signCert.getSubjectDN().getItem("GIVENNAME", 0);
				String applyType = ConfigUtil.getString(mContext, certCN,
						"applyType");
				if (null != applyType) { // 存在待审核的申请，转到结果页查询审核状态
					checkAudit = true;
					changePage("RESULT", 1);
				} else
					// 需要登录设备，进行下一步
					checkLogin();
			} else if ("1".equals(isNewCert)) {
				// The new-certificate path needs no device login, so it calls afterLogin directly.
				certCN = null;
				afterLogin();
			}
		}

		/**
		 * check login
		 */
		private void checkLogin() {
			// If the device is already logged in, the flow advances at once. Otherwise the login
			// dialog is shown for signCert.
			Device device = signCert.getContainer().getDevice();
			if (device.isLogined())
				afterLogin();
			else
				showLoginDialog(signCert);
		}

		/**
		 * operations after login
		 */
		protected void afterLogin() {
			if ("1".equals(isNewCert))
				changePage("APPLY_CERT", 1);
			else {
				try {
					// Reads the signing certificate and the encryption certificate from the same
					// container. A failure here is only printed, and the page still moves to
					// CHOOSE_MAIL.
					signCertB64 = signCert.getCertB64();
					cryptCertB64 = signCert.getContainer().getCert(false)
							.getCertB64();
				} catch (Exception e) {
					e.printStackTrace();
				}
				changePage("CHOOSE_MAIL", 1);
			}
		}

		/**
		 * reload certificates
		 */
		public void reloadPage() {
			// Clears checkAudit every time the page is shown. When completed is set, the provider
			// manager is reset and the list is rebuilt so newly generated certificates appear, and
			// then the flag is cleared.
			super.reloadPage();
			hideErrorMessage();
			checkAudit = false;
			if (completed) {
				resetProviderManager();
				certGroup.removeAllViews();
				initCertList();
				completed = false;
			}
		}

	}

	// 证书注册申请
	class ApplyCertFragment extends ApplyFragment {

		@Override
		protected void initMainView(LayoutInflater inflater, ViewGroup container) {
			mMainView = inflater.inflate(R.layout.apply_cert, container, false);
		}

		/**
		 * Builds a new-business enrollment form. DivID is the unit name for unit users and the
		 * personal label otherwise, and the full name fills both the user and the operator fields.
		 */
		@Override
		protected void execute() throws Exception {
			// 填写申请单信息
			RequestForm requestForm = new RequestForm();
			requestForm.SetStringItem("ProjectID",
					mApplication.getProperty("project_id"));
			requestForm.SetStringItem("BusinessType", BusinessType.doNew);
			if (isUnitUser)
				requestForm.SetStringItem("DivID", unitName);
			else
				requestForm.SetStringItem("DivID", "个人");
			requestForm.SetStringItem("UserName", fullName);
			requestForm.SetStringItem("OperatorName", fullName);
			requestForm.SetStringItem("OperatorPhone", phoneNumber);
			requestForm.SetStringItem("IdentityCard", identityCard);
			requestForm.SetStringItem("SerialNumber", serialNumber);
			// requestNew returns the acceptance number, and checkAcceptNo then decides the
			// targetPage that afterSuccess navigates to.
			acceptNo = enroll.requestNew(requestForm);
			// A failed audit reminder is only printed and does not fail the application.
			if (isUnitUser) { // 发送审核通知
				try {
					ServerManager
							.getManager(mContext)
							.auditRemind(
									unitName,
									"用户" + fullName + "提交了新办证书申请，请及时审核");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			checkAcceptNo();
		}

		@Override
		protected void afterSuccess() {
			// The name and number are saved first so a restart resumes through initContent. If the
			// target turns out to be "START", the whole config is cleared again.
			ConfigUtil.putString(mContext, configFile, "fullName", fullName);
			ConfigUtil.putString(mContext, configFile, "acceptNo", acceptNo);
			if (isUnitUser)
				ConfigUtil.putString(mContext, configFile, "unitName", unitName);
			if ("START".equals(targetPage))
				ConfigUtil.clearConfig(mContext, configFile);
			else if ("RESULT".equals(targetPage))
				resultMessage = "证书申请成功！请等待管理员审核。";
			changePage(targetPage, 1);
		}

	}

	class ApplyMailFragment extends ApplyFragment {

		private EditText mEmailText;

		@Override
		protected void initMainView(LayoutInflater inflater, ViewGroup container) {
			mMainView = inflater.inflate(R.layout.apply_mail, container, false);
			mEmailText = (EditText) mMainView.findViewById(R.id.et_email);
		}

		/**
		 * The name comes from the certificate subject and the field is locked, so the application
		 * matches the certificate. This requires signCert to be non-null.
		 */
		@Override
		public void reloadPage() {
			// 从证书主题中读取GIVENNAME和姓名
			certCN = signCert.getSubjectDN().getItem("GIVENNAME", 0);
			fullName = signCert.getSubjectDN().getItem("CN", 0);
			mFullNameText.setText(fullName);
			mFullNameText.setEnabled(false);
			super.reloadPage();
		}

		@Override
		protected void execute() throws Exception {
			// From the messages in afterSuccess: 0 means the address is free, 1 means it already
			// exists, and 2 means the domain is wrong. Only 0 leads to the application being
			// submitted.
			isRepeated = ServerManager.getManager(mContext).checkUserRepeated(
					email);
			if (isRepeated == 0) {// 只有当邮箱不重复时才可进入下一步
				// 使用证书和邮箱向服务器注册
				ApplyCertAndUserRequest form = new ApplyCertAndUserRequest();
				form.setFullName(fullName);
				form.setIdentityCard(identityCard);
				form.setPhoneNumber(phoneNumber);
				form.setUserName(email);
				if (isUnitUser) {
					form.setIsUnitUser("1");
					form.setUnitName(unitName);
				} else
					form.setIsUnitUser("0");
				form.setSignCert(signCertB64);
				form.setCryptCert(cryptCertB64);
				// A random string fetched from the server is signed with SHA1WithRSA using the
				// certificate's key, and the Base64 signature is sent with the form.
				String signStr = ServerManager.getManager(mContext).getRandom();
				String signDat = signCert.createSigner("SHA1WithRSA").signB64(
						signStr.getBytes());
				form.setSignature(signDat);
				ServerManager.getManager(mContext).applyCertAndUser(form);
			}
		}

		/**
		 * Written in execute and read in afterSuccess, so the check result is what chooses the
		 * message shown.
		 */
		private int isRepeated;

		@Override
		protected void afterSuccess() {
			if (isRepeated == 1)
				showErrorMessage(mEmailText, "您申请的邮箱地址已存在，请重新输入");
			else if (isRepeated == 2)
				showErrorMessage(mEmailText, "您输入的域名有误，请重新输入");
			else {
				// 显示注册成功并且完成绑定
				if (!isUnitUser) {
					resultMessage = "恭喜您注册成功！请登录使用";
					((App) getApplicationContext()).setDomainMap(null);
					completed = true;
				} else {
					resultMessage = "您的申请已经提交成功，我们将尽快为您进行业务办理，请在两个工作日后尝试登录";
					String applyType = "regist";
					// 获取subjectDN里面的GIVENNAME
					String subjectDN = signCert.getSubjectDN().getItem(
							"GIVENNAME", 0);
					ConfigUtil.putString(mContext, subjectDN, "applyType",
							applyType);
					ConfigUtil.putString(mContext, subjectDN, "fullName",
							fullName);
					completed = true;
				}
				checkAudit = false;
				// NOT_AUDITED, unlike NOT_APPLY, keeps the result page's clear button from routing
				// back to mail choosing.
				auditType = NOT_AUDITED;
				changePage("RESULT", 1);
			}
		}

		@Override
		protected boolean validate() {
			// 需要验证邮箱是否符合格式
			email = mEmailText.getText().toString();
			if (!RegexUtil.checkEmail(email)) {
				showErrorMessage(mEmailText, "邮箱格式不正确");
				return false;
			}
			mEmailText.setBackgroundResource(R.drawable.bg_edit);
			return super.validate();
		}

	}

	class RegistValidateFragment extends ValidateFragment {

		private List<ApplyData> applyDatas;

		private File file;

		@Override
		protected void execute() throws Exception {
			// Fetches the IdentityCard and OperatorPhone data of the application. afterSuccess
			// stores these under the new certificate's GIVENNAME.
			ApplyDataResponse response = enroll.getApplyData(acceptNo,
					"IdentityCard,OperatorPhone");
			applyDatas = response.getApplyDatas();
			// 生成设备名
			String deviceName = fullName;
			int i = 1;
			file = new File(StorageUtil.getStorageFilePath(mContext) + "/"
					+ deviceName);
			while (file.exists()) {
				String temp = deviceName + i;
				file = new File(StorageUtil.getStorageFilePath(mContext) + "/"
						+ temp);
				i++;
			}
			// 创建文件设备并格式化
			deviceName = file.getName();
			// Creates a BKS file device on the SD card and formats it with a fixed password, using
			// the chosen name as its label.
			mProviderManager.createFileDevice(deviceName, FileType.BKS,
					ProviderManager.FileDevicePosition.SDCard).format(
					"123456", deviceName);
			// 生成证书
			mProviderManager.reset();
			Device device = mProviderManager.selectDevice(true,
					new RegistDeviceSelect());
			device.login("123456");
			enroll.doNew(acceptNo, device, checkCode, fullName);

			// After doNew, the first signing certificate and first encryption certificate are read
			// back, and fullName is replaced by the certificate's CN.
			signCert = device.getSignCert(0);
			signCertB64 = signCert.getCertB64();
			cryptCertB64 = device.getEncryptCert(0).getCertB64();
			fullName = signCert.getSubjectDN().getItem("CN", 0);
		}

		class RegistDeviceSelect implements DeviceSelect {

			@Override
			public void setContext(Context context) {
			}

			@Override
			public int select(List<Device> devices) throws CancelException {
				try {
					for (int i = 0; i < devices.size(); i++) {
						Device device = devices.get(i);
						if (file.getName().equals(
								device.getDeviceInfo().getLabel()))
							return i;
					}
				} catch (DeviceException e) {
					e.printStackTrace();
				}
				return 0;
			}

		}

		@Override
		protected void afterSuccess() {
			// 获取注册用户的证书
			certCN = signCert.getSubjectDN().getItem("GIVENNAME", 0);
			for (ApplyData data : applyDatas) {
				ConfigUtil.putString(mContext, certCN, data.getColumnName(),
						data.getColumnData());
			}
			// 判断申请用户是否是个人用户
			String unitName = ConfigUtil.getString(mContext, configFile,
					"unitName");
			if (null != unitName && !"".equals(unitName))
				ConfigUtil.putString(mContext, certCN, "unitName", unitName);
			else
				ConfigUtil.putString(mContext, certCN, "unitName", "个人");

			resultMessage = "证书注册成功！请注册或绑定安全邮箱号使用";
			// The config is cleared and acceptNo is nulled so the next start does not resume this
			// application. NOT_APPLY together with completed and a null email lets the result page
			// lead on to CHOOSE_MAIL.
			ConfigUtil.clearConfig(mContext, configFile);
			auditType = NOT_APPLY;
			completed = true;
			acceptNo = null;
			changePage("RESULT", 1);
		}

		@Override
		protected void afterException() {
			// Removes the partly created device: the files inside the directory, the directory
			// itself, and a sibling file with the same path plus ".keystore".
			if (file != null && file.exists()) {
				File[] files = file.listFiles();
				for (File tmp : files)
					tmp.delete();
				file.delete();
				file = new File(file.getAbsolutePath() + ".keystore");
				if (file != null && file.exists())
					file.delete();
			}
		}

	}

	class BindMailFragment extends BaseFragment {

		private View mMainView;

		// 消息
		private TextView mMessageText;

		// 邮箱
		private EditText mEmailText;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater
					.inflate(R.layout.input_mail, container, false);
			mMessageText = (TextView) mMainView.findViewById(R.id.tv_message);
			mEmailText = (EditText) mMainView.findViewById(R.id.et_email);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);

			mMessageText.setText("请填写需要绑定的安全邮账号");
			return mMainView;
		}

		public void nextPage() {
			super.nextPage();
			email = mEmailText.getText().toString();
			// Empty input and bad format are rejected before any server call.
			if (null == email || "".equals(email))
				showErrorMessage("安全邮账号不能为空！");
			else if (!RegexUtil.checkEmail(email))
				showErrorMessage("安全邮账号格式不正确！");
			else {
				TaskManager.getManager().submit(new Task() {

					// 该邮箱是否已经被使用过
					int isRepeated = 0;

					protected void onBegin() {
						super.onBegin();
						startLoading("验证中，请稍候...");
						hideErrorMessage();
					}

					@Override
					protected int doBackground() throws Exception {
						isRepeated = ServerManager.getManager(mContext)
								.checkUserRepeated(email);

						// Here 0 means the account does not exist, because binding needs an
						// existing account, while 2 means a wrong domain. Only 1 goes on to the
						// binding check.
						if (isRepeated == 0)
							// 邮箱账号未注册，请重新输入
							publishError(0, "您绑定的邮箱账号不存在，请重新输入");
						else if (isRepeated == 2)
							publishError(0, "您输入的域名有误，请重新输入");
						else {
							String domain = email.substring(
									email.indexOf("@") + 1, email.length());
							ServerManager.getManager(mContext)
									.checkCertBinded(certCN, domain);
							return RESULT_SUCCESS;
						}
						// Reached only after publishError, whose text onError displays.
						return RESULT_ERROR;
					}

					protected void onSuccess() {
						stopLoading();
						changePage("ACTIVATE", 1);
					}

					protected void onError(int success, String errorInfo) {
						stopLoading();
						showErrorMessage(errorInfo);
						mEmailText.requestFocus();
					}

					protected void onException(Exception e) {
						stopLoading();
						showErrorMessage(e.getMessage());
					}

				});

			}
		}

		public void reloadPage() {
			super.reloadPage();
			hideErrorMessage();
		}

	}

	class ChooseMailFragment extends BaseFragment {

		private View mMainView;

		// 安全邮账户选择
		private RadioButton mHasAccountButton;

		private RadioButton mNoAccountButton;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater
					.inflate(R.layout.choose_mail, container, false);
			mHasAccountButton = (RadioButton) mMainView
					.findViewById(R.id.rb_has_account);
			mNoAccountButton = (RadioButton) mMainView
					.findViewById(R.id.rb_no_account);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);

			// After a certificate has just been generated, the previous button is hidden so the
			// user cannot go back.
			if (completed)
				mMainView.findViewById(R.id.bt_prev).setVisibility(View.GONE);

			return mMainView;
		}

		public void nextPage() {
			super.nextPage();
			// If neither option is checked, nothing happens.
			if (mHasAccountButton.isChecked())
				changePage("INPUT_MAIL", 1);
			else if (mNoAccountButton.isChecked())
				changePage("APPLY_MAIL", 1);
		}

	}

	// 通过邮件验证完成注册
	class ValidateMailFragment extends ValidateFragment {

		private String signature;

		private String validateCode;

		@Override
		public void initMessage() {
			TextView checkMessage = (TextView) mMainView
					.findViewById(R.id.tv_message);
			TextView checkWay = (TextView) mMainView
					.findViewById(R.id.tv_operation);
			checkMessage.setText("您的验证码已发到邮箱" + email);
			checkWay.setText("请输入验证码，以完成邮箱绑定操作");

			// The code is sent by email, so the phone field is hidden.
			mPhoneText.setVisibility(View.GONE);
		}

		@Override
		public void getValidator() {
			// 通过证书和邮箱申请验证码
			TaskManager.getManager().submit(new Task() {

				@Override
				protected int doBackground() throws Exception {
					// 向证书和邮箱绑定添加服务
					BindAccountRequest bindAccountRequest = new BindAccountRequest();
					bindAccountRequest.setUserName(email);
					bindAccountRequest.setSignCert(signCertB64);
					bindAccountRequest.setCryptCert(cryptCertB64);
					ServerManager.getManager(mContext).bindAccount(
							bindAccountRequest);
					return RESULT_SUCCESS;
				}

				protected void onException(Exception e) {
					if (recountTask != null) {
						recountTask.cancel();
						recountTask = null;
					}
					mTimerLayout.setVisibility(View.GONE);
					mRetryButton.setVisibility(View.VISIBLE);
					showErrorMessage("获取验证码失败：" + e.getMessage());
					e.printStackTrace();
				}
			});
			startTimer();
		}

		public void nextPage() {
			// 通过签名证书完成通信
			Device device = signCert.getContainer().getDevice();
			// Logs the device in with login() when needed before submitting. Login and connection
			// failures are shown as error text, and nothing is submitted.
			if (!device.isLogined()) {
				try {
					device.login();
					doSubmit();
				} catch (LoginException e) {
					showErrorMessage(e.getMessage());
					e.printStackTrace();
				} catch (ConnectionException e) {
					showErrorMessage(e.getMessage());
					e.printStackTrace();
				}
			} else
				doSubmit();
		}

		protected void execute() throws Exception {
			// 进行签名操作
			validateCode = mValidatorText.getText().toString();
			signature = signCert.createSigner("SHA1WithRSA").signB64(
					validateCode.getBytes());

			// 提交到服务器激活账号
			ActivateAccountRequest request = new ActivateAccountRequest();
			request.setUserName(email);
			request.setActiviteCode(validateCode);
			request.setIsNewCert("0");
			request.setSignature(signature);
			ServerManager.getManager(mContext).activateAccount(request);
		}

		protected void afterSuccess() {
			resultMessage = "恭喜，邮箱绑定成功！";
			((App)getApplicationContext()).setDomainMap(null);
			// APPLY_SUCCESS stops the result page's clear button from sending the user back to
			// mail choosing.
			auditType = APPLY_SUCCESS;
			changePage("RESULT", 1);
		}

	}

	class RegistResultFragment extends ResultFragment {
		@Override
		public void reloadPage() {
			super.reloadPage();
			// The audit query runs only when the user arrived from a pending application found in
			// ChooseCertFragment.
			if (checkAudit)
				refreshAuditStatus();
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_clear:
				// Only right after a certificate was generated (completed, no email, NOT_APPLY)
				// does this lead on to mail choosing. Otherwise the parent's TabHost switches to
				// its first tab, or the wizard ends when it runs on its own.
				if (completed && null == email && NOT_APPLY == auditType)
					changePage("CHOOSE_MAIL", 1);
				else if (RegistActivity.this.getParent() == null)
					finish();
				else {
					// The wizard runs as a child of a tab activity, so the parent's tab host is
					// looked up and switched to its first tab.
					TabHost tabHost = (TabHost) RegistActivity.this.getParent()
							.getWindow().getDecorView()
							.findViewById(android.R.id.tabhost);
					tabHost.setCurrentTab(0);
				}
				break;
			case R.id.bt_refresh:
				// The same checkAudit flag chooses between an audit-status query and an
				// acceptance-status query.
				if (checkAudit)
					refreshAuditStatus();
				else
					refreshAcceptStatus();
				break;
			}
		}

		public void refreshAuditStatus() {
			TaskManager.getManager().submit(new Task() {

				// 审核状态
				private ApplyAudit applyAudit;

				protected void onBegin() {
					startLoading("加载中，请稍候...");
					super.onBegin();
				}

				protected int doBackground() throws Exception {
					ApplyAuditRequest request = new ApplyAuditRequest();

					// 读取并发送证书申请信息
					String fullName = ConfigUtil.getString(mContext, certCN,
							"fullName");
					ApplyInfo applyInfo = new ApplyInfo();
					applyInfo.setFullName(fullName);
					applyInfo.setCertCN(certCN);
					request.setApplyInfo(applyInfo);
					applyAudit = ServerManager.getManager(mContext)
							.getApplyAudit(request).getApplyAudit();
					return RESULT_SUCCESS;
				}

				protected void onSuccess() {
					super.onSuccess();
					stopLoading();
					// A null audit leaves the page unchanged apart from hiding the loading
					// indicator.
					if (null != applyAudit) {
						switch (applyAudit.getAuditState()) {
						// Server state 0 means rejected, 1 means approved, and any other value
						// means still pending. For both final states applyType is cleared so
						// ChooseCertFragment stops routing to this page, and the refresh button is
						// hidden.
						case 0:
							auditType = APPLY_FAILED;
							mResultText
									.setText("抱歉，您申请的信息未通过审核，请重新申请。\n原因："
											+ applyAudit.getAuditMessage());
							// 清空已申请的信息
							ConfigUtil.putString(mContext, certCN,
									"applyType", null);
							mMainView.findViewById(R.id.bt_refresh)
									.setVisibility(View.GONE);
							break;
						case 1:
							auditType = APPLY_SUCCESS;
							mResultText.setText("您申请的账号已通过审核，请登录使用");
							// 清空已申请的信息
							ConfigUtil.putString(mContext, certCN,
									"applyType", null);
							mMainView.findViewById(R.id.bt_refresh)
									.setVisibility(View.GONE);
							break;
						default:
							auditType = NOT_AUDITED;
							mResultText.setText("您的账号正在审核中，请耐心等待");
							mMainView.findViewById(R.id.bt_refresh)
									.setVisibility(View.VISIBLE);
							break;
						}
					}
				}

				protected void onException(Exception e) {
					super.onException(e);
					stopLoading();
					// Only the message is updated on failure. auditType and the refresh button
					// keep their earlier state.
					mResultText.setText("状态检测失败！原因：" + e.getMessage());
				}
			});
		}

	}

}
