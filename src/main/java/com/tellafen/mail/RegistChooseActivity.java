/*
 * Screen with two buttons, register and find back, each opening its own activity through
 * startAnimActivity. Its look comes from files in the app's image folder: a background image, a
 * logo, and a button color looked up in the update JSON list.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tellafen.mail.cache.file.FileManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistChooseActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_choose);
		// Every skin step shares one try block, so the first exception skips all later steps. For
		// example, an invalid color string leaves both buttons with their layout colors.
		try {
			FileManager fm = new FileManager();
			String imageRoot = fm.getImageFolder(this);
			findViewById(R.id.main_layout).setBackground(Drawable.createFromPath(imageRoot + "/sysconfig.mobile.skin.loginBG"));
			// 设置logo
			ImageView iv = (ImageView) findViewById(R.id.login_logo);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Bitmap bm = BitmapFactory.decodeFile(imageRoot+ "/sysconfig.mobile.skin.loginLogo");
			iv.setImageBitmap(bm);
			JSONArray array = fm.getFileJsonString(imageRoot + "/update");
			String rgb = "#94b528";
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				if(json.getString("name").equals("sysconfig.mobile.skin.loginBtnColor")) {
					// The color is read from the entry's url field. The first matching entry wins,
					// and #94b528 is kept when none matches.
					rgb = json.getString("url");
					break;
				}
			}
			findViewById(R.id.bt_regist).setBackgroundColor(Color.parseColor(rgb));
			findViewById(R.id.bt_findback).setBackgroundColor(Color.parseColor(rgb));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.bt_regist:
			intent = new Intent(mContext, RegistNewActivity.class);
			break;
		case R.id.bt_findback:
			intent = new Intent(mContext, FindBackEmailActivity.class);
			break;
		}
		if (intent != null) {
			startAnimActivity(intent, 1);
			mApplication.pushActivity(this);
		}
	}
}
