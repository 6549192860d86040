/*
 * Base for screens that need a login: it builds the layout, then either fills the content or, when
 * not logged in, clears cached files and database state and returns to the login screen.
 * Subclasses plug in through initLayout, initContent and the two login-only hooks.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.os.Bundle;

import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.db.DatabaseHelper;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.util.ConfigUtil;

import java.io.IOException;

public class MailBaseActivity extends BaseActivity {

	/** App */
	protected App mApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initLayout runs before mApplication is assigned, so overrides must not use it there. The
		// layout is set even when the user is sent to login.
		initLayout();
		mApplication = (App) getApplicationContext();
		// 判断是已经登录
		if(mApplication.isLogin()) {
			initContent();
		} else {
			closeAllActivity(false);
		}
	}
	

	/**
	 * 关闭所有Activity，并跳转到登录页面
	 * @param quit 是否退出
	 */
	protected void closeAllActivity(final boolean quit) {
		
		try {
			FileManager fm = new FileManager(this);
			fm.deleteFiles("cache");
			fm.deleteFiles("temp");
		} catch (IOException e) {
			// A file deletion failure is only logged, so the database cleanup and login redirect
			// still run.
			e.printStackTrace();
		}
		CacheManager.cleanDB();
		DatabaseHelper.closeDatabase();
		if(quit) {
			ConfigUtil.clearConfig(mApplication, "cache");
		}
		
		mApplication.setLogin(false);
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("quit", quit);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResumeIfLogin runs before the auto-logout check, so the hook can run on the same
		// resume that then logs out.
		if(mApplication.isLogin()) {
			onResumeIfLogin();
		}
		
		if(mApplication.isAutoLogout()) {
			closeAllActivity(false);
		} else {
			// 更新自动退出的起始时间
			mApplication.sendAutoLogoutAlerm();
		}
	}
	
	/**
	 * 已登录的情况下，onResume方法的操作，可重写
	 */
	protected void onResumeIfLogin() {
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// 判断是已经登录
		if(mApplication.isLogin()) {
			onRestoreIfLogin(savedInstanceState);
		}
	}
	
	/**
	 * 已登录的情况下，恢复状态时的操作，可重写
	 * @param savedInstanceState
	 */
	protected void onRestoreIfLogin(Bundle savedInstanceState) {
		
	}
	
}
