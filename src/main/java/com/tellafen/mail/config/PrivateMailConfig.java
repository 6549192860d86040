/*
 * Stores per-user mail settings in a SharedPreferences file whose name includes the current user:
 * contact last-update stamps, last login, a send error message, cache size limits, new-mail
 * polling, auto-download, signature and download path. The constructor picks the file from the
 * application's UserContext, and every settings getter and setter goes through prefs, so an
 * instance must be built while a user context exists. Each settings setter opens an editor, writes
 * one key and commits synchronously. Cache limits and the download path compute a default on every
 * read until a value has been stored.
 */
package com.tellafen.mail.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellafen.mail.App;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.util.SDCardInfo;

/**
 * 与邮件相关的私有配置信息类，利用Android的SharedPreferences实现
 */
public class PrivateMailConfig {

	/**
	 * The constructor appends an underscore and the user to this name, giving each user a separate
	 * file.
	 */
	private static final String PRIVATE_CONFIG_NAME = "com.tellafen.crypto.test_private_preferences";

	private static final float MAIL_CACHE_SCALE = 0.1f;

	private static final float DRAFT_CACHE_SCALE = 0.1f;
	
	private static final float TEMPLATE_CACHE_SCALE = 0.1f;

	private static final String KEY_CONTACTS_PUBLIC_LAST_UPDATE = "contacts.public.lastUpdate";

	private static final String KEY_CONTACTS_PRIVATE_LAST_UPDATE = "contacts.private.lastUpdate";

	private static final String KEY_LOGIN_LAST_TIME = "login.lastTime";

	private static final String KEY_MAIL_CACHE_LIMIT = "mail.cache.limit";

	private static final String KEY_DRAFT_CACHE_LIMIT = "draft.cache.limit";

	private static final String KEY_TEMPLATE_CACHE_LIMIT = "template.cache.limit";

	private static final String KEY_IS_CHECK_NEW_MAIL = "is.check.new.mail";

	private static final String KEY_NEW_MAIL_CHECK_CYCLE = "new.mail.check.cycle";

	private static final String KEY_IS_AUTO_DOWNLOAD_MAIL = "is.auto.download.mail";

	private static final String KEY_MAIL_SIGNATURE = "mail.signature";

	private static final String KEY_DOWNLOAD_PATH = "mail.download.path";

	private static final String KEY_SENDMAIL_ERROR = "sendmail.error";

	private FileManager fm;

	private Context context;

	private SharedPreferences prefs;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		// Replaces only the context; prefs keeps pointing at the file chosen in the constructor.
		this.context = context;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public FileManager getFm() {
		return fm;
	}

	public void setFm(FileManager fm) {
		this.fm = fm;
	}

	/**
	 * Casts the application context to App. With no UserContext, prefs stays null and any later
	 * settings getter or setter throws NullPointerException.
	 */
	public PrivateMailConfig(Context context) {
		this.context = context;
		App app = (App) this.context.getApplicationContext();
		UserContext uc = app.getUserContext();
		if (uc != null) {
			this.prefs = this.context.getSharedPreferences(PRIVATE_CONFIG_NAME
					+ "_" + uc.getUser(), Context.MODE_PRIVATE);
		} else {
			prefs = null;
		}
	}

	/**
	 * Returns an empty string until a stamp has been saved.
	 */
	public String getPublicContactsLastUpdate() {
		return this.prefs.getString(KEY_CONTACTS_PUBLIC_LAST_UPDATE, "");
	}

	public void setPublicContactsLastUpdate(String lastUpdate) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putString(KEY_CONTACTS_PUBLIC_LAST_UPDATE, lastUpdate);
		edit.commit();
	}

	public String getPrivateContactsLastUpdate() {
		return this.prefs.getString(KEY_CONTACTS_PRIVATE_LAST_UPDATE, "");
	}

	public void setPrivateContactsLastUpdate(String lastUpdate) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putString(KEY_CONTACTS_PRIVATE_LAST_UPDATE, lastUpdate);
		edit.commit();
	}

	public void setLastLoginTime(String lastTime) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putString(KEY_LOGIN_LAST_TIME, lastTime);
		edit.commit();
	}

	public String getLastLoginTime() {
		return this.prefs.getString(KEY_LOGIN_LAST_TIME, "");
	}

	public String getSendMailError() {
		return this.prefs.getString(KEY_SENDMAIL_ERROR, "");
	}

	public void setSendMailError(String errorMessage) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putString(KEY_SENDMAIL_ERROR, errorMessage);
		edit.commit();
	}

	/**
	 * A stored value, even 0, wins over the computed default; the default is recomputed on each
	 * call while the key is absent, so it follows the card's current size.
	 */
	public long getMailCacheLimit() {
		long limit = 0;
		if (this.prefs.contains(KEY_MAIL_CACHE_LIMIT)) {
			limit = this.prefs.getLong(KEY_MAIL_CACHE_LIMIT, 0);
		} else {
			SDCardInfo info = SDCardInfo.getSDCardInfo();
			// One tenth of getAllSize divided by 1048576, then truncated by the cast; a total of
			// 8589934592 gives about 858993459 / 1048576 ≈ 819.2, returned as 819.
			limit = (long) (info.getAllSize() * MAIL_CACHE_SCALE / 1048576f);
		}
		return limit;
	}

	public void setMailCacheLimit(long limit) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putLong(KEY_MAIL_CACHE_LIMIT, limit);
		edit.commit();
	}

	public long getDraftCacheLimit() {
		long limit = 0;
		if (this.prefs.contains(KEY_DRAFT_CACHE_LIMIT)) {
			limit = this.prefs.getLong(KEY_DRAFT_CACHE_LIMIT, 0);
		} else {
			SDCardInfo info = SDCardInfo.getSDCardInfo();
			// Unlike the mail limit, no division follows, so the default is one tenth of
			// getAllSize in that method's own units, truncated toward zero.
			limit = (long) (info.getAllSize() * DRAFT_CACHE_SCALE);
		}
		return limit;
	}

	public void setDraftCacheLimit(long limit) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putLong(KEY_DRAFT_CACHE_LIMIT, limit);
		edit.commit();
	}
	
	public long getTemplateCacheLimit(){
		long limit = 0;
		if (this.prefs.contains(KEY_TEMPLATE_CACHE_LIMIT)) {
			limit = this.prefs.getLong(KEY_TEMPLATE_CACHE_LIMIT, 0);
		} else {
			SDCardInfo info = SDCardInfo.getSDCardInfo();
			// Same rule as the draft default: a tenth of the total with no unit conversion.
			limit = (long) (info.getAllSize() * TEMPLATE_CACHE_SCALE);
		}
		return limit;
	}
	
	public void setTemplateCacheLimit(long limit) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putLong(KEY_TEMPLATE_CACHE_LIMIT, limit);
		edit.commit();
	}
	
	public boolean getIsCheckNewMail() {
		// Polling stays off until it is explicitly enabled.
		return this.prefs.getBoolean(KEY_IS_CHECK_NEW_MAIL, false);
	}

	public void setIsCheckNewMail(boolean isCheckNewMail) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putBoolean(KEY_IS_CHECK_NEW_MAIL, isCheckNewMail);
		edit.commit();
	}

	public long getNewMailCheckCycle() {
		// Returns 10 until a cycle has been stored.
		return this.prefs.getLong(KEY_NEW_MAIL_CHECK_CYCLE, 10);
	}

	public void setNewMailCheckCycle(long newMailCheckCycle) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putLong(KEY_NEW_MAIL_CHECK_CYCLE, newMailCheckCycle);
		edit.commit();
	}

	public boolean getIsAutoDownloadMail() {
		return this.prefs.getBoolean(KEY_IS_AUTO_DOWNLOAD_MAIL, false);
	}

	public void setIsAutoDownloadMail(boolean isAutoDownloadMail) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putBoolean(KEY_IS_AUTO_DOWNLOAD_MAIL, isAutoDownloadMail);
		edit.commit();
	}

	public void setMailSignature(String mailSignature) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putString(KEY_MAIL_SIGNATURE, mailSignature);
		edit.commit();
	}

	public String getMailSignature() {
		return this.prefs.getString(KEY_MAIL_SIGNATURE, "");
	}

	public void setDownloadPath(String downloadPath) {
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putString(KEY_DOWNLOAD_PATH, downloadPath);
		edit.commit();
	}

	/**
	 * Uses contains rather than the getString default, so a stored empty string comes back as is
	 * and only a missing key triggers the computed default.
	 */
	public String getDownloadPath() {
		String path;
		if (this.prefs.contains(KEY_DOWNLOAD_PATH)) {
			path = this.prefs.getString(KEY_DOWNLOAD_PATH, "");
		} else {
			path = getDefaultDownloadPath();
		}
		return path;
	}

	/**
	 * Starts from a literal path and keeps it if building the FileManager or asking it for the
	 * folder throws, because the exception is swallowed. It also replaces the fm field, so getFm
	 * afterwards returns the instance created here.
	 */
	private String getDefaultDownloadPath() {
		String path = "/sdcard/download";
		try {
			fm = new FileManager(context);
			path = fm.getFolderPath("download");
		} catch (Exception e) {

		}
		return path;
	}

}
