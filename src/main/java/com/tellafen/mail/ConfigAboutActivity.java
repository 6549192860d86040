/*
 * About screen under settings that shows the app's version name, read from the package manager,
 * and opens AboutDealActivity when the agreement text is tapped.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class ConfigAboutActivity extends ConfigActivity {

	private TextView versionName;
	private TextView agreementText;
	
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.config_about);
		initTitle("\u5173\u4e8e", "\u8bbe\u7f6e");
		versionName = (TextView) findViewById(R.id.app_versionname);
		agreementText = (TextView) findViewById(R.id.app_agreement);
	}
	
	protected void initContent() {
		super.initContent();
		String version = null;
        PackageManager packageManager = this.getPackageManager();
        try {
            // Looks up this app's own package with no extra flags. If the lookup fails, the stack
            // trace is printed and version stays null, yet it is still concatenated into the
            // label.
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName.setText("\u5b89\u5168\u90aeAndroid\u7248 " + version);
        agreementText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Intent dealIntent = new Intent(mContext, AboutDealActivity.class);
				startActivity(dealIntent);
			}
        });
	}

}
