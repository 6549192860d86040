/*
 * Collects a phone number, checks it locally, then asks the server with it in a background task
 * and, if the server's answer is null, opens FindBackCodeActivity with the number. onCreate builds
 * the views, adds the focus listener, creates the single reusable task and sets the title.
 * Pressing bt_next runs checkphone, which stores the entered number in phoneNumber; the task reads
 * that field on its background step. A non-null answer only shows a toast, and a failed call shows
 * the exception's message.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.RegexUtil;
import com.tellafen.mail.util.StringUtil;

/**
 * 忘记账号－－输入绑定手机号页面
 *
 */

public class FindBackPhoneActivity extends BaseActivity {
	private EditText phoneText;// 输入框
	private ImageView phoneImage;// 标识
	private TextView phoneMsg;// 错误提示
	private String phoneNumber;// 输入的手机号码
	/**
	 * Built once in initTasks and submitted again on each valid bt_next press through
	 * trySubmitIfNotRunning.
	 */
	private Task getQuestionTask;// 提交任务

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* 初始化布局 */
		initLayout();

		/* 初始化内容 */
		initContent();

		/* 初始化任务 */
		initTasks();

		/* 初始化标题 */
		initTitle("忘记账号", "返回");
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.findback_phone);

		phoneImage = (ImageView) findViewById(R.id.iv_phone);
		phoneText = (EditText) findViewById(R.id.et_phone);
		phoneMsg = (TextView) findViewById(R.id.tv_phonemsg);
	}

	@Override
	protected void initContent() {
		phoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus only clears the error text and icon; losing focus does not check
				// the number again.
				if (hasFocus) {
					phoneMsg.setVisibility(View.INVISIBLE);
					phoneImage.setImageResource(R.drawable.icon_phone_focused);
				}
			}
		});
	}

	protected void initTasks() {
		getQuestionTask = new Task() {
			String question;

			@Override
			protected void onBegin() {
				super.onBegin();
				// 显示加载指示器...
				startLoading("验证中，请稍候...");
			}

			@Override
			protected int doBackground() throws Exception {
				// Reads phoneNumber as checkphone last stored it, so the number must be checked
				// before the task is submitted.
				question = ServerManager.getManager(mContext).getBindCodeByPhone(phoneNumber,
						null);
				return RESULT_SUCCESS;

			}

			@Override
			protected void onSuccess() {
				// 停止加载指示器
				stopLoading();

				// The null answer decides the page: null moves on to the code page, anything else
				// keeps the user here with a toast.
				if (question == null) {
					Intent intent = new Intent(mContext, FindBackCodeActivity.class);
					intent.putExtra("phoneNumber", phoneNumber);
					startAnimActivity(intent, 1);
					// Registers this page with the application after the next page starts, which
					// was opened with request code 1.
					mApplication.pushActivity(FindBackPhoneActivity.this);
				} else {
					Toast.makeText(mContext, "请回答密保问题", Toast.LENGTH_LONG)
							.show();
				}

			}

			@Override
			protected void onException(Exception e) {
				// 停止加载指示器
				stopLoading();

				// 发生系统异常时，提示异常消息
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		};
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_next:// 下一步
			if (checkphone()) {
				TaskManager.getManager().trySubmitIfNotRunning(getQuestionTask);
			}

			break;

		default:
			break;
		}
	}

	/* 检查页面 */
	private boolean checkphone() {
		boolean isRight = false;
		// Saved in the field rather than a local because the background task reads it later.
		phoneNumber = phoneText.getText().toString();
		if (StringUtil.isNullOrEmpty(phoneNumber)) {
			showMessage(phoneMsg, "请输入手机号码", phoneImage);
		} else if (!RegexUtil.checkMobile(phoneNumber)) {
			showMessage(phoneMsg, "请输入正确的手机号码", phoneImage);
		} else {
			isRight = true;
		}
		return isRight;
	}

	/* 用于显示输入错误 */
	private void showMessage(TextView targetMsg, String message, ImageView errorImage) {
		targetMsg.setVisibility(View.VISIBLE);
		if (!StringUtil.isNullOrEmpty(message)) {
			targetMsg.setText(message);
		}

		// Every call here passes phoneImage, so errors always show the invalid icon and red text;
		// the blue branch only runs for a null image.
		if (errorImage != null) {
			errorImage.setImageResource(R.drawable.icon_invalid);
			targetMsg.setTextColor(Color.RED);
		} else {
			targetMsg.setTextColor(getResources().getColor(R.color.text_blue));
		}
	}
}
