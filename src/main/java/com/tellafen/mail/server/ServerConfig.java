/*
 * Keeps one process-wide copy of the logged-in user's mail settings, held in a static field that
 * getConfig replaces and getInstance returns. Every caller shares that snapshot until getConfig
 * runs again. Each accessor reads straight through to the stored GetConfigResponse.
 */
package com.tellafen.mail.server;

import android.content.Context;

import com.tellafen.mail.server.response.GetConfigResponse;

/**
 * The server's mail settings for the logged-in user. getConfig fetches them (at login, off the UI
 * thread); getInstance hands out what was fetched last and fails when nothing was.
 */
public class ServerConfig {

	private static ServerConfig instance;

	private GetConfigResponse config;

	private ServerConfig(GetConfigResponse config) {
		this.config = config;
	}

	public static ServerConfig getConfig(Context context) throws Exception {
		// The field is assigned only after ServerManager returns, so a fetch that throws leaves
		// the previous instance in place.
		instance = new ServerConfig(ServerManager.getManager(context).getConfig());
		return instance;
	}

	public static ServerConfig getInstance(Context context) throws Exception {
		if (instance == null)
			throw new Exception("没有服务器配置，请重新登录");
		return instance;
	}

	/**
	 * The accessors from here down add no logic: each forwards to the matching getter of the
	 * fetched response.
	 */
	public boolean isDisplayWord() {
		return config.isDisplayWord();
	}

	public boolean isAutoSign() {
		return config.isAutoSign();
	}

	public boolean isForceSign() {
		return config.isForceSign();
	}

	public boolean isAutoEnvelope() {
		return config.isAutoEnvelope();
	}

	public boolean isSmsChecked() {
		return config.isSmsChecked();
	}

	public int getAttachmentSize() {
		return config.getAttachmentSize();
	}

	public String getLastLoginDate() {
		return config.getLastLoginDate();
	}

	public String getSystemName() {
		return config.getSystemName();
	}

	public String getFootFirstLine() {
		return config.getFootFirstLine();
	}

	public String getFootSecondLine() {
		return config.getFootSecondLine();
	}

	public String getFootThirdLine() {
		return config.getFootThirdLine();
	}
}
