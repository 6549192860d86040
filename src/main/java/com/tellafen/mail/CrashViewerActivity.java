/*
 * Loads the named report through the shared CrashHandler into a single text view. If reading
 * fails, it shows an error line with the name instead.
 */
package com.tellafen.mail;

import android.os.Bundle;
import android.widget.TextView;

/**
 * 查看一份错误报告（extra "crashFileName"）。
 */
public class CrashViewerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
		initTitle("错误报告", "返回");
		initContent();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.crash_viewer);
	}

	@Override
	protected void initContent() {
		String fileName = getIntent().getStringExtra("crashFileName");
		TextView content = (TextView) findViewById(R.id.tv_content);
		try {
			// A missing extra also ends up in the catch, because new File with a null child throws
			// NullPointerException.
			content.setText(CrashHandler.getInstance().readCrashReport(this, fileName));
		} catch (Exception e) {
			content.setText("无法读取错误报告：" + fileName);
		}
	}
}
