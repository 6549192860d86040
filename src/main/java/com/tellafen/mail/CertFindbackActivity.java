/*
 * Runs a multi-page certificate reissue flow. On start, the activity reads a saved accept number,
 * certificate CN and full name from the "regain_config" store. A background task fills in missing
 * values from the enrollment server, and checkAcceptNo picks the page to open. getFragment builds
 * each page from a string key, and the inner fragments pass state to each other only through the
 * activity's fields. StartFragment fills certInfoList, ChooseCertFragment sets certCN,
 * ApplyFindbackFragment submits the request and saves the accept number, and
 * FindbackValidateFragment passes a newly created file device to enroll.doRegain.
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
import android.widget.TextView;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptInfo;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.response.GetUserCertCNResponse;
import com.tellafen.mail.server.response.GetUserCertInfo;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.RegexUtil;
import com.tellafen.mail.util.StorageUtil;
import com.tellafen.mail.util.StringUtil;

import java.io.File;
import java.util.List;

public class CertFindbackActivity extends BaseFragmentActivity {
	/**
	 * Account typed on the start page; used to check the account and fetch its certificate list.
	 */
	private String userName;
	/**
	 * Filled by StartFragment. ChooseCertFragment indexes it by radio button id.
	 */
	private List<GetUserCertInfo> certInfoList;
	/**
	 * While true, the next ApplyFindbackFragment.reloadPage resets its form, and then sets this
	 * back to false. Each click on a certificate button sets it true again.
	 */
	private boolean clear = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
		initContent();
	}

	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.protect);
		initTitle("证书补办", "返回");
		confirmQuit = true;
		animationQuit = false;
		confirmQuitMessage = "是否退出证书补办？";
	}

	protected void initContent() {
		super.initContent();
		// Must be set before the three reads below, since they and every later save use this store
		// name.
		configFile = "regain_config";

		// Null or empty acceptNo is treated as no saved application; certCN is fetched again only
		// when it is null.
		acceptNo = ConfigUtil.getString(mContext, configFile, "acceptNo");
		certCN = ConfigUtil.getString(mContext, configFile, "certCN");
		fullName = ConfigUtil.getString(mContext, configFile, "fullName");

		TaskManager.getManager().submit(new Task() {

			@Override
			protected void onBegin() {
				startLoading("初始化中，请稍候...");
				super.onBegin();
			}

			@Override
			protected int doBackground() throws Exception {

				// With no saved accept number, asks the server for regain applications under this
				// serial number and keeps the first one. Any failure is only logged, so the flow
				// goes on as if nothing was submitted.
				if (acceptNo == null || "".equals(acceptNo)) {
					try {
						AcceptNoQueryBySerialRequest request = new AcceptNoQueryBySerialRequest();
						request.setSerialNumber(serialNumber);
						request.setProjectID(mApplication
								.getProperty("project_id"));
						request.setBusinessType(BusinessType.doRegain);
						AcceptNoQueryBySerialResponse response = enroll
								.acceptNoQueryBySerial(request);

						List<AcceptInfo> infos = response.getInfos();
						if (infos != null && infos.size() > 0) {
							AcceptInfo acceptInfo = infos.get(0);
							acceptNo = acceptInfo.getAcceptNo();
							ConfigUtil.putString(mContext, configFile,
									"acceptNo", acceptNo);
						}

					} catch (Exception e) {
						Log.d(CertFindbackActivity.class.getSimpleName(),
								"没有已提交的申请");
					}
				}

				// Fetches both columns in one call; names are matched case-insensitively, and the
				// server's userName column is stored as fullName.
				if (certCN == null && acceptNo != null && !"".equals(acceptNo)) {
					ApplyDataResponse applyDataResponse = enroll.getApplyData(
							acceptNo, "certCN,userName");
					List<ApplyData> applyDatas = applyDataResponse
							.getApplyDatas();
					for (ApplyData applyData : applyDatas) {
						String columnName = applyData.getColumnName();
						if ("certCN".equalsIgnoreCase(columnName)) {
							certCN = applyData.getColumnData();
							ConfigUtil.putString(mContext, configFile,
									"certCN", certCN);
						} else if ("userName".equalsIgnoreCase(applyData
								.getColumnName())) {
							fullName = applyData.getColumnData();
							ConfigUtil.putString(mContext, configFile,
									"fullName", fullName);
						}
					}
				}

				// Without an accept number, targetPage is left as it was.
				if (acceptNo != null && !"".equals(acceptNo))
					checkAcceptNo();

				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();
				stopLoading();
				// "START" wipes the saved values so a new application starts empty. "RESULT"
				// always replaces resultMessage. Example: status UnPay makes checkAcceptNo set its
				// message and RESULT, and the line below then overwrites that message.
				if ("START".equals(targetPage))
					ConfigUtil.clearConfig(mContext, configFile);
				else if ("RESULT".equals(targetPage))
					resultMessage = "您的申请正在审核状态，请等待管理员审核";

				initFragmentPage(targetPage);
			}

			@Override
			protected void onException(Exception e) {
				// Any exception from the startup task, such as a failed status or apply-data call,
				// leads to the RESULT page with the error text.
				super.onException(e);
				stopLoading();
				resultMessage = "初始化失败，错误原因：" + e.getMessage();
				initFragmentPage("RESULT");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Maps the server status of acceptNo to a page: WaitForCheck and UnPay go to RESULT, and
	 * UnInstall goes to VALIDATE. Any other status leaves targetPage unchanged. UnPay writes its
	 * message only when none is set.
	 */
	@Override
	protected void checkAcceptNo() throws Exception {
		OnlineEnroll.OnlineStatus status = enroll.getStatus(acceptNo);
		switch (status) {
		case WaitForCheck:
			targetPage = "RESULT";
			break;
		case UnInstall:
			targetPage = "VALIDATE";
			break;
		case UnPay:
			if (resultMessage == null)
				resultMessage = "您的申请已经提交成功，请等待管理员审核。";
			targetPage = "RESULT";
			break;
		default:
			break;
		}
	}

	@Override
	protected BaseFragment getFragment(String page) {
		// Keys not listed fall through to StartFragment; for example, "START" and null both give
		// the start page.
		BaseFragment fragment;
		if ("CHOOSE_CERT".equals(page))
			fragment = new ChooseCertFragment();
		else if ("APPLY_CERT".equals(page))
			fragment = new ApplyFindbackFragment();
		else if ("CHOOSE_PAYMENT".equals(page))
			fragment = new ChoosePaymentFragment();
		else if ("VALIDATE".equals(page))
			fragment = new FindbackValidateFragment();
		else if ("RESULT".equals(page))
			fragment = new ResultFragment();
		else
			fragment = new StartFragment();
		return fragment;
	}

	class StartFragment extends BaseFragment {

		private EditText mUserNameText;
		private View mMainView;
		boolean singleLine = true;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.findback_start, container,
					false);
			mUserNameText = (EditText) mMainView.findViewById(R.id.et_username);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);
			return mMainView;
		}

		@Override
		public void nextPage() {
			// The account must be non-empty and pass the email check before any server call;
			// failures show inline and no task starts.
			userName = mUserNameText.getText().toString();
			if (userName == null || "".equals(userName)) {
				this.showErrorMessage("安全邮账号不能为空！");
				return;
			}

			if (!RegexUtil.checkEmail(userName)) {
				this.showErrorMessage("安全邮账号格式不正确！");
				return;
			}

			TaskManager.getManager().submit(new Task() {

				// 0 表示用户不存在
				// 2 表示domain不正确
				int isRepeated = 0;

				@Override
				protected void onBegin() {
					super.onBegin();
					startLoading("验证中，请稍候...");
					hideErrorMessage();
				}

				@Override
				protected int doBackground() throws Exception {
					// 1 when the certificates were loaded, 2 when the account check failed
					int result = RESULT_ERROR;
					// A value of 2 means a wrong domain and 0 an unknown account. Any other value
					// counts as an existing account, whose certificates are then loaded.
					isRepeated = ServerManager.getManager(mContext)
							.checkUserRepeated(userName);
					if (isRepeated == 2) {
						publishError(0, "您输入的域名有误，请重新输入");
					} else if (isRepeated == 0) {
						publishError(0, "您输入的账号不存在，请重新输入");
					} else {
						GetUserCertCNResponse userCertCN = ServerManager
								.getManager(mContext).getUserCertCN(userName);
						certInfoList = userCertCN.getCertInfos();
						result = RESULT_SUCCESS;
					}
					return result;
				}

				@Override
				protected void onSuccess() {
					stopLoading();
					// A null or empty list ends the flow on the result page, with completed set.
					if (certInfoList != null && certInfoList.size() > 0)
						changePage("CHOOSE_CERT", 1);
					else {
						completed = true;
						resultMessage = "该账号没有绑定的证书";
						changePage("RESULT", 1);
					}
				}

				@Override
				protected void onError(int errorCode, String errorMessage) {
					stopLoading();
					showErrorMessage(errorMessage);
					mUserNameText.requestFocus();
				}

				@Override
				protected void onException(Exception e) {
					stopLoading();
					showErrorMessage(e.getMessage());
					e.printStackTrace();
				}
			});

		}
	}

	class ChooseCertFragment extends BaseFragment {

		private View mMainView;
		private TextView mMessageText;
		private RadioGroup certGroup;

		@SuppressLint("ResourceAsColor")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.choose_cert, container, false);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);
			mMessageText = (TextView) mMainView.findViewById(R.id.tv_message);
			certGroup = (RadioGroup) mMainView.findViewById(R.id.choose_cert);
			mMessageText.setText("请选择需要补办的证书");
			reloadPage();
			return mMainView;
		}

		@Override
		public void reloadPage() {
			super.reloadPage();
			// Clearing certCN and rebuilding the buttons means each visit needs a fresh choice
			// before nextPage allows moving on.
			certCN = null;
			certGroup.removeAllViews();
			hideErrorMessage();
			try {
				int certCount = certInfoList.size();
				for (int i = 0; i < certCount; i++) {
					RadioButton userCertBox = new RadioButton(mContext);
					// The id equals the list index, which the click handlers use to look up
					// certInfoList.
					userCertBox.setId(i);
					RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.MATCH_PARENT,
							RadioGroup.LayoutParams.MATCH_PARENT);
					layoutParams.topMargin = 10;
					userCertBox.setLayoutParams(layoutParams);
					userCertBox.setButtonDrawable(R.drawable.checkbox_selector);
					String showText = certInfoList.get(i).getCertCN();
					// Drops the last six characters for display; for example, a 10-character CN
					// shows its first 4. An exception in this loop is printed, and buttons after
					// it are not added.
					showText = showText.substring(0, showText.length() - 6);
					if (!StringUtil.isNullOrEmpty(certInfoList.get(i)
							.getDeviceType()))
						userCertBox.setText(showText + "["
								+ certInfoList.get(i).getDeviceType() + "]");
					else
						userCertBox.setText(showText);
					userCertBox.setTextColor(mContext.getResources().getColor(R.color.black));
					userCertBox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Besides recording the choice, setting clear makes the apply page
							// reset its form for the newly chosen certificate.
							CertFindbackActivity.this.onClick(view);
							certCN = certInfoList.get(view.getId()).getCertCN();
							clear = true;
						}
					});
					certGroup.addView(userCertBox);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void nextPage() {
			super.nextPage();
			// Requires that a button was clicked since the last reload.
			if (certCN == null)
				showErrorMessage("请至少选择一项");
			else
				changePage("APPLY_CERT", 1);
		}

		@Override
		public void onClick(View view) {
			hideErrorMessage();
			certCN = certInfoList.get(view.getId()).getCertCN();
		}

	}

	class ApplyFindbackFragment extends ApplyFragment {

		@Override
		protected void initMainView(LayoutInflater inflater, ViewGroup container) {
			mMainView = inflater.inflate(R.layout.regain_cert, container,
					false);
		}

		@Override
		public void reloadPage() {
			// Returning to this page without choosing a certificate again keeps what the user
			// entered.
			if (clear) {
				super.reloadPage();
				clear = false;
			}
		}

		@Override
		protected void execute() throws Exception {
			RequestForm form = new RequestForm();
			form.SetStringItem("ProjectID",
					mApplication.getProperty("project_id"));
			form.SetStringItem("BusinessType", BusinessType.doRegain);
			// Unit users are filed under their unit name, others under the personal label;
			// fullName fills both the user and operator fields.
			String divID = isUnitUser ? unitName : "个人";
			form.SetStringItem("DivID", divID);
			form.SetStringItem("certCN", certCN);
			form.SetStringItem("userName", fullName);
			form.SetStringItem("operatorName", fullName);
			form.SetStringItem("operatorPhone", phoneNumber);
			form.SetStringItem("identityCard", identityCard);
			form.SetStringItem("SerialNumber", serialNumber);

			// requestRegain returns the new accept number. The unit audit reminder may fail
			// without failing the request, since its exception is only printed. checkAcceptNo then
			// picks the next page from the new status.
			acceptNo = enroll.requestRegain(form);
			if (isUnitUser) {
				try {
					ServerManager.getManager(mContext).auditRemind(unitName,
							"用户" + fullName + "提交了补办证书申请，请及时审核");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			checkAcceptNo();
		}

		@Override
		protected void afterSuccess() {
			// When targetPage is "START", the store is cleared and then the three values below are
			// written back, so a later start resumes this application.
			if ("START".equals(targetPage))
				ConfigUtil.clearConfig(mContext, configFile);
			else if ("RESULT".equals(targetPage)) {
				if (resultMessage == null)
					resultMessage = "补办申请成功！请等待管理员审核";
			}
			ConfigUtil.putString(mContext, configFile, "acceptNo", acceptNo);
			ConfigUtil.putString(mContext, configFile, "certCN", certCN);
			ConfigUtil.putString(mContext, configFile, "fullName", fullName);
			changePage(targetPage, 1);
		}

	}

	class FindbackValidateFragment extends ValidateFragment {
		private File file;

		@Override
		protected void execute() throws Exception {
			// The same password formats the new file device and logs in to it.
			final String DEFAULT_PASSWORD = "123456";

			String fileName = fullName;
			int i = 1;

			// Picks an unused file name by adding a counter. For example, if "Name" exists,
			// "Name1" is tried, then "Name2", until a free name is found.
			file = new File(StorageUtil.getStorageFilePath(mContext) + "/"
					+ fileName);
			while (file.exists()) {
				String tempName = fileName + i;
				file = new File(StorageUtil.getStorageFilePath(mContext) + "/"
						+ tempName);
				i++;
			}
			// Takes the name of the free candidate, which is also the label RegistDeviceSelect
			// matches.
			fileName = file.getName();
			Device fileDevice = mProviderManager.createFileDevice(fileName,
					FileType.BKS, ProviderManager.FileDevicePosition.SDCard);
			fileDevice.format(DEFAULT_PASSWORD, fileName);
			mProviderManager.reset();
			// RegistDeviceSelect makes the selection land on the device just formatted, whose
			// label equals the file name.
			Device device = mProviderManager.selectDevice(true,
					new RegistDeviceSelect());
			device.login(DEFAULT_PASSWORD);

			enroll.doRegain(acceptNo, device, checkCode, fullName);

			// Reads the given name from the first signing certificate's subject. This local
			// variable shadows the activity's userName, and its value is the account that gets
			// bound.
			String userName = device.getSignCert(0).getSubjectDN()
					.getItem("GIVENNAME", 0);

			// 绑定设备
			ServerManager.getManager(mContext).bindCertDevice(userName, "true");
		}

		@Override
		protected void afterSuccess() {
			// The flow is finished, so the saved values are cleared and any later start begins
			// fresh.
			completed = true;
			resultMessage = "您的证书补办成功！请登录使用";
			ConfigUtil.clearConfig(mContext, configFile);
			changePage("RESULT", 1);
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

	}
}
