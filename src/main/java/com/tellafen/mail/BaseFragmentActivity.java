/*
 * Drives a multi-page certificate enrollment wizard in which each page is a fragment added to
 * R.id.main_view under its page-name tag. changePage hides the current fragment, then shows or
 * creates the target. Moving forward pushes the old tag onto fragmentStack, and prevPage pops it
 * to go back. Inner fragments share the activity's fields (acceptNo, targetPage, planInfos,
 * resultMessage, certCN) and run network calls in TaskManager tasks behind a progress dialog.
 * checkAcceptNo turns the server-side status of acceptNo into the next targetPage. onCreate must
 * run first so mContext and mApplication exist, and initContent must run before any call that uses
 * enroll.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.alipay.Result;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.enroll.server.response.PlanInfo;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.PhoneInfo;
import com.tellafen.mail.util.RegexUtil;

import java.lang.reflect.Field;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public class BaseFragmentActivity extends FragmentActivity {

	public final static String BIND_OLD = "0";
	public final static String APPLY_NEW = "1";
	
	/**
	 * Direction codes for changePage. They pick the slide animation, whether the index moves up or
	 * down, and whether the back stack is pushed or cleared.
	 */
	public final static int BACKWARD = -1;
	public final static int FORWARD = 1;
	public final static int RESET = 0;

	public final static String UNAUDITED = "UNAUDITED";
	public final static String CLOSED = "CLOSED";
	public final static String UNACTIVATED = "UNACTIVATED";

	/**
	 * Page names that are used as fragment tags in mFragmentManager and in fragmentStack, and that
	 * subclasses map to fragments in getFragment.
	 */
	public final static String BIND_MAIL_PAGE = "INPUT_MAIL";
	public final static String CHOOSE_MAIL_PAGE = "CHOOSE_MAIL";
	public final static String APPLY_MAIL_PAGE = "APPLY_MAIL";
	public final static String ACTIVATE_PAGE = "ACTIVATE";
	public final static String MESSAGE_PAGE = "MESSAGE";
	public final static String RESULT_PAGE = "RESULT";
	public final static String PAYMENT_PAGE = "PAYMENT";
	public final static String VALIDATE_PAGE = "VALIDATE";
	public final static String START_PAGE = "START";
	public final static String APPLY_CERT_PAGE = "APPLY_CERT";
	public final static String DELAY_CERT_PAGE = "DELAY_CERT";
	public final static String CHOOSE_CERT_PAGE = "CHOOSE_CERT";
	public final static String CHOOSE_PAYMENT_PAGE = "CHOOSE_PAYMENT";
	public final static String LIST_CERT_PAGE = "LIST_CERT";

	protected ProgressDialog loadingDialog;
	/**
	 * Starts empty, so the first changePage or initFragmentPage always sees a page change. After
	 * that it holds the tag of the fragment now shown, which onClick uses to route clicks.
	 */
	protected String currentPage = "";
	/**
	 * Page that checkAcceptNo chooses for the next navigation. It keeps its old value when the
	 * status leads to no case.
	 */
	protected String targetPage = START_PAGE;

	/**
	 * Position in the wizard. It is raised by one going forward, lowered going back, and set to
	 * zero on reset. It reaches subclasses through setIndex.
	 */
	protected int currentIndex;

	protected OnlineEnroll enroll;
	protected ProviderManager mProviderManager;
	protected String acceptNo;
	protected List<Provider> providers;
	protected Context mContext;
	protected FragmentManager mFragmentManager;
	/**
	 * Chooses between asking in a dialog before finishing and finishing at once (see confirmQuit).
	 * animationQuit adds the slide-right exit animation.
	 */
	protected boolean confirmQuit;
	protected boolean animationQuit;
	protected String confirmQuitMessage;
	protected boolean completed;
	protected App mApplication;

	protected String configFile;

	protected String certCN;
	protected String fullName;
	protected String serialNumber;
	protected String resultMessage;
	protected List<PlanInfo> planInfos;
	
	protected String amount;

	/**
	 * Tags of the pages behind the current one, newest on top. Forward moves push onto it,
	 * prevPage pops from it, and a reset empties it.
	 */
	protected Stack<String> fragmentStack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mContext must be set before resetProviderManager, which passes it to every provider and
		// config call.
		mContext = this;
		confirmQuit = false;
		animationQuit = true;
		confirmQuitMessage = getString(R.string.confirmQuit);

		fragmentStack = new Stack<String>();
		mFragmentManager = getSupportFragmentManager();

		resetProviderManager();
		
		// The application object has to be App, because initContent reads properties from it.
		mApplication=(App) getApplicationContext();
	}

	/**
	 * Builds the crypto providers from the crypto.xml asset, registers each one, then initializes
	 * and resets the manager. Any failure, such as a missing asset, is only printed, so the
	 * manager may be left with some providers or none.
	 */
	protected void resetProviderManager() {

		try {
			mProviderManager = ProviderManager.Factory.getInstance(mContext);

			CryptoConfig config = CryptoConfigFactory.getInstance(mContext)
					.create(mContext, mContext.getAssets().open("crypto.xml"));
			providers = config.createProviders();
			for (int i = 0; i < providers.size(); i++) {
				mProviderManager.addProvider(providers.get(i));
			}

			mProviderManager.setContext(mContext);
			mProviderManager.initialize();
			mProviderManager.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing in this class; subclasses may override it.
	 */
	protected void initLayout() {

	}

	/**
	 * Creates the enrollment client from the app property online_url and reads the IMEI into
	 * serialNumber. Every method that calls enroll depends on this having run.
	 */
	protected void initContent() {

		enroll = new OnlineEnroll(mContext, mApplication
				.getProperty("online_url"));
		PhoneInfo phoneInfo = PhoneInfo.get(mContext);
		serialNumber = phoneInfo.getImei();
	}

	/**
	 * Shows the first page. If no fragment has this tag, it is created by getFragment, added and
	 * committed, and becomes currentPage. If one exists, it is only reloaded: nothing is committed
	 * and currentPage stays as it was.
	 */
	protected void initFragmentPage(String targetPage) {

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment targetFragment = mFragmentManager.findFragmentByTag(targetPage);
		if (targetFragment == null) {
			targetFragment = getFragment(targetPage);
			ft.add(R.id.main_view, targetFragment, targetPage);
			currentPage = targetPage;
			ft.commitAllowingStateLoss();
		} else {
			BaseFragment fragment = (BaseFragment) targetFragment;
			fragment.reloadPage();
		}

	}

	/**
	 * Click handler on the activity. The next and previous buttons go to the current fragment's
	 * nextPage or prevPage, and every other view goes to that fragment's onClick, so each fragment
	 * sees only clicks made while it is current.
	 */
	public void onClick(View view) {

		BaseFragment fragment = (BaseFragment) mFragmentManager
				.findFragmentByTag(currentPage);
		switch (view.getId()) {
		case R.id.bt_next:
			fragment.nextPage();
			break;
		case R.id.bt_prev:
			fragment.prevPage();
			break;
		default:
			fragment.onClick(view);
			break;
		}
	}

	/**
	 * Does nothing when targetPage is already current. Otherwise it builds one transaction: choose
	 * the animation and update the stack, then create or reload and show the target, then hide the
	 * old page. BACKWARD does not pop here, because prevPage has already popped the target tag.
	 */
	protected void changePage(String targetPage, int direction) {

		if (!currentPage.equals(targetPage)) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			if (direction == FORWARD) {
				setIndex(currentIndex + 1);
				fragmentStack.push(currentPage);
				ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
			} else if (direction == BACKWARD) {
				setIndex(currentIndex - 1);
				ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
			} else if (direction == RESET) {
				// Example of a reset: the stack holds [START, A, B] and C is current. C is
				// removed, size is 2, and the loop removes B and then A. START is popped without
				// being removed, so it stays for the shared show step below and the stack ends
				// empty.
				int size;
				setIndex(0);
				ft.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
				ft.remove(mFragmentManager.findFragmentByTag(currentPage));
				if (fragmentStack.size() > 0) {
					size = fragmentStack.size() - 1;
					for (int i = 0; i < size; i++) {
						ft.remove(mFragmentManager.findFragmentByTag(fragmentStack.pop()));
					}
					fragmentStack.pop();
				}
			}

			// The lookups below still see the fragments removed above, because the transaction has
			// not been committed yet.
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			BaseFragment targetFragment = (BaseFragment) mFragmentManager.findFragmentByTag(targetPage);
			if (targetFragment == null) {
				targetFragment = getFragment(targetPage);
				ft.add(R.id.main_view, targetFragment, targetPage);
			} else {
				// reloadPage runs before show so a reused page shows the current shared state,
				// such as a new resultMessage.
				targetFragment.reloadPage();
				ft.show(targetFragment);
			}
			// During a reset this fragment was already queued for removal; hiding it as well is
			// harmless.
			Fragment currentFragment = mFragmentManager
					.findFragmentByTag(currentPage);
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			currentPage = targetPage;
			// commitAllowingStateLoss lets navigation happen from task callbacks even after the
			// activity state has been saved. The trade-off is that the change may be lost if the
			// activity is rebuilt.
			ft.commitAllowingStateLoss();
		}
	}

	protected void setIndex(int index) {
		currentIndex = index;
	}

	/**
	 * Returns null in this class. Subclasses must return a new fragment for each page tag they
	 * use, because changePage and initFragmentPage add whatever comes back.
	 */
	protected BaseFragment getFragment(String targetPage) {
		return null;
	}

	/**
	 * Only one dialog is tracked. A second start replaces the reference, and stopLoading then
	 * cancels only the newest one.
	 */
	protected void startLoading(String message) {
		loadingDialog = ProgressDialog.show(mContext, "提示", message);
	}

	protected void stopLoading() {
		loadingDialog.cancel();
	}

	/**
	 * Runs on a background thread (see ResultFragment and ChoosePaymentFragment). It asks the
	 * server for the status of acceptNo and sets targetPage. The <acceptNo>_PAID flag in the
	 * config preferences is cleared for every status that leaves the payment stage. For UnPay, the
	 * page depends on the charge plans and on that flag.
	 */
	protected void checkAcceptNo() throws Exception {

		switch (enroll.getStatus(acceptNo)) {
		case WaitForCheck:
			ConfigUtil.putString(mContext, "config", acceptNo + "_PAID", null);
			targetPage = RESULT_PAGE;
			break;
		case UnInstall:
			ConfigUtil.putString(mContext, "config", acceptNo + "_PAID", null);
			targetPage = VALIDATE_PAGE;
			break;
		case UnPay:
			// A null charge plan leaves targetPage as it was.
			ChargePlanResponse chargePlan = enroll.getChargePlan(acceptNo);
			if (chargePlan != null) {
				planInfos = chargePlan.getPlanInfo();
				// No plans means nothing to pay, so the user goes to the result page with a
				// wait-and-retry message.
				if (planInfos == null || planInfos.size() <= 0) {
					resultMessage = "您的申请已经提交成功，我们将尽快为您进行业务办理，请在两个工作日后重新登录";
					targetPage = RESULT_PAGE;
				} else {
					// The flag is set to "true" after a successful payment in
					// ChoosePaymentFragment. This stops the user being sent to pay again while the
					// server has not yet recorded the payment.
					if ("true".equals(ConfigUtil.getString(mContext, "config", acceptNo + "_PAID"))) {
						resultMessage = "您已成功缴费，系统处理可能会稍有延迟，请耐心等待。";
						targetPage = RESULT_PAGE;
					} else {
						targetPage = CHOOSE_PAYMENT_PAGE;
					}
				}
			}
			break;
		case Completed:
			ConfigUtil.putString(mContext, "config", acceptNo + "_PAID", null);
			targetPage = START_PAGE;
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the soft keyboard when a touch-down reaches the activity itself, meaning no view
	 * consumed it, and a focused view with a window token exists.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (event.getAction() == MotionEvent.ACTION_DOWN) { // 隐藏键盘
			if (getCurrentFocus() != null) {
				if (getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(
							BaseFragmentActivity.this.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Sets the title bar texts. The back text gets a leading space, and tapping it goes through
	 * the same quit flow as the Back key.
	 */
	protected void initTitle(String titleStr, String backStr) {

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(titleStr);
		
		TextView exitText = (TextView) findViewById(R.id.tv_back);
		exitText.setText(" " + backStr);
		exitText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmQuit();
			}
		});
	}

	/**
	 * The Back key always goes to confirmQuit and is reported as handled. Back navigation between
	 * pages uses the prev button instead.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmQuit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * If confirmQuit is true, it finishes only after the user accepts the dialog; otherwise it
	 * finishes at once. In both cases the slide-right animation is applied after finish when
	 * animationQuit is true.
	 */
	protected void confirmQuit() {

		if (confirmQuit) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(confirmQuitMessage);
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BaseFragmentActivity.this.finish();
							if (animationQuit) {
								BaseFragmentActivity.this
										.overridePendingTransition(
												R.anim.push_right_in,
												R.anim.push_right_out);
							}
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} else {
			finish();
			if (animationQuit) {
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		}
	}

	/**
	 * Base for every wizard page. By default prevPage goes back one entry on the shared stack.
	 * Subclasses must set mErrorMessageText and mMainView in onCreateView before the error helpers
	 * or reloadPage can use them.
	 */
	protected class BaseFragment extends Fragment {

		protected TextView mErrorMessageText;

		protected View mMainView;

		public void nextPage() {
		}

		/**
		 * The pop comes first and its tag is passed as the target. When the stack is empty the pop
		 * throws, and the user is told this is already the first page.
		 */
		public void prevPage() {
			try {
				changePage(fragmentStack.pop(), BACKWARD);
			} catch (EmptyStackException e) {
				Toast.makeText(mContext, "已经是第一页", Toast.LENGTH_SHORT).show();
			}
		}

		public void reloadPage() {
		}

		public void onClick(View view) {
		}

		/**
		 * Prefers the service's detail message for OnlineException; other exceptions show
		 * getMessage, which may be null.
		 */
		protected void showErrorMessage(Exception e) {
			
			if (e instanceof OnlineException) {
				showErrorMessage(((OnlineException) e).getDetailMessage());
			} else {
				showErrorMessage(e.getMessage());
			}
		}

		protected void showErrorMessage(String message) {
			
			mErrorMessageText.setText(message);
			mErrorMessageText.setVisibility(View.VISIBLE);
		}

		protected void hideErrorMessage() {
			
			mErrorMessageText.setVisibility(View.GONE);
		}
	}

	/**
	 * Page that asks for a certificate password in a dialog that stays open until login succeeds
	 * or the user cancels. initDialog must be called before showLoginDialog, which needs
	 * mPasswordDialog.
	 */
	protected class LoginFragment extends BaseFragment {

		protected AlertDialog mPasswordDialog;
		protected TextView mPasswordErrorText;
		protected EditText mPasswordText;
		protected Cert mLoginCert;

		protected void initDialog() {

			LinearLayout passwordLayout = (LinearLayout) View.inflate(
					mContext, R.layout.password_input, null);
			mPasswordText = (EditText) passwordLayout
					.findViewById(R.id.et_password);
			mPasswordErrorText = (TextView) passwordLayout
					.findViewById(R.id.tv_error_message);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage("请输入您的证书密码：");
			builder.setView(passwordLayout);
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String password = mPasswordText.getText()
									.toString();
							// An empty password keeps the dialog open, because blockDismiss made
							// the automatic dismiss after the click do nothing.
							if ("".equals(password)) {
								mPasswordErrorText.setVisibility(View.VISIBLE);
								mPasswordErrorText.setText("密码不能为空！");
							} else {
								try {
									// Login is attempted on the device holding mLoginCert. On
									// success dismissal is re-enabled before dismiss so the dialog
									// really closes, and then afterLogin runs.
									mLoginCert.getContainer().getDevice()
											.login(password);
									resetDismiss();
									dialog.dismiss();
									afterLogin();
								} catch (LoginException e) {
									// On failure the dialog stays open and shows the detail
									// message, or getMessage when the detail is null or empty.
									mPasswordErrorText
											.setVisibility(View.VISIBLE);
									if (e.getDetailMessage() != null
											&& !"".equals(e.getDetailMessage())) {
										mPasswordErrorText.setText(e
												.getDetailMessage());
									} else {
										mPasswordErrorText.setText(e
												.getMessage());
									}
								} catch (ConnectionException e) {
									mPasswordErrorText
											.setVisibility(View.VISIBLE);
									if (e.getDetailMessage() != null
											&& !"".equals(e.getDetailMessage())) {
										mPasswordErrorText.setText(e
												.getDetailMessage());
									} else {
										mPasswordErrorText.setText(e
												.getMessage());
									}
								}
							}
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel must re-enable dismissal too, or the dialog would stay on
							// screen.
							resetDismiss();
							dialog.dismiss();
						}
					});
			mPasswordDialog = builder.create();
		}

		/**
		 * The error line is hidden again on each showing, so a message from an earlier attempt
		 * does not carry over.
		 */
		protected void showLoginDialog(Cert userCert) {

			mLoginCert = userCert;
			mPasswordDialog.show();
			mPasswordErrorText.setVisibility(View.GONE);
			blockDismiss();
		}

		protected void afterLogin() {
		}

		/**
		 * Sets the private mShowing flag of the Dialog superclass to false through reflection.
		 * Dialog's dismiss returns early when that flag is false, so button clicks leave the
		 * dialog open. Any reflection failure is only printed.
		 */
		protected void blockDismiss() {

			try {
				Field field = mPasswordDialog.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(mPasswordDialog, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Restores mShowing to true so the next dismiss closes the dialog. It must be called
		 * before every intended dismiss after blockDismiss.
		 */
		protected void resetDismiss() {

			try {
				Field field = mPasswordDialog.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(mPasswordDialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applicant-details page. It checks name, mobile number, ID number and, for unit users, unit
	 * name, then runs the subclass's execute in a background task. Fields already known from the
	 * per-certificate config are filled in and locked.
	 */
	protected abstract class ApplyFragment extends BaseFragment {

		protected boolean isUnitUser = false;
		protected boolean focusError = false;

		protected TableRow mUserTypeRow;

		protected TableRow mUnitNameRow;

		protected EditText mFullNameText;
		protected EditText mUnitNameText;
		protected EditText mPhoneNumberText;
		protected EditText mIdentityCardText;

		protected String unitName;
		protected String phoneNumber;
		protected String identityCard;

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// initMainView must set mMainView, because every lookup below reads from it.
			initMainView(inflater, container);
			mFullNameText = (EditText) mMainView.findViewById(R.id.et_fullname);
			mPhoneNumberText = (EditText) mMainView
					.findViewById(R.id.et_phone_number);
			mIdentityCardText = (EditText) mMainView
					.findViewById(R.id.et_identitycard);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);

			mUserTypeRow = (TableRow) mMainView
					.findViewById(R.id.row_user_type);
			mUnitNameRow = (TableRow) mMainView.findViewById(R.id.tr_unitname);
			mUnitNameText = (EditText) mMainView.findViewById(R.id.et_unitname);

			reloadPage();

			return mMainView;
		}

		protected abstract void initMainView(LayoutInflater inflater,
				ViewGroup container);

		/**
		 * The unit name comes from the app property unit_name. If that is empty and certCN is set,
		 * it comes from the preferences named by certCN. An empty result shows the personal/unit
		 * choice row. The value "个人" hides both rows and marks a personal user. Any other value
		 * marks a unit user and shows it locked.
		 */
		public void reloadPage() {

			unitName = mApplication.getProperty("unit_name");
			// Stored phone and ID values are filled in and disabled, so validate skips them.
			// Missing values are cleared and left editable.
			if (certCN != null && !"".equals(certCN)) {
				phoneNumber = ConfigUtil.getString(mContext, certCN, "OPERATORPHONE");
				if (phoneNumber != null && !"".equals(phoneNumber)) {
					mPhoneNumberText.setText(phoneNumber);
					mPhoneNumberText.setEnabled(false);
				} else {
					mPhoneNumberText.setText("");
					mPhoneNumberText.setEnabled(true);
				}
				identityCard = ConfigUtil.getString(mContext, certCN, "IDENTITYCARD");
				if (identityCard != null && !"".equals(identityCard)) {
					mIdentityCardText.setText(identityCard);
					mIdentityCardText.setEnabled(false);
				} else {
					mIdentityCardText.setText("");
					mIdentityCardText.setEnabled(true);
				}
				if (unitName == null || "".equals(unitName)) {
					unitName = ConfigUtil.getString(mContext, certCN, "unitName");
				}
			}

			if (unitName == null || "".equals(unitName)) {
				mUserTypeRow.setVisibility(View.VISIBLE);
				mUnitNameText.setText("");
				mUnitNameText.setEnabled(true);
			} else {
				if ("个人".equals(unitName)) {
					isUnitUser = false;
					mUserTypeRow.setVisibility(View.GONE);
					mUnitNameRow.setVisibility(View.GONE);
				} else {
					isUnitUser = true;
					mUserTypeRow.setVisibility(View.GONE);
					mUnitNameRow.setVisibility(View.VISIBLE);
					mUnitNameText.setText(unitName);
					mUnitNameText.setEnabled(false);
					mUnitNameText.setSingleLine(false);
				}
			}
		}

		/**
		 * Radio buttons for personal or unit account set isUnitUser, which decides whether
		 * validate checks the unit name.
		 */
		@Override
		public void onClick(View view) {
			super.onClick(view);
			switch (view.getId()) {
			case R.id.rb_personal_account:
				isUnitUser = false;
				mUnitNameRow.setVisibility(View.GONE);
				break;
			case R.id.rb_unit_account:
				isUnitUser = true;
				mUnitNameRow.setVisibility(View.VISIBLE);
				break;
			}
		}

		/**
		 * Does nothing when validation fails. Otherwise execute runs in the background; on success
		 * afterSuccess runs, and on failure the most specific message for the exception type is
		 * shown.
		 */
		public void nextPage() {

			if (validate()) {
				TaskManager.getManager().submit(new Task() {

					@Override
					protected void onBegin() {
						super.onBegin();
						startLoading("提交中，请稍候...");
					}

					@Override
					protected int doBackground() throws Exception {
						ApplyFragment.this.execute();
						return RESULT_SUCCESS;
					}

					@Override
					protected void onSuccess() {
						stopLoading();
						afterSuccess();
					}

					@Override
					protected void onException(Exception e) {
						stopLoading();
						if (e instanceof PasswordWithRetryTimesException) {
							showErrorMessage(null, e.getMessage());
						} else if (e instanceof LoginException) {
							// For login failures the detail message is also passed to publishError
							// with code 0, falling back to getMessage when the detail is null or
							// empty.
							LoginException ex = (LoginException) e;
							showErrorMessage(null, ex.getDetailMessage());
							if (ex.getDetailMessage() != null
									&& !"".equals(ex.getDetailMessage())) {
								publishError(0, ex.getDetailMessage());
							} else {
								publishError(0, e.getMessage());
							}
						} else if (e instanceof OnlineException) {
							showErrorMessage(null,
									((OnlineException) e).getDetailMessage());
						} else {
							showErrorMessage(null, e.getMessage());
						}
					}
				});
			}
		}

		protected abstract void execute() throws Exception;

		protected abstract void afterSuccess();

		/**
		 * Checks fields in order and stops at the first failure, highlighting and focusing it.
		 * Disabled fields are read but not checked. Fields that pass get the normal background
		 * again. The values are copied into fullName, phoneNumber, identityCard and unitName for
		 * execute to use.
		 */
		protected boolean validate() {

			focusError = true;
			mErrorMessageText.setVisibility(View.GONE);
			fullName = mFullNameText.getText().toString();
			if (mFullNameText.isEnabled()) {
				if (!RegexUtil.checkFullName(fullName)) {
					showErrorMessage(mFullNameText, "姓名只能由25位以内的中文字符或50位以内的英文字符组成");
					return false;
				} else {
					mFullNameText.setBackgroundResource(R.drawable.bg_edit);
				}
			}

			phoneNumber = mPhoneNumberText.getText().toString();
			if (mPhoneNumberText.isEnabled()) {
				if (!RegexUtil.checkMobile(phoneNumber)) {
					showErrorMessage(mPhoneNumberText, "请输入正确的手机号码");
					return false;
				} else {
					mPhoneNumberText.setBackgroundResource(R.drawable.bg_edit);
				}
			}

			identityCard = mIdentityCardText.getText().toString();
			if (mIdentityCardText.isEnabled()) {
				if (!RegexUtil.checkIdentityCard(identityCard)) {
					showErrorMessage(mIdentityCardText, "请输入正确的身份证号码");
					return false;
				} else {
					mIdentityCardText.setBackgroundResource(R.drawable.bg_edit);
				}
			}

			if (isUnitUser && mUnitNameText.isEnabled()) {
				unitName = mUnitNameText.getText().toString();
				if (unitName == null || "".equals(unitName)) {
					showErrorMessage(mUnitNameText, "单位名称不能为空");
					return false;
				} else {
					mUnitNameText.setBackgroundResource(R.drawable.bg_edit);
				}
			}
			return true;
		}

		/**
		 * Overrides nothing in BaseFragment; this two-argument form also marks the given field
		 * red. A null field shows only the red message.
		 */
		protected void showErrorMessage(EditText errorText, String message) {

			mErrorMessageText.setVisibility(View.VISIBLE);
			mErrorMessageText.setTextColor(Color.RED);
			mErrorMessageText.setText(message);

			if (errorText != null) {
				errorText.setBackgroundResource(R.drawable.bg_edit_error);
				if (focusError) {
					errorText.requestFocus();
					errorText.selectAll();
				}
			}
		}
	}

	/**
	 * Verification-code page. On creation it loads the operator phone number and requests a code,
	 * which also starts a 60-second countdown. The retry button appears when the countdown ends,
	 * and submitting runs the subclass's execute in the background.
	 */
	protected abstract class ValidateFragment extends BaseFragment {		

		protected TextView mPhoneText;
		protected TextView mTimerText;
		protected RelativeLayout mTimerLayout;
		protected Button mNextButton;
		protected Button mRetryButton;

		protected EditText mValidatorText;
		protected String checkCode;
		protected Task recountTask;

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mMainView = inflater.inflate(R.layout.validate, container, false);
			mPhoneText = (TextView) mMainView.findViewById(R.id.tv_phone);
			mTimerText = (TextView) mMainView.findViewById(R.id.tv_timer);
			mTimerLayout = (RelativeLayout) mMainView.findViewById(R.id.ll_timer);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);
			mRetryButton = (Button) mMainView.findViewById(R.id.bt_retry);
			mNextButton = (Button) mMainView.findViewById(R.id.bt_next);

			mValidatorText = (EditText) mMainView
					.findViewById(R.id.et_validator);
			initMessage();
			getValidator();
			return mMainView;
		}

		/**
		 * The code request and the countdown are submitted as separate tasks, so the timer starts
		 * without waiting for the request to finish.
		 */
		public void getValidator() {

			TaskManager.getManager().submit(new Task() {

				@Override
				protected void onBegin() {
					super.onBegin();
					hideErrorMessage();
				}

				@Override
				protected int doBackground() throws Exception {
					enroll.getCkeckCode(acceptNo);
					return RESULT_SUCCESS;
				}

				@Override
				protected void onException(Exception e) {
					super.onException(e);
					showErrorMessage(e);
				}
			});
			startTimer();
		}

		/**
		 * Counts 60 down to 1, one step per second, and updates the label through onProgress. A
		 * cancelled task stops early with RESULT_CANCELED and never shows the retry button.
		 */
		public void startTimer() {

			recountTask = new Task() {

				@Override
				protected void onBegin() {
					super.onBegin();
					mTimerLayout.setVisibility(View.VISIBLE);
					mRetryButton.setVisibility(View.GONE);
					mTimerText.setText("60");
					hideErrorMessage();
				}

				@Override
				protected int doBackground() throws Exception {
					for (int recount = 60; recount > 0; recount--) {
						if (isCanceled()) {
							return Task.RESULT_CANCELED;
						}
						publishProgress(recount, 1);
						Thread.sleep(1000);
					}
					return RESULT_SUCCESS;
				}

				@Override
				protected void onProgress(int progress, int step) {
					super.onProgress(progress, step);
					mTimerText.setText(progress + "");
				}

				@Override
				protected void onSuccess() {
					super.onSuccess();
					hideErrorMessage();
					mTimerLayout.setVisibility(View.GONE);
					mRetryButton.setVisibility(View.VISIBLE);
				}
			};
			TaskManager.getManager().submit(recountTask);
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			switch (view.getId()) {
			case R.id.bt_retry:
				getValidator();
				break;
			}
		}

		public void nextPage() {
			doSubmit();
		}

		/**
		 * Calls BaseFragment.nextPage, which does nothing. An empty code is rejected before any
		 * network call. The next button is disabled while the task runs and enabled again only on
		 * failure, so success hands control to afterSuccess.
		 */
		public void doSubmit() {

			super.nextPage();
			// 隐藏错误信息
			hideErrorMessage();

			checkCode = mValidatorText.getText().toString();
			if (checkCode == null || "".equals(checkCode)) {
				showErrorMessage("验证码不能为空");
				return;
			}

			TaskManager.getManager().submit(new Task() {
				@Override
				protected void onBegin() {
					super.onBegin();
					startLoading("验证中，请稍候...");
					mNextButton.setEnabled(false);
				}

				@Override
				protected int doBackground() throws Exception {
					ValidateFragment.this.execute();
					return RESULT_SUCCESS;
				}

				@Override
				protected void onSuccess() {
					super.onSuccess();
					stopLoading();
					afterSuccess();
				}

				@Override
				protected void onException(Exception e) {
					super.onException(e);
					mNextButton.setEnabled(true);
					showErrorMessage(e);
					stopLoading();
					afterException();
				}
			});
		}

		/**
		 * Hook run after a failed submit; it does nothing here.
		 */
		protected void afterException() {

		}

		protected abstract void execute() throws Exception;

		protected abstract void afterSuccess();

		/**
		 * Requests the OperatorPhone item of the application data and shows the first entry's
		 * column data. The response must hold at least one entry for onSuccess to read index 0.
		 */
		protected void initMessage() {

			TaskManager.getManager().submit(new Task() {

				private List<ApplyData> applyDatas;

				@Override
				protected int doBackground() throws Exception {
					ApplyDataResponse applyData = enroll.getApplyData(acceptNo,
							"OperatorPhone");
					applyDatas = applyData.getApplyDatas();
					return RESULT_SUCCESS;
				}

				@Override
				protected void onSuccess() {
					super.onSuccess();
					mPhoneText.setText("验证码已发至您的手机："
							+ applyDatas.get(0).getColumnData());
				}
			});
		}
	}

	/**
	 * Shows resultMessage. The clear button finishes the activity, and the refresh button checks
	 * the status again and leaves this page if the status has moved on.
	 */
	class ResultFragment extends BaseFragment {

		protected TextView mResultText;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mMainView = inflater.inflate(R.layout.regist_result, container,
					false);
			mResultText = (TextView) mMainView.findViewById(R.id.tv_result);
			reloadPage();
			return mMainView;
		}

		@Override
		public void reloadPage() {

			mResultText.setText(resultMessage);
			// Once completed is true the refresh button is hidden; it is never shown again by this
			// code.
			if (completed) {
				mMainView.findViewById(R.id.bt_refresh).setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			switch (view.getId()) {
			case R.id.bt_clear:
				BaseFragmentActivity.this.finish();
				break;
			case R.id.bt_refresh:
				refreshAcceptStatus();
				break;
			}
		}

		protected void refreshAcceptStatus() {

			TaskManager.getManager().submit(new Task() {

				protected void onBegin() {
					startLoading("刷新中，请稍候...");
					super.onBegin();
				};

				@Override
				protected int doBackground() throws Exception {
					
					// If acceptNo is known, checkAcceptNo recomputes targetPage. If not, only the
					// enrollment client and serialNumber are rebuilt and targetPage keeps its
					// previous value.
					if (acceptNo != null && !"".equals(acceptNo)) {
						checkAcceptNo();
					} else {
						initContent();
					}
					return RESULT_SUCCESS;
				}

				@Override
				protected void onSuccess() {
					super.onSuccess();
					stopLoading();
					// The page stays here and is reloaded only when the status still maps to
					// RESULT_PAGE. Going back to START also clears the preferences file named by
					// configFile.
					if (!RESULT_PAGE.equals(targetPage)) {
						if (START_PAGE.equals(targetPage)) {
							ConfigUtil.clearConfig(mContext, configFile);
						}
						changePage(targetPage, FORWARD);
					} else {
						reloadPage();
					}
				}

				@Override
				protected void onException(Exception e) {
					super.onException(e);
					stopLoading();
					mResultText.setText("状态刷新失败！原因：" + e.getMessage());
				}
			});
		}
	}

	/**
	 * Lists the charge plans in planInfos as radio buttons, records the chosen plan, and on next
	 * applies it, paying through Alipay when the charge is above zero. It then re-checks the
	 * status to choose the following page. It keeps its own mMainView, which hides the
	 * BaseFragment field.
	 */
	protected class ChoosePaymentFragment extends BaseFragment {

		private View mMainView;
		private TextView messageText;
		private String planID;
		private String charges;

		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		};

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mMainView = inflater
					.inflate(R.layout.choose_payment, container, false);
			messageText = (TextView) mMainView.findViewById(R.id.tv_message);
			mErrorMessageText = (TextView) mMainView
					.findViewById(R.id.tv_error_message);
			messageText.setText("请选择证书的有效期限");
			reloadPage();

			return mMainView;
		}

		public void reloadPage() {

			if (planInfos != null && planInfos.size() > 0) {

				RadioGroup rechargeGroup = (RadioGroup) mMainView
						.findViewById(R.id.choose_recharge);

				// Each call rebuilds the group's buttons, whose IDs are the list indexes. A
				// charges value that is not numeric makes parseDouble throw.
				rechargeGroup.clearCheck();
				rechargeGroup.removeAllViews();
				// Clearing planID forces a new choice after every reload, because the choice is
				// recorded only in the button click listeners.
				planID = null;
				for (int index = 0; index < planInfos.size(); index++) {
					final PlanInfo planInfo = planInfos.get(index);
					RadioButton rechargeBox = new RadioButton(mContext);
					rechargeBox.setId(index);
					RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.MATCH_PARENT,
							RadioGroup.LayoutParams.MATCH_PARENT);
					layoutParams.topMargin = 10;
					rechargeBox.setLayoutParams(layoutParams);
					rechargeBox.setButtonDrawable(R.drawable.checkbox_selector);

					// The unit label defaults to years; D becomes days and M becomes months, with
					// case ignored.
					String timeUnit = "年";
					String validTimeUnit = planInfo.getValidTimeUnit();
					if ("D".equalsIgnoreCase(validTimeUnit)) {
						timeUnit = "天";
					}
					if ("M".equalsIgnoreCase(validTimeUnit)) {
						timeUnit = "个月";
					}
					if (Double.parseDouble(planInfo.getCharges()) == 0d) {
						rechargeBox.setText("  免费试用"
								+ planInfo.getValidTime() + timeUnit);
					} else {
						rechargeBox.setText("  " + planInfo.getCharges() + "元/"
								+ planInfo.getValidTime() + timeUnit);
					}
					rechargeBox.setTextColor(getResources().getColor(R.color.black));
					rechargeBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							planID = planInfo.getPlanID();
							charges = planInfo.getCharges();
						}
					});
					rechargeGroup.addView(rechargeBox);
				}
			}
		}

		/**
		 * A plan must be chosen first. For example, charges "0" skips payment and goes straight to
		 * checkAcceptNo, while "12.5" calls alipay with 12.5f and sets the _PAID flag when the
		 * result succeeds.
		 */
		public void nextPage() {

			if (planID == null || "".equals(planID)) {
				Toast.makeText(mContext, "请至少选择一项", Toast.LENGTH_LONG).show();
			} else {
				TaskManager.getManager().submit(new Task() {

					private Handler handler;

					protected void onBegin() {
						super.onBegin();
						// The handler is created in onBegin, the same callback that opens the
						// loading dialog, so it is bound to that thread. It is then passed to the
						// payment call.
						handler = new Handler();
						startLoading("提交中，请稍候...");
					};

					@Override
					protected int doBackground() throws Exception {
						// Cleared first so that a message set by checkAcceptNo can be told apart
						// from no message. If none is set and the result page is chosen, onSuccess
						// fills in the payment-success text.
						resultMessage = null;
						enroll.applyChargePlan(acceptNo, planID);
						if (Double.parseDouble(charges) > 0d) {
							Result result = enroll.alipay(handler, acceptNo,
									Float.parseFloat(charges), 0f);
							if (result.isSuccess()) {
								ConfigUtil.putString(mContext, "config", acceptNo + "_PAID", "true");
							}
						}
						checkAcceptNo();
						return RESULT_SUCCESS;
					}

					@Override
					protected void onSuccess() {
						super.onSuccess();
						stopLoading();
						if (RESULT_PAGE.equals(targetPage) && resultMessage == null) {
							resultMessage = "缴费成功！请等待管理员审核。";
						}
						changePage(targetPage, FORWARD);
					}

					@Override
					protected void onException(Exception e) {
						super.onException(e);
						stopLoading();
						if (e instanceof OnlineException) {
							OnlineException ex = (OnlineException) e;
							Toast.makeText(
									mContext,
									"缴费方案未提交，原因：" + ex.getDetailMessage(),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mContext, "缴费方案提交失败，请稍后重试！",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}

	/**
	 * TextWatcher whose three callbacks do nothing, so subclasses override only the ones they
	 * need.
	 */
	protected class TextWatherAdapter implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}
}
