/*
 * Runs a certificate-postponement flow as a series of fragment pages that share this activity's
 * state. On creation a background task restores a pending application number and certificate names
 * from the "delay_config" preference file, or looks them up on the enrollment server by serial
 * number. If an application exists, it finds the matching local signing certificate and routes to
 * a target page, otherwise to certificate choice. DelayCertFragment signs and submits a new
 * request, and DelayValidateFragment completes the postponement with a check code. The preference
 * file keeps acceptNo, certCN and fullName across launches until completion clears it.
 */
package com.tellafen.mail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptInfo;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.RegexUtil;

import java.util.List;

public class DelayActivity extends BaseFragmentActivity {

	/**
	 * Indices into the provider's signing-certificate list, read from the intent extra
	 * "certIndexList" only on the START path of the startup task.
	 */
	private List<Integer> certIndexList;

	/**
	 * -1 means no certificate chosen; ChooseCertFragment.nextPage refuses to advance until a radio
	 * click sets it.
	 */
	private int certIndex = -1;

	/**
	 * Certificate being postponed; set either by the startup lookup on GIVENNAME or by
	 * DelayCertFragment.reloadPage from certIndex, and its container is used for login and the
	 * final postpone call.
	 */
	private Cert userCert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initLayout();
		initContent();
	}

	@Override
	protected BaseFragment getFragment(String page) {
		// Unrecognised page keys fall back to the certificate chooser.
		if ("CHOOSE_CERT".equals(page)) {
			return new ChooseCertFragment();
		} else if ("DELAY_CERT".equals(page)) {
			return new DelayCertFragment();
		} else if ("CHOOSE_PAYMENT".equals(page)) {
			return new ChoosePaymentFragment();
		} else if ("VALIDATE".equals(page)) {
			return new DelayValidateFragment();
		} else if ("RESULT".equals(page)) {
			return new ResultFragment();
		}

		return new ChooseCertFragment();
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.delay);
		initTitle("证书延期", "返回");
	}

	@Override
	protected void initContent() {
		super.initContent();
		// configFile must be assigned before the three reads below, which restore state saved by a
		// previous launch.
		configFile = "delay_config";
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
				// The server is queried only when no application number was stored, for example on
				// first launch or after the config was cleared.
				if (acceptNo == null || "".equals(acceptNo)) {
					try {
						AcceptNoQueryBySerialRequest acceptNoRequest = new AcceptNoQueryBySerialRequest();
						acceptNoRequest.setSerialNumber(serialNumber);
						acceptNoRequest.setProjectID(mApplication
								.getProperty("project_id"));
						acceptNoRequest.setBusinessType(BusinessType.doPostpone);
						AcceptNoQueryBySerialResponse acceptNoResponse = enroll
								.acceptNoQueryBySerial(acceptNoRequest);
						// Only the first returned AcceptInfo is used, and the number is saved at
						// once so later launches skip this query.
						List<AcceptInfo> infos = acceptNoResponse.getInfos();
						if (infos != null && infos.size() > 0) {
							AcceptInfo acceptInfo = infos.get(0);
							acceptNo = acceptInfo.getAcceptNo();
							ConfigUtil.putString(mContext, configFile,
									"acceptNo", acceptNo);
						}

						// A second request fetches just the certCN and userName columns; column
						// names are matched case-insensitively and any other column is ignored.
						if (acceptNo != null && !"".equals(acceptNo)) {
							ApplyDataResponse applyDataResponse = enroll
									.getApplyData(acceptNo,
											"certCN,userName");
							List<ApplyData> applyDatas = applyDataResponse
									.getApplyDatas();

							for (ApplyData applyData : applyDatas) {
								String columnName = applyData.getColumnName();
								if ("certCN"
										.equalsIgnoreCase(columnName)) {
									certCN = applyData
											.getColumnData();
									ConfigUtil.putString(mContext, configFile,
											"certCN", certCN);
								} else if ("userName"
										.equalsIgnoreCase(applyData
												.getColumnName())) {
									fullName = applyData
											.getColumnData();
									ConfigUtil.putString(mContext, configFile,
											"fullName", fullName);
								}
							}
						}
					} catch (Exception e) {
						// ignore exception
						Log.d(DelayActivity.class.getSimpleName(),
								"没有已提交的申请");
					}
				}

				// The first signing certificate whose GIVENNAME equals certCN wins; if certCN is
				// empty no search runs and userCert stays null.
				if (acceptNo != null && !"".equals(acceptNo)) {
					if (certCN != null && !"".equals(certCN)) {
						int count = mProviderManager.getSignCertCount();
						for (int i = 0; i < count; i++) {
							Cert cert = mProviderManager.getSignCert(i);
							if (certCN.equals(cert.getSubjectDN().getItem(
									"GIVENNAME", 0)) == true) {
								userCert = cert;
								break;
							}
						}
					}

					// A pending application without its certificate ends the flow on the result
					// page with an error message naming certCN.
					if (userCert == null) {
						resultMessage = "延期失败！数字证书" + certCN
								+ "不存在，请先执行补办操作";
						targetPage = "RESULT";
						completed = true;
					} else {
						checkAcceptNo();
					}
				}

				// Success is returned even in the error branch so that onSuccess, not onException,
				// shows the result page.
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();
				stopLoading();

				// For START the stored config is cleared, and the intent's indices pick the page:
				// [3] sets certIndex to 3 and opens DELAY_CERT, while [0, 2] opens CHOOSE_CERT.
				if ("START".equals(targetPage)) {
					ConfigUtil.clearConfig(mContext, configFile);

					certIndexList = getIntent().getIntegerArrayListExtra(
							"certIndexList");
					if (certIndexList.size() > 1) {
						initFragmentPage("CHOOSE_CERT");
					} else {
						certIndex = certIndexList.get(0);
						initFragmentPage("DELAY_CERT");
					}
				} else {
					// A default under-review message is used only when nothing earlier set
					// resultMessage.
					if ("RESULT".equals(targetPage) && resultMessage == null) {
						resultMessage = "您的申请正在审核中，若审核通过，在您下次登录时会主动通知您";
					}
					
					initFragmentPage(targetPage);
				}
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				stopLoading();
				// Only exceptions escaping doBackground land here, since the server lookup catches
				// its own.
				resultMessage = "初始化失败，错误原因：" + e.getMessage();
				initFragmentPage("RESULT");
			}
		});
	}

	class ChooseCertFragment extends BaseFragment {

		private View mMainView;

		private TextView mMessageText;

		@SuppressLint("ResourceAsColor")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.choose_cert, container, false);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);
			mMessageText = (TextView) mMainView.findViewById(R.id.tv_message);
			mMessageText.setText("请选择需要延期的证书");

			mMainView.findViewById(R.id.bt_prev).setVisibility(View.GONE);

			try {
				int certSize = certIndexList.size();

				RadioGroup mChooseCert = (RadioGroup) mMainView
						.findViewById(R.id.choose_cert);
				for (int i = 0; i < certSize; i++) {
					int index = certIndexList.get(i);
					RadioButton userCertBox = new RadioButton(mContext);
					// The button id is the certificate index, so onClick reads the chosen index
					// straight back from the view.
					userCertBox.setId(index);
					RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.MATCH_PARENT,
							RadioGroup.LayoutParams.MATCH_PARENT);
					layoutParams.topMargin = 10;
					userCertBox.setLayoutParams(layoutParams);
					userCertBox.setButtonDrawable(R.drawable.checkbox_selector);
					// String concatenation turns a null CN into the text "null" instead of
					// failing.
					userCertBox.setText(mProviderManager.getSignCert(index)
							.getSubjectDN().getItem("CN", 0) + "");
					userCertBox.setTextColor(mContext.getResources().getColor(R.color.black));
					userCertBox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							certIndex = view.getId();
							hideErrorMessage();
						}

					});
					mChooseCert.addView(userCertBox);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mMainView;
		}

		@Override
		public void nextPage() {
			super.nextPage();

			if (certIndex == -1) {
				showErrorMessage("请选择一张证书");
				return;
			}

			changePage("DELAY_CERT", 1);
		}

		@Override
		public void reloadPage() {
			super.reloadPage();
			hideErrorMessage();
		}
	}

	class DelayCertFragment extends ApplyFragment {

		private EditText mPasswordText;

		@Override
		protected void initMainView(LayoutInflater inflater,
				ViewGroup container) {
			mMainView = inflater.inflate(R.layout.delay_cert, container, false);
			mPasswordText = (EditText) mMainView.findViewById(R.id.et_password);

			// With a single certificate the chooser was skipped, so there is no previous page to
			// return to.
			if (certIndexList.size() == 1) {
				mMainView.findViewById(R.id.bt_prev).setVisibility(View.GONE);
			}
		}

		@Override
		public void reloadPage() {
			try {
				// The certificate is re-read from certIndex on every reload, replacing any from
				// the startup lookup; certCN comes from GIVENNAME and fullName from CN, and the
				// name field is locked.
				userCert = mProviderManager.getSignCert(certIndex);
				certCN = userCert.getSubjectDN().getItem("GIVENNAME", 0);
				fullName = userCert.getSubjectDN().getItem("CN", 0);
				mFullNameText.setText(fullName);
				mFullNameText.setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.reloadPage();
		}

		@Override
		protected void execute() throws Exception {
			RequestForm requestForm = new RequestForm();
			requestForm.SetStringItem("ProjectID",
					mApplication.getProperty("project_id"));
			requestForm.SetStringItem("BusinessType", BusinessType.doPostpone);

			// Unit users send their unit name as DivID; everyone else sends a fixed personal
			// label.
			String divID = null;
			if (isUnitUser) {
				divID = unitName;
			} else {
				divID = "个人";
			}

			fullName = mFullNameText.getText().toString();
			String phoneNumber = mPhoneNumberText.getText().toString();
			String identityCard = mIdentityCardText.getText().toString();
			requestForm.SetStringItem("DivID", divID);
			requestForm.SetStringItem("UserName", fullName);
			requestForm.SetStringItem("OperatorName", fullName);
			requestForm.SetStringItem("OperatorPhone", phoneNumber);
			requestForm.SetStringItem("IdentityCard", identityCard);
			requestForm.SetStringItem("SerialNumber", serialNumber);
			requestForm.SetStringItem("certCN", certCN);
			requestForm.SetStringItem("signCert", userCert.getCertB64());

			// The signature covers exactly this concatenation in this order, with fullName twice,
			// encoded with the platform default charset.
			String originalData = fullName + phoneNumber + serialNumber
					+ identityCard + fullName + divID;

			String password = mPasswordText.getText().toString();
			// The device is logged in with the entered password before the signer is created; a
			// wrong password throws out of execute before anything is sent.
			userCert.getContainer().getDevice().login(password);
			String signData = userCert.createSigner("SHA1WithRSA").signB64(originalData.getBytes());
			requestForm.SetStringItem("signData", signData);

			acceptNo = enroll.requestPostpone(requestForm);

			// A failed audit reminder is only printed, so the submitted request still counts as
			// successful.
			if (isUnitUser) {
				try {
					ServerManager.getManager(mContext).auditRemind(unitName,
							"用户" + fullName + "提交了延期证书申请，请及时审核");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			checkAcceptNo();
		}

		@Override
		protected void afterSuccess() {
			// Values are saved first so a relaunch resumes at validation; a START target clears
			// them again.
			ConfigUtil.putString(mContext, configFile, "acceptNo", acceptNo);
			ConfigUtil.putString(mContext, configFile, "certCN", certCN);
			ConfigUtil.putString(mContext, configFile, "fullName", fullName);

			if ("START".equals(targetPage)) {
				ConfigUtil.clearConfig(mContext, configFile);
			} else if ("RESULT".equals(targetPage)) {
				resultMessage = "您的申请正在审核中，若审核通过，在您下次登录时会主动通知您";
			}

			changePage(targetPage, 1);
		}

		@Override
		protected boolean validate() {
			// The password rule is checked only after the base form passes; the shown message
			// describes it as 4 to 32 letters, digits or underscores.
			boolean isValidate = super.validate();

			if (isValidate) {
				String password = mPasswordText.getText().toString();
				if (!RegexUtil.checkPassword(password)) {
					showErrorMessage(mPasswordText, "密码只能由4~32位字母、数字、下划线组成");
					return false;
				}
			}
			return isValidate;
		}
	}

	class DelayValidateFragment extends ValidateFragment {

		@Override
		public void nextPage() {
			// When the device is not logged in, this press logs in first and then submits.
			if (!userCert.getContainer().getDevice().isLogined()) {
				try {
					// On a login or connection failure the message is shown and nothing is
					// submitted; a device already logged in submits directly.
					userCert.getContainer().getDevice().login();
					doSubmit();
				} catch (LoginException e) {
					showErrorMessage(e.getMessage());
					e.printStackTrace();
				} catch (ConnectionException e) {
					showErrorMessage(e.getMessage());
					e.printStackTrace();
				}
			} else {
				doSubmit();
			}
		}

		@Override
		protected void execute() throws Exception {
			// acceptNo comes either from the stored config or from the request just submitted, and
			// checkCode is supplied by the base fragment.
			enroll.doPostpone(acceptNo, checkCode, userCert.getContainer(),
					fullName);
		}

		@Override
		protected void afterSuccess() {
			// Clearing the config means the next launch starts a fresh postponement instead of
			// resuming this one.
			completed = true;
			resultMessage = "您的证书已延期成功！请登录安全邮使用";
			ConfigUtil.clearConfig(mContext, configFile);

			changePage("RESULT", 1);
		}
	}
}
