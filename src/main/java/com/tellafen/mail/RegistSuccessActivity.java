/*
 * Shows the success screen for registration, binding or update, chosen by the "flag" extra
 * (default 1), with the account from the "email" extra. Confirm quits and opens the login screen.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** 显示注册成功、绑定成功或更新成功页面 */
public class RegistSuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_success);
		TextView dv_show = (TextView) findViewById(R.id.dv_show);
		int flag = getIntent().getIntExtra("flag", 1);
		// Flag 1 keeps the layout's own body text. A value other than 1 to 3 sets no title.
		if (flag == 1) {
			initTitle("注册成功", null);
		} else if (flag == 2) {
			initTitle("绑定成功", null);
			dv_show.setText("恭喜，您的账户绑定成功！");
		} else if (flag == 3) {
			initTitle("更新成功", null);
			dv_show.setText("恭喜，您的账号更新成功！");
		}
		String email = getIntent().getStringExtra("email");
		TextView emailText = (TextView) findViewById(R.id.tv_email);
		emailText.setText(email);

		mApplication.setDomainMap(null);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_confirm:
			confirmQuit();

			Intent intent = new Intent(mContext, LoginActivity.class);
			startActivity(intent);
			break;
		}
	}
}
