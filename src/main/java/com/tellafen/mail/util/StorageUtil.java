/*
 * Chooses where the app keeps its files. When external storage is mounted, paths come from its
 * root; otherwise they come from the app's internal files directory. getStorageFilePath creates
 * the chosen directory if needed. getDownloadPath prefers a saved path that still exists before
 * falling back to PrivateMailConfig's default.
 */
package com.tellafen.mail.util;

import android.content.Context;
import android.os.Environment;

import com.tellafen.mail.config.PrivateMailConfig;

import java.io.File;

public class StorageUtil {

	/**
	 * 获得可用的数据存储位置
	 */
	public static String getAvalibleRootPath(Context context) {
		return isExternalStorageAvalible() ? Environment
				.getExternalStorageDirectory().toString() : context
				.getFilesDir().toString();
	}

	/***
	 * 获取数据文件存储目录
	 */
	public static String getStorageFilePath(Context context) {
		return isExternalStorageAvalible() ? getExternalFilePath()
				: getInternalFilePath(context);
	}

	/**
	 * 判断外部存储（如SD卡）是否可用
	 */
	public static boolean isExternalStorageAvalible() {
		String stage = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(stage);
	}

	// 获取手机的数据存储文件
	public static String getInternalFilePath(Context context) {
		// This path ends with a slash while getExternalFilePath's does not, so callers of
		// getStorageFilePath see different endings depending on the branch.
		File file = new File(context.getFilesDir() + "/");
		if (!file.exists())
			file.mkdirs();
		return context.getFilesDir() + "/";
	}

	// 获取sdcard数据存储文件
	public static String getExternalFilePath() {
		// Creates the tellafen folder under external storage on first use.
		File file = new File(Environment.getExternalStorageDirectory() + "/tellafen");
		if (!file.exists())
			file.mkdirs();
		return Environment.getExternalStorageDirectory() + "/tellafen";
	}

	/**
	 * 获得下载存储路径 ,先读取已保存的配置，如果没有或路径不存在，则使用PrivateMailConfig中的路径作为默认路径
	 */
	public static String getDownloadPath(Context ctx) {
		String path = ConfigUtil.getString(ctx, "config", "downloadPath");
		// A missing or empty setting, or one naming a path that no longer exists, falls through to
		// the default, which is returned without any existence check.
		if (path != null && !"".equals(path)) {
			File file = new File(path);
			if (file.exists()) {// 配置路径存在
				return path;
			}
		}
		PrivateMailConfig Config = new PrivateMailConfig(ctx);
		path = Config.getDownloadPath();
		return path;
	}
}
