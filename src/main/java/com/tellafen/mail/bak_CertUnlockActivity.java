/*
 * Runs a certificate-unlock flow as fragment pages: choose a signing certificate, submit an unlock
 * request, validate with a check code, then show a result. At start a background task reuses a
 * stored acceptance number or looks one up by serial number, matches the stored CN to a local
 * signing certificate and asks the server for the request status. checkAcceptNo turns that status
 * into targetPage, which decides the first page shown. The pages share certIndex, userCert and
 * clear with the activity, and acceptNo and certCN are stored under configFile so a relaunch
 * resumes the pending request. ChooseCertFragment must set certIndex before
 * ApplyUnlockFragment.reloadPage reads it.
 */
package com.tellafen.mail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptInfo;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.ConfigUtil;

import java.util.List;

public class bak_CertUnlockActivity extends BaseFragmentActivity {

	/**
	 * -1 means nothing is chosen yet. A radio click sets it to the button id, which equals the
	 * index later passed to getSignCert.
	 */
	private int certIndex = -1;// 选择的证书index

	/**
	 * Set at startup by the GIVENNAME match or by ApplyUnlockFragment.reloadPage; the validate
	 * page unlocks this certificate's device.
	 */
	private Cert userCert;// 证书

	/**
	 * Becomes true on any certificate click, and ApplyUnlockFragment.reloadPage resets its form
	 * only when it is true.
	 */
	private boolean clear = false;// 切换证书

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		initLayout();
		initContent();
	}

	@Override
	protected BaseFragment getFragment(String pageName) {
		// Any other name, including "START", falls through to the certificate chooser.
		if ("APPLY_CERT".equals(pageName))
			return new ApplyUnlockFragment();
		else if ("CHOOSE_PAYMENT".equals(pageName))
			return new ChoosePaymentFragment();
		else if ("VALIDATE".equals(pageName))
			return new UnlockValidateFragment();
		else if ("RESULT".equals(pageName))
			return new ResultFragment();
		return new ChooseCertFragment();
	}

	/**
	 * 初始化布局
	 */
	protected void initLayout() {
		super.initLayout();

		// 加载布局
		setContentView(R.layout.protect);

		// 添加标题栏
		initTitle("证书解锁", "返回");

		confirmQuit = true;
		animationQuit = false;
		confirmQuitMessage = "是否退出证书解锁?";
	}

	/**
	 * 初始化内容
	 */
	@Override
	protected void initContent() {
		super.initContent();

		// Must be set before the reads below; afterSuccess and clearConfig later use the same
		// config name.
		configFile = "unlock_config";
		acceptNo = ConfigUtil.getString(mContext, configFile, "acceptNo");
		certCN = ConfigUtil.getString(mContext, configFile, "certCN");

		TaskManager.getManager().submit(new Task() {

			@Override
			protected void onBegin() {
				startLoading("初始化中，请稍候...");
				super.onBegin();
			}

			@Override
			protected int doBackground() throws Exception {

				// The server is queried only when no acceptance number is stored.
				if (acceptNo == null || "".equals(acceptNo)) {
					try {
						// 如果没有受理号，通过序列号查询，确认是否存在未处理的申请
						AcceptNoQueryBySerialRequest request = new AcceptNoQueryBySerialRequest();
						request.setSerialNumber(serialNumber);
						request.setProjectID(mApplication
								.getProperty("project_id"));
						request.setBusinessType(BusinessType.doUnlock);
						AcceptNoQueryBySerialResponse queryResponse = enroll
								.acceptNoQueryBySerial(request);
						List<AcceptInfo> infos = queryResponse.getInfos();
						// Only the first returned entry is used. It is stored at once, so a later
						// failure in this block still leaves acceptNo set for the check below.
						if (infos != null && infos.size() > 0) {
							// 存在有效受理号
							AcceptInfo accept = infos.get(0);
							acceptNo = accept.getAcceptNo();
							ConfigUtil.putString(mContext, configFile,
									"acceptNo", acceptNo);
						}

						// No pending application, so targetPage keeps its existing value.
						if (acceptNo == null || "".equals(acceptNo)) {
							return RESULT_SUCCESS;
						}

						// 获取 CN
						ApplyDataResponse response = enroll.getApplyData(
								acceptNo, "certCN");

						List<ApplyData> applyDatas = response.getApplyDatas();
						// The column name match ignores case; if several rows match, the last one
						// wins.
						for (ApplyData applyData : applyDatas) {
							String columnName = applyData.getColumnName();

							if ("certCN".equalsIgnoreCase(columnName)) {
								certCN = applyData.getColumnData();
								ConfigUtil.putString(mContext, configFile,
										"certCN", certCN);
							}
						}

					} catch (Exception e) {
						// Any failure here is logged and treated as having no submitted
						// application, so startup continues instead of reaching onException.
						Log.d(bak_CertUnlockActivity.class.getSimpleName(),
								"没有已提交的申请");
					}
				}

				// userCert stays null if no signing certificate's GIVENNAME equals certCN. An
				// exception from checkAcceptNo sends the task to onException and the RESULT page.
				if (acceptNo != null && !"".equals(acceptNo)) {
					if (null != certCN && !"".equals(certCN)) {
						int sign_count = mProviderManager.getSignCertCount();
						Cert certtmp = null;
						for (int i = 0; i < sign_count; i++) {
							certtmp = mProviderManager.getSignCert(i);
							if (certCN.equals(certtmp.getSubjectDN().getItem(
									"GIVENNAME", 0))) {
								userCert = certtmp;
								break;
							}
						}
					}
					checkAcceptNo();
				}

				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();
				stopLoading();

				// START means there is nothing to resume, so stored values are cleared to avoid
				// reusing a stale number next time.
				if ("START".equals(targetPage)) {
					ConfigUtil.clearConfig(mContext, configFile);
				} else if ("RESULT".equals(targetPage)) {
					resultMessage = "您的申请正在审核状态，请等待管理员审核";
				}

				initFragmentPage(targetPage);
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				stopLoading();

				resultMessage = "初始化失败，错误原因：" + e.getMessage();
				initFragmentPage("RESULT");
			}

		});
	}

	@Override
	protected void checkAcceptNo() throws Exception {
		// UnInstall maps to VALIDATE, WaitForCheck to RESULT, and every other status to START.
		OnlineEnroll.OnlineStatus onlineStatus = enroll.getStatus(acceptNo);
		switch (onlineStatus) {
		case UnInstall:
			targetPage = "VALIDATE";
			break;
		case WaitForCheck:
			targetPage = "RESULT";
			break;
		default:
			targetPage = "START";
			break;
		}
	}

	/**
	 * Lists every signing certificate as a radio button and records which one the user picks.
	 */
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

			mMessageText.setText("请选择需要解锁的证书");

			View btPrev = mMainView.findViewById(R.id.bt_prev);
			btPrev.setVisibility(View.GONE);

			try {
				int sign_count = mProviderManager.getSignCertCount();

				RadioGroup radioGroup = (RadioGroup) mMainView
						.findViewById(R.id.choose_cert);
				for (int i = 0; i < sign_count; i++) {

					RadioButton certId = new RadioButton(mContext);
					// Using the loop index as the view id lets the click handler recover the
					// certificate index through v.getId(). For example, the third button has id 2.
					certId.setId(i);

					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.topMargin = 10;
					certId.setLayoutParams(params);
					certId.setButtonDrawable(R.drawable.checkbox_selector);

					Cert tmp = mProviderManager.getSignCert(i);
					String devInfo = tmp.getContainer().getDevice()
							.getDeviceInfo().getDeviceName();

					// Certificates on this named file device show only their CN; all others get a
					// device-certificate suffix.
					if ("河北CA数字证书设备-FILE".equals(devInfo)) {
						certId.setText("  "
								+ tmp.getSubjectDN().getItem("CN", 0));
					} else {
						certId.setText("  "
								+ tmp.getSubjectDN().getItem("CN", 0)
								+ " [设备证书]");
					}

					certId.setTextColor(mContext.getResources().getColor(R.color.black));
					certId.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							certIndex = v.getId();
							hideErrorMessage();
							clear = true;
						}
					});
					radioGroup.addView(certId);
				}
			} catch (Exception e) {
				// If enumeration fails, the page still shows whatever buttons were added before
				// the exception.
				e.printStackTrace();
			}
			return mMainView;
		}

		@Override
		public void nextPage() {

			super.nextPage();
			// The page only advances once a certificate has been clicked.
			if (certIndex == -1)
				showErrorMessage("请选择一张证书");
			else
				changePage("APPLY_CERT", 1);

		}

		@Override
		public void reloadPage() {
			super.reloadPage();
			hideErrorMessage();
		}
	}

	/* 申请解锁 */
	class ApplyUnlockFragment extends ApplyFragment {

		@Override
		protected void initMainView(LayoutInflater inflater, ViewGroup container) {
			mMainView = inflater.inflate(R.layout.unlock_cert, container,
					false);
		}

		@Override
		public void reloadPage() {
			// 重新获取证书 CN
			try {
				// The chosen certificate is read again on every reload. If this throws, the
				// exception is printed and the earlier userCert and certCN stay.
				userCert = mProviderManager.getSignCert(certIndex);

				certCN = userCert.getSubjectDN().getItem("GIVENNAME", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The name field is cleared and the base reload runs only after a new certificate
			// selection.
			if (clear) {
				mFullNameText.setText("");
				super.reloadPage();
			}
		}

		@Override
		protected void execute() throws Exception {
			RequestForm form = new RequestForm();
			form.SetStringItem("ProjectID",
					mApplication.getProperty("project_id"));
			form.SetStringItem("BusinessType", BusinessType.doUnlock);
			// Unit users send their unit name; everyone else sends the fixed individual value.
			form.SetStringItem("DivID", isUnitUser ? unitName : "个人");
			form.SetStringItem("certCN", certCN);
			form.SetStringItem("userName", fullName);
			form.SetStringItem("operatorName", fullName);
			form.SetStringItem("operatorPhone", phoneNumber);
			form.SetStringItem("identityCard", identityCard);
			form.SetStringItem("SerialNumber", serialNumber);
			// The new acceptance number is then checked against the server, which sets targetPage
			// for afterSuccess.
			acceptNo = enroll.requestUnlock(form);

			checkAcceptNo();
		}

		@Override
		protected void afterSuccess() {
			// Stores the request so that initContent can resume at the status-based page on the
			// next launch.
			if (!completed) {
				ConfigUtil.putString(mContext, configFile, "acceptNo",
						acceptNo);
				ConfigUtil.putString(mContext, configFile, "certCN",
						certCN);
			}

			// START clears the stored values, while RESULT sets the waiting-for-review message
			// before the page changes.
			if ("START".equals(targetPage)) {
				ConfigUtil.clearConfig(mContext, configFile);
			} else if ("RESULT".equals(targetPage)) {
				resultMessage = "解锁申请成功！请等待管理员审核。";
			}

			changePage(targetPage, 1);
		}

	}

	/* 验证 */
	class UnlockValidateFragment extends ValidateFragment {

		@Override
		protected void execute() throws Exception {
			// Unlocks the device that holds userCert, using the stored acceptance number and the
			// entered check code.
			enroll.doUnlock(acceptNo, checkCode, userCert.getContainer()
					.getDevice(), "123456");
		}

		@Override
		protected void afterSuccess() {
			// Marks the flow finished and clears the stored request so the next launch starts from
			// the certificate chooser.
			completed = true;
			resultMessage = "您的证书解锁成功！请登录使用";
			ConfigUtil.clearConfig(mContext, configFile);
			changePage("RESULT", 1);
		}

	}

}
