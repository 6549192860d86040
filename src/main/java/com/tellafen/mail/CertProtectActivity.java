/*
 * Runs a two-page certificate-protection flow. The start page loads signing certificates from
 * device-file storage, looks up each one's account domains, then signs a server-supplied random
 * value with the chosen certificate after logging into its device. The server's reply, held in the
 * activity's `response` field, drives the second page, which lists certificates as protected or
 * unprotected. From that page the user can upload a certificate file with its DES-encrypted
 * password, or withdraw protection. Server calls run as `Task`s whose
 * `onBegin`/`onSuccess`/`onError`/`onException` callbacks update the UI around a `doBackground`
 * step.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetProtectCertRequest;
import com.tellafen.mail.server.request.ProtectCertRequest;
import com.tellafen.mail.server.response.GetProtectCertResponse;
import com.tellafen.mail.server.response.ProtectCertResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.crypto.util.DES;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Host activity whose page names map to fragments through `getFragment`; the two inner fragments
 * share its `response` field.
 */
public class CertProtectActivity extends BaseFragmentActivity {

	/**
	 * Written by the start page's login task and read by `UploadCertFragment.initRows`, so the
	 * list page relies on a successful login having run first.
	 */
	private GetProtectCertResponse response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
		initContent();
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.protect);
		initTitle("证书保护", "返回");
		// Asks for confirmation before leaving, with the prompt set two lines below.
		confirmQuit = true;
		animationQuit = false;
		confirmQuitMessage = "是否退出证书保护?";
	}

	@Override
	protected void initContent() {
		super.initContent();
		// Starts at page index 0 with the "START" page, which `getFragment` resolves to
		// `StartFragment`.
		currentIndex = 0;
		initFragmentPage("START");
	}

	@Override
	protected BaseFragment getFragment(String fragment) {
		// Any name other than "LIST_CERT", including "START", yields a new `StartFragment`.
		if ("LIST_CERT".equals(fragment)) {
			return new UploadCertFragment();
		} else {
			return new StartFragment();
		}
	}

	/**
	 * First page: picks a certificate and domain, checks the password by logging into the
	 * certificate's device, and fetches the protection status from the server.
	 */
	class StartFragment extends BaseFragment {

		private Spinner certselect;
		private TableRow domainRow;
		private Spinner domainSelect;
		private EditText certPass;
		private CheckBox showPass;
		private Button nextButton;

		/**
		 * Parallel arrays filled by `initializeTask`: index i in `certCNs`, `certIDs` and
		 * `certList` all describe the same certificate and match spinner position i.
		 */
		private String[] certCNs;
		private String[] certIDs;
		private List<Cert> certList;
		private ArrayAdapter<String> certCNAdapter;
		/**
		 * Maps a certificate's GIVENNAME ID to its registered domains; comes from the application
		 * cache or, failing that, from the server.
		 */
		private Map<String, List<String>> domainMap;
		private ArrayAdapter<String> domainAdapter;

		private Drawable showPassIcon;
		private boolean isIconShowing;

		/**
		 * Domain sent with the login request; null means the selected certificate has no
		 * registered domain, and `nextPage` then refuses to continue.
		 */
		private String domain;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.protect_login, container,
					false);

			certselect = (Spinner) mMainView.findViewById(R.id.certselect);
			domainRow = (TableRow) mMainView.findViewById(R.id.domain_row);
			domainSelect = (Spinner) mMainView.findViewById(R.id.domainselect);
			certPass = (EditText) mMainView.findViewById(R.id.password);
			showPass = (CheckBox) mMainView.findViewById(R.id.showpass);
			nextButton = (Button) mMainView.findViewById(R.id.bt_next);

			showPassIcon = getResources().getDrawable(R.drawable.icon_showpass);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.errormessage);

			certselect
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Switching certificates clears the typed password and masks it again,
							// so a password is never carried over to another certificate.
							certPass.setText("");
							showPass.setChecked(false);
							// No entry hides the domain row and leaves `domain` null; one entry
							// picks it silently; two or more show a spinner whose own listener
							// sets `domain`.
							List<String> domainList = domainMap
									.get(certIDs[position]);
							if (domainList == null) {
								domain = null;
								domainRow.setVisibility(View.GONE);
							} else {
								if (domainList.size() == 1) {
									domain = domainList.get(0);
									domainRow.setVisibility(View.GONE);
								} else {
									domainAdapter = new ArrayAdapter<String>(
											mContext,
											android.R.layout.simple_spinner_item,
											domainList);
									domainAdapter
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									domainSelect.setAdapter(domainAdapter);
									domainRow.setVisibility(View.VISIBLE);
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							System.out.println("do nothing");
						}
					});

			domainSelect
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Only fires while the domain row is visible, that is, when the
							// certificate has several domains.
							domain = (String) domainSelect
									.getItemAtPosition(position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							System.out.println("do nothing");
						}
					});

			certPass.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The reveal icon shows only while the field is non-empty; `isIconShowing`
					// also gates the touch handler below.
					if (s.length() > 0) {
						if (!isIconShowing) {
							certPass.setCompoundDrawablesWithIntrinsicBounds(
									null, null, showPassIcon, null);
							isIconShowing = true;
						}
					} else {
						certPass.setCompoundDrawablesWithIntrinsicBounds(null,
								null, null, null);
						isIconShowing = false;
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			certPass.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touch handling only acts while the icon is shown. For example, with a field
					// 600 px wide, a press at x = 560 (past 550) shows plain text until the finger
					// lifts.
					if (isIconShowing) {
						int index = certPass.getSelectionStart();
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// pressing the icon area at the right edge reveals the password
							int curX = (int) event.getX();
							if (curX > v.getWidth() - 50) {
								certPass.setTransformationMethod(HideReturnsTransformationMethod
										.getInstance());
							}
							break;
						case MotionEvent.ACTION_UP:
							certPass.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
							break;
						}
						// Changing the transformation method moves the cursor, so the saved
						// selection start is put back.
						certPass.setSelection(index);
					}
					// Returning false lets the field still handle the touch, so focus and cursor
					// placement work as usual.
					return false;
				}
			});

			showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Same cursor-preserving pattern as the touch handler, but driven by the
					// checkbox state.
					int index = certPass.getSelectionStart();
					if (isChecked) {
						certPass.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
					} else {
						certPass.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
					}
					certPass.setSelection(index);
				}
			});

			return mMainView;
		}

		@Override
		public void onStart() {
			super.onStart();
			// The certificate list is loaded each time the fragment starts, not only when its view
			// is built.
			TaskManager.getManager().trySubmitIfNotRunning(initializeTask);
		}

		@Override
		public void nextPage() {
			hideErrorMessage();
			String pass = certPass.getText().toString();
			// Checks run in order (password, selection, domain), and only the first failure is
			// shown.
			if ("".equals(pass)) {
				showErrorMessage("请先输入证书密码");
				return;
			}
			int select = certselect.getSelectedItemPosition();
			if (select == -1) {
				showErrorMessage("请先选择证书");
				return;
			}
			if (domain == null) {
				showErrorMessage("您尚未在本系统注册账户");
				return;
			}
			// The button stays disabled until the task succeeds or fails, blocking a second
			// concurrent login.
			nextButton.setEnabled(false);
			TaskManager.getManager().submit(new Task() {
				private Cert userCert;

				@Override
				protected void onBegin() {
					startLoading("登录中，请稍候...");
				}

				@Override
				protected int doBackground() throws Exception {
					userCert = certList.get(select);
					// Logging out first clears any earlier session, so the login below checks the
					// password just typed.
					userCert.getContainer().getDevice().logout();
					userCert.getContainer().getDevice().login(pass);
					// A fresh server random is signed rather than a fixed value; signing needs the
					// device session opened just above.
					String random = ServerManager.getManager(mContext)
							.getRandom();
					String signature = userCert.createSigner("SHA1WithRSA")
							.signB64(random.getBytes());
					String signCert = userCert.getCertB64();
					GetProtectCertRequest form = new GetProtectCertRequest();
					form.setSignature(signature);
					form.setSignCert(signCert);
					form.setCertIDs(certIDs);
					form.setCertCN(userCert.getSubjectDN().getItem("GIVENNAME",
							0));
					form.setDomain(domain);
					// The result is stored on the activity so the "LIST_CERT" page can build its
					// rows from it.
					response = ServerManager.getManager(mContext)
							.getProtectedCert(form);
					return RESULT_SUCCESS;
				}

				@Override
				protected void onSuccess() {
					stopLoading();
					nextButton.setEnabled(true);
					// The device session is closed as soon as the signature has been used; page 1
					// then becomes "LIST_CERT".
					userCert.getContainer().getDevice().logout();
					changePage("LIST_CERT", 1);
				}

				@Override
				protected void onException(Exception ex) {
					stopLoading();
					nextButton.setEnabled(true);
					// `userCert` is still null if the failure happened before it was assigned,
					// such as an invalid list index.
					if (userCert != null) {
						userCert.getContainer().getDevice().logout();
					}
					// A `PasswordException` gets a wrong-password message; every other exception
					// shows its own message.
					if (ex instanceof PasswordException) {
						showErrorMessage("登录失败，数字证书密码错误");
					} else {
						showErrorMessage("登录失败：" + ex.getMessage());
					}
				}
			});
		}

		/**
		 * Loads certificates off the UI thread and fills `certList`, `certCNs`, `certIDs` and
		 * `domainMap` before any spinner callback reads them.
		 */
		Task initializeTask = new Task() {
			private List<Cert> certs;
			private int count;

			private ProgressDialog dialog;

			@Override
			protected void onBegin() {
				dialog = ProgressDialog.show(mContext, "加载", "正在加载证书..");
			}

			@Override
			protected int doBackground() throws Exception {
				try {
					Log.d("initialize", "start");
					certs = new ArrayList<Cert>();
					ProviderManager manager = ProviderManager.Factory
							.getInstance(mContext);
					// Providers are configured and initialised only once per manager; `reset` runs
					// on every load so the certificate enumeration starts afresh.
					if (!manager.isInited()) {
						CryptoConfig config = CryptoConfigFactory
								.getInstance(mContext).createFromAssistor(
										mContext);
						Log.d("CryptoConfig", config.toString());
						manager.addProvidersFromConfig(config);
						manager.initialize();
					}

					manager.reset();
					count = manager.getSignCertCount();
					for (int i = 0; i < count; i++) {
						Cert c = manager.getSignCert(i);
						String deviceName = c.getContainer().getDevice()
								.getDeviceInfo().getDeviceName();
						// Only certificates whose device name equals this exact string are kept;
						// others from the same manager are skipped.
						if ("河北CA数字证书设备-FILE".equals(deviceName)) // 当前仅添加FILE证书
							certs.add(c);
					}
					// `count` is reassigned from all sign certificates to the filtered ones, and
					// `onSuccess` tests this value for the empty case.
					count = certs.size();
					certList = certs;
					certCNs = new String[count];
					certIDs = new String[count];
					for (int i = 0; i < certs.size(); i++) {
						certCNs[i] = certs.get(i).getSubjectDN()
								.getItem("CN", 0);
						certIDs[i] = certs.get(i).getSubjectDN()
								.getItem("GIVENNAME", 0);
					}

					App mApplication = (App) getApplicationContext();
					domainMap = mApplication.getDomainMap();
					// The server is asked only when the application has no cached map and at least
					// one certificate ID exists, so with no certificates `domainMap` may stay
					// null.
					if (domainMap == null) {
						if (certIDs.length > 0) {
							domainMap = ServerManager.getManager(mContext)
									.getDomainByCertCN(certIDs);
						}
					}

				} catch (Exception e) {
					// Any failure is reported through `publishError`, which leads to `onError`
					// rather than `onSuccess`.
					publishError(0, e.getMessage());
					return RESULT_ERROR;
				}
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				Log.d("initialize", "success");
				try {
					Log.d("listcert", "start");
					Log.d("listcert", "cert count " + count);
					// With no certificates, every input is disabled and `NoCertExistException` is
					// thrown only to reach the local catch, which closes the progress dialog and
					// shows the exception's message.
					if (count == 0) {
						certselect.setSelected(false);
						certselect.setEnabled(false);
						certPass.setEnabled(false);
						certPass.setInputType(0);
						showPass.setEnabled(false);
						nextButton.setEnabled(false);
						throw new NoCertExistException();
					}
				} catch (Exception e) {
					dialog.dismiss();
					showErrorMessage(e.getMessage());
					return;
				}
				certCNAdapter = new ArrayAdapter<String>(mContext,
						android.R.layout.simple_spinner_item, certCNs);
				certCNAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				certselect.setAdapter(certCNAdapter);
				// Visibility value 0 is `View.VISIBLE`.
				certselect.setVisibility(0);

				// A single certificate disables the spinner because there is nothing to choose,
				// but keeps the password and next button active.
				if (certCNs.length == 1) {
					certselect.setEnabled(false);
					certselect.setSelected(false);
					certPass.setEnabled(true);
					showPass.setEnabled(true);
					nextButton.setEnabled(true);

				} else if (certCNs.length == 0) {
					certselect.setSelected(false);
					certselect.setEnabled(false);
					certPass.setEnabled(false);
					showPass.setEnabled(false);
					nextButton.setEnabled(false);
				} else if (certCNs.length > 1) {
					certselect.setEnabled(true);
					certPass.setEnabled(true);
					showPass.setEnabled(true);
					nextButton.setEnabled(true);
				}
				Log.d("listcert", "success");
				dialog.dismiss();
			}

			@Override
			protected void onError(int tag, String message) {
				dialog.dismiss();
				showErrorMessage("证书加载失败，请关闭界面重新打开!");
			}
		};

		@Override
		public void onClick(View view) {
			super.onClick(view);
			switch (view.getId()) {
			// Back closes the whole activity instead of returning to an earlier page.
			case R.id.bt_back:
				finish();
				break;
			}
		}
	}

	/**
	 * Second page: one row per certificate known to the server, with buttons to upload a
	 * certificate for protection or withdraw it.
	 */
	class UploadCertFragment extends BaseFragment {

		private TableLayout userCertTable;

		private AlertDialog uploadDialog;
		private EditText passwordText;

		private AlertDialog deleteDialog;

		private UploadTableRow currentRow;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.protect_upload, container,
					false);

			userCertTable = (TableLayout) mMainView
					.findViewById(R.id.tl_usercerts);

			// Rows are built before the dialogs, but rows only touch the dialogs when clicked, so
			// this order is enough.
			initRows();
			initDialog();

			return mMainView;
		}

		@Override
		public void reloadPage() {
			initRows();
		}

		/**
		 * Rebuilds the table from scratch on each call, so `reloadPage` does not duplicate rows.
		 */
		private void initRows() {
			userCertTable.removeAllViews();
			try {
				int count = mProviderManager.getSignCertCount();
				// `protectCerts` and `unprotectCerts` hold GIVENNAME IDs as returned by the server
				// in `response`.
				List<String> protectCerts = response.getProtectedCerts();
				List<String> unprotectCerts = response.getUnprotectedCerts();
				for (int i = 0; i < count; i++) {
					UploadTableRow row = null;
					boolean isProtected = false;
					Cert userCert = mProviderManager.getSignCert(i);
					String certID = userCert.getSubjectDN().getItem(
							"GIVENNAME", 0);
					// A matched protected ID is removed, so the loop after this one sees only
					// protected IDs with no certificate on this device.
					if (protectCerts.contains(certID)) {
						protectCerts.remove(certID);
						row = new UploadTableRow(mContext);
						row.setUserCert(userCert);
						isProtected = true;
					} else if (unprotectCerts.contains(certID)) {
						row = new UploadTableRow(mContext);
						row.setUserCert(userCert);
						isProtected = false;
					}
					// Device certificates the server lists in neither group get no row.
					if (row != null) {
						row.setProtected(isProtected);
						userCertTable.addView(row);
					}
				}

				// protected certificates that are not on this device
				for (String certCN : protectCerts) {
					UploadTableRow row = new UploadTableRow(mContext);
					row.setCertCN(certCN);
					row.setProtected(true);
					userCertTable.addView(row);
				}
			} catch (Exception e) {
				// Any failure is only printed, leaving the table with whatever rows were added
				// before it.
				e.printStackTrace();
			}
		}

		private void initDialog() {
			LinearLayout passwordLayout = (LinearLayout) View.inflate(
					mContext, R.layout.password_input, null);
			passwordText = (EditText) passwordLayout
					.findViewById(R.id.et_password);
			// Repoints the shared error view at the password dialog, so `showErrorMessage` on this
			// page writes inside that dialog.
			mErrorMessageText = (TextView) passwordLayout
					.findViewById(R.id.tv_error_message);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("请输入您的证书密码：");
			builder.setView(passwordLayout);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String password = passwordText.getText().toString();
					Cert userCert = currentRow.getUserCert();
					// Returning here leaves the dialog open, since `blockDismiss` stops the button
					// click from closing it.
					if ("".equals(password)) {
						showErrorMessage("密码不能为空！");
						return;
					}
					// A device login checks the password before upload; `LoginException` means a
					// wrong password, and the session is closed again right after.
					try {
						userCert.getContainer().getDevice().login(password);
					} catch (LoginException e) {
						showErrorMessage("证书密码错误");
						return;
					} catch (ConnectionException e) {
						showErrorMessage(e.getMessage());
						return;
					}
					userCert.getContainer().getDevice().logout();

					// This literal password is treated as the initial one: the user is offered a
					// password change first or may upload anyway.
					if ("123456".equals(password)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle("提示");
						builder.setMessage("该密码为初始密码，为保证您的证书安全，建议修改密码后上传证书。");
						builder.setPositiveButton("现在修改",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(mContext,
												ChangePasswordActivity.class);
										// Passes the certificate's CN so the password-change
										// screen can find the certificate; the typed password is
										// cleared because it is about to change.
										intent.putExtra("certCN",
												userCert.getSubjectDN()
														.getItem("CN", 0));
										startActivity(intent);
										passwordText.setText("");
										dialog.dismiss();
									}
								}).setNegativeButton("直接上传",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// Uploads with the password still in `passwordText`, since
										// the upload dialog was never closed.
										uploadCert();
									}
								}).create().show();
					} else {
						uploadCert();
					}
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissal is re-enabled first, otherwise `dismiss` would leave the blocked
					// dialog on screen.
					resetDismiss();
					dialog.dismiss();
				}
			});
			uploadDialog = builder.create();

			// Dismissal is blocked right after creation and again on each show, so validation
			// failures keep the dialog open.
			blockDismiss();

			AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
			builder1.setTitle("提示");
			builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					TaskManager.getManager().submit(new Task() {

						@Override
						protected void onBegin() {
							super.onBegin();
							startLoading("取消中，请稍候...");
						}

						@Override
						protected int doBackground() throws Exception {
							ProtectCertRequest form = new ProtectCertRequest();
							// A withdrawal sends an empty password and file with flag "0", against
							// the row's certificate ID.
							form.setCertPassword("");
							form.setUserCertFile("");
							form.setCertCN(currentRow.getCertCN());
							form.setIsUploadCert("0");
							ProtectCertResponse r = ServerManager.getManager(
									mContext).protectCert(form);
							// A result of 1 means success; any other result goes to `onError` with
							// the server's message.
							if (1 == r.getResult()) {
								return RESULT_SUCCESS;
							} else {
								publishError(0,
										"取消保护失败：" + r.getMessage());
								return RESULT_ERROR;
							}
						}

						@Override
						protected void onSuccess() {
							stopLoading();
							deleteDialog.dismiss();
							// A row backed by a certificate on this device flips to unprotected
							// and can be uploaded again; a server-only row is removed, since
							// nothing is left to upload.
							if (currentRow.getUserCert() != null) {
								currentRow.setProtected(false);
							} else {
								userCertTable.removeView(currentRow);
							}
							Toast.makeText(mContext, "取消保护成功！",
									Toast.LENGTH_LONG).show();
						}

						@Override
						protected void onError(int tag, String message) {
							stopLoading();
							deleteDialog.dismiss();
							Toast.makeText(mContext, message,
									Toast.LENGTH_LONG).show();
						}

						@Override
						protected void onException(Exception ex) {
							stopLoading();
							deleteDialog.dismiss();
							Toast.makeText(mContext, ex.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			});
			builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			deleteDialog = builder1.create();
		}

		/**
		 * Sends the current row's keystore file path and DES-encrypted password with flag "1";
		 * must run while `currentRow` and `passwordText` still hold the user's choice.
		 */
		public void uploadCert() {
			TaskManager.getManager().submit(new Task() {

				@Override
				protected void onBegin() {
					super.onBegin();
					hideErrorMessage();
					startLoading("上传中，请稍候...");
				}

				@Override
				protected int doBackground() throws Exception {
					ProtectCertRequest form = new ProtectCertRequest();
					String cryptPwd = DES.encrypt(passwordText.getText()
							.toString());
					form.setCertPassword(cryptPwd);
					form.setUserCertFile(currentRow.getUserCertFile());
					form.setCertCN(currentRow.getCertCN());
					form.setIsUploadCert("1");
					ProtectCertResponse r = ServerManager.getManager(mContext)
							.protectCert(form);
					if (1 == r.getResult()) {
						return RESULT_SUCCESS;
					} else {
						publishError(0, "证书上传失败：" + r.getMessage());
						return RESULT_ERROR;
					}
				}

				@Override
				protected void onSuccess() {
					stopLoading();
					// Dismissal is unblocked before `uploadDialog.dismiss` below, or that call
					// would not close it.
					resetDismiss();
					currentRow.setProtected(true);
					Toast.makeText(mContext, "证书上传成功！", Toast.LENGTH_LONG)
							.show();
					uploadDialog.dismiss();
				}

				// Failures show the message inside the still-open upload dialog so the user can
				// retry.
				@Override
				protected void onError(int tag, String message) {
					stopLoading();
					showErrorMessage(message);
				}

				@Override
				protected void onException(Exception ex) {
					stopLoading();
					showErrorMessage("证书上传失败：" + ex.getMessage());
				}
			});
		}

		@Override
		public void onClick(View view) {
			// Unlike `StartFragment`, this handler does not call `super.onClick`, so only the
			// finish button is handled here.
			switch (view.getId()) {
			case R.id.bt_finish:
				finish();
				break;
			}
		}

		// keeps the upload dialog open after a button click
		private void blockDismiss() {
			// The field is looked up on the superclass of the dialog's runtime class; if
			// reflection fails, the error is only printed.
			try {
				Field field = uploadDialog.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(uploadDialog, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// lets the upload dialog be dismissed again
		private void resetDismiss() {
			try {
				Field field = uploadDialog.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(uploadDialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * One table row: a certificate ID with a protected/unprotected label and a button whose
		 * action follows `isProtected`.
		 */
		class UploadTableRow extends TableRow implements View.OnClickListener {

			private TextView mCertCNText;
			private Button mOpeartionButton;

			private Cert userCert;
			private String userCertFile;
			private String certID;

			/**
			 * Decides the label colour, the button text and which dialog a click opens.
			 */
			private boolean isProtected;

			public UploadTableRow(Context context) {
				super(context);
				initView();
			}

			public void initView() {
				TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
				layoutParams.width = LayoutParams.MATCH_PARENT;
				layoutParams.height = LayoutParams.WRAP_CONTENT;
				setLayoutParams(layoutParams);
				// Weight sum 10 with child weights 8 and 2 gives the text 80% of the width and the
				// button 20%.
				setWeightSum(10);

				mCertCNText = new TextView(CertProtectActivity.this.mContext);
				LayoutParams params = new LayoutParams();
				// Width 0 lets the weight alone decide each child's share of the row.
				params.width = 0;
				params.height = LayoutParams.WRAP_CONTENT;
				params.weight = 8;
				params.gravity = Gravity.CENTER_VERTICAL;
				mCertCNText.setLayoutParams(params);
				mCertCNText.setTextSize(16);
				addView(mCertCNText);

				mOpeartionButton = new Button(CertProtectActivity.this.mContext);
				LayoutParams myParams = new LayoutParams();
				myParams.width = 0;
				myParams.height = LayoutParams.WRAP_CONTENT;
				myParams.weight = 2;
				mOpeartionButton.setLayoutParams(myParams);
				mOpeartionButton.setOnClickListener(this);
				addView(mOpeartionButton);
			}

			public void setUserCert(Cert userCert) {
				this.userCert = userCert;
				this.certID = userCert.getSubjectDN()
						.getItem("GIVENNAME", 0);
				// The keystore path is the app root plus the device label; for example, label "a"
				// gives root + "/a.keystore".
				App appliction = (App) getApplicationContext();
				String filePath = appliction.getRootPath();
				try {
					String fileName = userCert.getContainer().getDevice()
							.getDeviceInfo().getLabel();
					userCertFile = filePath + "/" + fileName + ".keystore";
				} catch (DeviceException e) {
					e.printStackTrace();
					// If the label can't be read, a fixed "default.keystore" name is used.
					userCertFile = filePath + "/default.keystore";
				}

			}

			public Cert getUserCert() {
				return userCert;
			}

			public String getCertCN() {
				return certID;
			}

			/**
			 * Used for protected certificates that are not on this device; such rows keep a null
			 * `userCert`.
			 */
			public void setCertCN(String certCN) {
				this.certID = certCN;
			}

			public String getUserCertFile() {
				return userCertFile;
			}

			public void setProtected(boolean isProtected) {
				this.isProtected = isProtected;
				updateView();
			}

			@SuppressWarnings("deprecation")
			public void updateView() {
				// The row text is the certificate ID plus a protected or unprotected suffix.
				if (isProtected) {
					mCertCNText.setText(certID + "(已保护)");
					mCertCNText.setTextColor(Color.BLUE);
					mOpeartionButton.setText("取消");
				} else {
					mCertCNText.setText(certID + "(未保护)");
					mCertCNText.setTextColor(Color.GRAY);
					mOpeartionButton.setText("上传");
				}
			}

			@Override
			public void onClick(View v) {
				// Records this row first, because both dialogs and the upload task read
				// `currentRow` for the certificate they act on.
				currentRow = this;
				if (isProtected) {
					// The warning differs when the certificate is missing from the device, since
					// withdrawing then leaves no copy here.
					if (getUserCert() != null) {
						deleteDialog
								.setMessage("即将取消对该证书的保护，是否确定操作？");
					} else {
						deleteDialog
								.setMessage("注意！您的设备上没有该证书，取消对该证书的保护将导致该证书无法找回，是否确定操作？");
					}
					deleteDialog.show();
				} else {
					// Fields are cleared after showing, and blocking is reapplied after `show`,
					// because showing marks the dialog as showing again.
					uploadDialog.show();
					passwordText.setText("");
					mErrorMessageText.setText("");
					blockDismiss();
				}
			}
		}
	}

}
