/*
 * Persists four display strings taken from a ServerConfig, a system name and three footer lines,
 * in one app-wide SharedPreferences file and reads them back. saveServerConfig writes all four in
 * a single edit. Each getter falls back to a bundled string resource when its key has never been
 * saved.
 */
package com.tellafen.mail.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellafen.mail.R;
import com.tellafen.mail.server.ServerConfig;

/**
 * 与邮件相关的配置信息类，利用Android的SharedPreferences实现
 */
public class MailConfig {

	private static final String KEY_SERVER_SYSTEM_NAME = "server.systemName";

	private static final String KEY_SERVER_FOOT_FIRST_LINE = "server.footFirstLine";

	private static final String KEY_SERVER_FOOT_SECOND_LINE = "server.footSecondLine";

	private static final String KEY_SERVER_FOOT_THIRD_LINE = "server.footThirdLine";

	private Context context;

	private SharedPreferences prefs;

	public MailConfig(Context context) {
		this.context = context;
		// Fixed file name shared by every user, unlike the per-user file chosen in
		// PrivateMailConfig.
		this.prefs = context.getSharedPreferences(
				"com.tellafen.crypto.test_preferences", Context.MODE_PRIVATE);
	}

	public void saveServerConfig(ServerConfig config) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(KEY_SERVER_SYSTEM_NAME, config.getSystemName());
		edit.putString(KEY_SERVER_FOOT_FIRST_LINE, config.getFootFirstLine());
		edit.putString(KEY_SERVER_FOOT_SECOND_LINE, config.getFootSecondLine());
		edit.putString(KEY_SERVER_FOOT_THIRD_LINE, config.getFootThirdLine());
		// commit writes synchronously, so the values can be read as soon as this returns; a null
		// value from config removes its key, and the getter then returns the resource default
		// again.
		edit.commit();
	}

	public String getSystemName() {
		return this.prefs.getString(KEY_SERVER_SYSTEM_NAME,
				context.getString(R.string.server_system_name));
	}

	public String getFootFirstLine() {
		return this.prefs.getString(KEY_SERVER_FOOT_FIRST_LINE,
				context.getString(R.string.server_foot_first_line));
	}

	public String getFootSecondLine() {
		return this.prefs.getString(KEY_SERVER_FOOT_SECOND_LINE,
				context.getString(R.string.server_foot_second_line));
	}

	public String getFootThirdLine() {
		return this.prefs.getString(KEY_SERVER_FOOT_THIRD_LINE,
				context.getString(R.string.server_foot_third_line));
	}

}
