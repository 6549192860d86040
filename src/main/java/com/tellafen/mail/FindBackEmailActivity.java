/*
 * First step of opening or binding the service: the user types an email address or a mobile
 * number, which checkEmailOrMobile validates and stores in email or mobilePhone. A Next click
 * chooses the task from which field was set. The email path calls getBindCode, which returns the
 * phone number the code was sent to. The phone path calls getBindCodeByPhone. Both tasks then open
 * FindBackCodeActivity with the contact details; in mode 2 they also forward certIndex and pwd
 * from this screen's intent.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.RegexUtil;
import com.tellafen.mail.util.StringUtil;

/**
 * 绑定安全邮，输入邮箱或手机号
 * 
 * @class FindBackEmailActivity
 * 
 */
public class FindBackEmailActivity extends BaseActivity {

	/**
	 * The same key reads this screen's mode and passes it on to FindBackCodeActivity.
	 */
	public static final String FLAG_ENTRY = "flag";
	private int flag = 1;

	private TextView dvShow;
	private ImageView emailImage;
	private AutoCompleteTextView emailText;
	private TextView phoneText;
	private TextView emailMsg;

	private Task findBackTask;
	private Task getQuestionTask;

	private String email;
	private String mobilePhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flag must be read before initContent and the title, which both change for mode 2.
		Intent intent = this.getIntent();
		if (intent != null)
			this.flag = intent.getIntExtra(FLAG_ENTRY, this.flag);

		initLayout();
		initContent();
		initTasks();
		if (flag == 1)
			initTitle("开通安全邮", "返回");
		else
			initTitle("绑定账号", "返回");
	}

	/**
	 * 初始化布局
	 */
	@Override
	protected void initLayout() {
		setContentView(R.layout.findback_email);

		this.emailImage = (ImageView) this.findViewById(R.id.iv_email);

		this.emailText = (AutoCompleteTextView) this
				.findViewById(R.id.et_email);
		this.phoneText = (TextView) this.findViewById(R.id.tv_phone);

		this.emailMsg = (TextView) this.findViewById(R.id.tv_emailmsg);

		this.dvShow = (TextView) this.findViewById(R.id.dv_show);
	}

	/**
	 * 初始化内容
	 */
	@Override
	protected void initContent() {
		// Mode 2 changes the prompt and hides the link to the phone-number screen.
		if (flag == 2) {
			dvShow.setText("请输入您的手机号或安全邮账号，以绑定账号");
			phoneText.setVisibility(View.GONE);
		}

		this.emailText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							emailMsg.setVisibility(View.INVISIBLE);
							emailImage
									.setImageResource(R.drawable.icon_email_focused);
						}
					}
				});

		// Replaces this screen with FindBackPhoneActivity by finishing it right after starting the
		// new one.
		this.phoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext,
						FindBackPhoneActivity.class);
				startActivity(intent);

				finish();
			}
		});
	}

	/**
	 * 初始化异步任务
	 */
	protected void initTasks() {
		this.findBackTask = new Task() {

			@Override
			protected void onBegin() {
				super.onBegin();

				startLoading("验证中，请稍候...");
			}

			@Override
			protected int doBackground() throws Exception {
				// The returned number is the one FindBackCodeActivity shows, masked to its last
				// four digits.
				mobilePhone = ServerManager.getManager(mContext)
						.getBindCode(email);
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				stopLoading();

				Intent intent = new Intent(mContext, FindBackCodeActivity.class);
				intent.putExtra("email", email);
				intent.putExtra("phoneNumber", mobilePhone);
				// This task forwards the flag only in mode 2, so in mode 1 the next screen falls
				// back to its own default of 1; getQuestionTask always forwards it.
				if (flag == 2) {
					intent.putExtra(FindBackEmailActivity.FLAG_ENTRY, flag);
					intent.putExtra("certIndex", getIntent().getIntExtra(
							"certIndex", 0));
					intent.putExtra("pwd", getIntent().getStringExtra("pwd"));
				}
				startAnimActivity(intent, 1);
				// This screen stays open and is handed to pushActivity; FindBackCodeActivity calls
				// finishAllActivity after a successful bind.
				mApplication.pushActivity(FindBackEmailActivity.this);
			}

			@Override
			protected void onException(Exception e) {
				stopLoading();

				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		};

		this.getQuestionTask = new Task() {
			@Override
			protected void onBegin() {
				super.onBegin();

				startLoading("验证中，请稍候...");
			}

			@Override
			protected int doBackground() throws Exception {
				ServerManager.getManager(mContext).getBindCodeByPhone(
						mobilePhone, null);
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				stopLoading();

				Intent intent = new Intent(mContext, FindBackCodeActivity.class);
				intent.putExtra(FLAG_ENTRY, flag);
				intent.putExtra("phoneNumber", mobilePhone);
				if (flag == 2) {
					intent.putExtra("certIndex", getIntent().getIntExtra(
							"certIndex", 0));
					intent.putExtra("pwd", getIntent().getStringExtra("pwd"));
				}
				startAnimActivity(intent, 1);
				mApplication.pushActivity(FindBackEmailActivity.this);
			}

			@Override
			protected void onException(Exception e) {
				stopLoading();

				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		};
	}

	/**
	 * 处理单击事件
	 * 
	 * @param v
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_next:
			if (checkEmailOrMobile()) {
				// mobilePhone is non-null only when the latest input matched the mobile pattern;
				// input that matches both patterns takes the phone path.
				if (this.mobilePhone != null) {
					TaskManager.getManager().trySubmitIfNotRunning(
							this.getQuestionTask);
				} else {
					TaskManager.getManager().trySubmitIfNotRunning(
							this.findBackTask);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 验证邮箱或者手机号
	 * 
	 * @return
	 */
	private boolean checkEmailOrMobile() {
		boolean result = false;
		String emailValue = this.emailText.getText().toString();

		// Empty input and input that is neither an email nor a mobile number show the same
		// message.
		if (StringUtil.isNullOrEmpty(emailValue)) {
			this.showMessage(this.emailMsg, "你输入手机号或者完整的邮箱账号",
					this.emailImage);
		} else {
			boolean isEmail = RegexUtil.checkEmail(emailValue);
			boolean isMobile = RegexUtil.checkMobile(emailValue);

			if (!isEmail && !isMobile) {
				this.showMessage(this.emailMsg, "你输入手机号或者完整的邮箱账号",
						this.emailImage);
			} else {
				this.emailMsg.setVisibility(View.INVISIBLE);
				this.emailImage
						.setImageResource(R.drawable.icon_email_focused);

				// Both fields are reassigned on every check, so a value left from an earlier
				// attempt cannot steer the choice of task.
				if (isEmail)
					this.email = emailValue;
				else
					this.email = null;

				if (isMobile)
					this.mobilePhone = emailValue;
				else
					this.mobilePhone = null;

				result = true;
			}
		}

		return result;
	}

	/**
	 * 显示消息
	 * 
	 * @param targetMsg
	 * @param message
	 * @param errorImage
	 */
	private void showMessage(TextView targetMsg, String message,
			ImageView errorImage) {
		// A non-null errorImage marks the input invalid with a red message. A null one uses blue
		// text. An empty message keeps the previous text.
		targetMsg.setVisibility(View.VISIBLE);

		if (!StringUtil.isNullOrEmpty(message))
			targetMsg.setText(message);
		if (errorImage != null) {
			errorImage.setImageResource(R.drawable.icon_invalid);
			targetMsg.setTextColor(Color.RED);
		} else {
			targetMsg.setTextColor(this.getResources().getColor(
					R.color.text_blue));
		}
	}
}
