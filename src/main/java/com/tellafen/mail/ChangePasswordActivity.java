/*
 * Screen that lets the signed-in user change the PIN of their signing device. Three password
 * fields each carry a validator that checks the input and shows an inline message. The confirm
 * button runs the validators in order and submits a background task only if all of them pass. The
 * task checks the old password against the PIN held in the user context, changes it on the device
 * and stores the new PIN back. It then reports through onSuccess or onException on the same
 * fields. The validators write oldPass and newPass as a side effect, so those fields hold the
 * values last validated.
 */
package com.tellafen.mail;

import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.ui.InputText;
import com.tellafen.mail.util.RegexUtil;
import com.tellafen.mail.util.StringUtil;
import com.tellafen.mail.util.Validator;

public class ChangePasswordActivity extends BaseActivity {
	
	private InputText oldPassText;
	private InputText newPassText;
	private InputText confirmPassText;
	private BottomButton confirmButton;
	private BottomButton cancelButton;
	
	private String oldPass;
	private String newPass;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initLayout();
		initContent();
		
		// initLayout sets animationQuit to false, so this later assignment is the one that stays
		// in effect.
		animationQuit = true;
	}
	
	protected void initLayout(){
		super.initLayout();
		setContentView(R.layout.change_password);
		initTitle("\u5bc6\u7801\u4fee\u6539", "\u8fd4\u56de");
		animationQuit = false;
		oldPassText = (InputText) findViewById(R.id.it_oldpass);
		newPassText = (InputText) findViewById(R.id.it_newpass);
		confirmPassText = (InputText) findViewById(R.id.it_confirmpass);
		confirmButton = (BottomButton) findViewById(R.id.bt_confirm);
		cancelButton = (BottomButton) findViewById(R.id.bt_clear);
	}
	
	protected void initContent() {
		super.initContent();
		
		// Each field is masked as a password. An empty field is reported before
		// RegexUtil.checkPassword decides whether the format is allowed.
		oldPassText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		oldPassText.setValidator(new Validator() {
			public boolean validate() {
				boolean ret = false;
				// Stores the typed text in oldPass, which the background task later compares with
				// the stored PIN and passes to the device.
				oldPass = oldPassText.getText().toString();
				if (StringUtil.isNullOrEmpty(oldPass)) {
					oldPassText.showMessage("\u8bf7\u8f93\u5165\u65e7\u5bc6\u7801", true);
				} else if (!RegexUtil.checkPassword(oldPass)) {
					oldPassText.showMessage("\u5bc6\u7801\u53ea\u80fd\u7531\u82f1\u6587\u5b57\u6bcda\uff5ez\u3001\u6570\u5b570\uff5e9\u3001\u4e0b\u5212\u7ebf\u7ec4\u6210\uff0c\u957f\u5ea6\u4e3a4-32\u4f4d\u3002", true);
				} else {
					ret = true;
				}
				return ret;
			}
		});
		newPassText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPassText.setValidator(new Validator() {
			public boolean validate() {
				boolean ret = false;
				newPass = newPassText.getText().toString();
				if (StringUtil.isNullOrEmpty(newPass)) {
					newPassText.showMessage("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801", true);
				} else if (!RegexUtil.checkPassword(newPass)) {
					newPassText.showMessage("\u5bc6\u7801\u53ea\u80fd\u7531\u82f1\u6587\u5b57\u6bcda\uff5ez\u3001\u6570\u5b570\uff5e9\u3001\u4e0b\u5212\u7ebf\u7ec4\u6210\uff0c\u957f\u5ea6\u4e3a4-32\u4f4d\u3002", true);
				} else {
					ret = true;
				}
				return ret;
			}
		});
		
		confirmPassText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPassText.setValidator(new Validator() {
			public boolean validate() {
				boolean ret = false;
				String confirmPass = confirmPassText.getText().toString();
				if (StringUtil.isNullOrEmpty(confirmPass)) {
					confirmPassText.showMessage("\u8bf7\u786e\u8ba4\u65b0\u5bc6\u7801", true);
				} else if (!confirmPass.equals(newPass)) {
					confirmPassText.showMessage("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4", true);
				} else {
					ret = true;
				}
				return ret;
			}
		});
		
		confirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changePassword();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				confirmQuit();
			}
		});
	}

	public void changePassword() {
		// Short-circuit && runs the validators left to right and stops at the first failure. Each
		// click therefore shows at most one field's message, and the confirm check only runs after
		// newPass has just been refreshed.
		if (oldPassText.validate() && newPassText.validate() && confirmPassText.validate()) {
			TaskManager.getManager().submit(new Task() {
				protected void onBegin() {
					startLoading("\u4fee\u6539\u4e2d\uff0c\u8bf7\u7a0d\u5019...");
				}
				protected int doBackground() throws Exception {
					
					UserContext uc = mApplication.getUserContext();
					// A mismatch with the stored PIN is raised as SetPasswordException so that
					// onException shows it under the old-password field.
					if(!oldPass.equals(uc.getUserPin())){
						throw new SetPasswordException(new Exception("\u65e7\u5bc6\u7801\u9519\u8bef"));
					}else{
						Device device = uc.getSignCert().getContainer().getDevice();
						try{
							device.setPassword(oldPass, newPass);
							// The stored PIN is updated only after the device accepts the change.
							// If setPassword throws, uc still holds the old PIN and the finally
							// block logs back in with it; on success it logs in with the new one.
							uc.setUserPin(newPass);
						}catch(Exception e){
							throw e;
						}finally{
							// make sure the device stays logged in with the current PIN
							if(!device.isLogined()){
								device.login(uc.getUserPin());
							}	
						}
					}
					// Holds the successful result for two seconds before returning RESULT_SUCCESS,
					// so the loading indicator stays up at least that long.
					Thread.sleep(2000);
					return RESULT_SUCCESS;
				}
				protected void onSuccess() {
					stopLoading();
					Toast.makeText(mContext, "\u5bc6\u7801\u4fee\u6539\u6210\u529f\uff01", Toast.LENGTH_LONG).show();
					confirmQuit();
				}
				protected void onException(Exception e) {
					stopLoading();
					if (e instanceof SetPasswordException) {
						SetPasswordException ex = (SetPasswordException) e;
						// Prefers the exception's detail message and falls back to getMessage only
						// when the detail is null or empty. Both go to the old-password field,
						// while any other exception type goes to the generic error tip.
						if (ex.getDetailMessage() == null || "".equals(ex.getDetailMessage())) {
							oldPassText.showMessage(ex.getMessage(), true);
						} else {
							oldPassText.showMessage(ex.getDetailMessage(), true);
						}
					} else {
						showErrorTip(e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Activity.onTouchEvent receives touches that no view consumed, so a touch-down on blank space
	 * hides the soft keyboard. The null checks skip this when nothing has focus or the focused
	 * view has no window token.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}
}
