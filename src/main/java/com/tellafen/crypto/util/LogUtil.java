/*
 * Filters messages by one global level and sends each passing message both to the Android log and
 * to every registered output, prefixed with a level label. Lower level values let more through,
 * and the default LEVEL_NONE lets nothing through.
 */
package com.tellafen.crypto.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LogUtil {

	public static final int LEVEL_ALWAYS  = 0;
	public static final int LEVEL_DEBUG   = 1;
	public static final int LEVEL_INFO    = 2;
	public static final int LEVEL_ERROR   = 3;
	public static final int LEVEL_NONE    = 100;
	/**
	 * Shared by all callers; addOutput compares by reference, so adding the same listener twice
	 * still delivers each message to it once.
	 */
	private static List<LogOutput> outputs = new ArrayList<LogOutput>();
	private static int level = LEVEL_NONE;
	
	public static int getLevel() {
		return level;
	}
	
	public static void setLevel(int level) {
		LogUtil.level = level;
	}
	
	
	public static void addOutput(LogOutput out) {
		for (LogOutput o:outputs) {
			if (o == out) {
				return;
			}
		}
		outputs.add(out);
	}

	/**
	 * True when the message level is at or above the current level; with level set to 2 (INFO),
	 * info and error pass but debug does not.
	 */
	public static boolean checkLevel(int l) {
		return LogUtil.level <= l;
	}
	
	public static void info(String tag, String msg) {
		if (checkLevel(LEVEL_INFO)) {
			Log.i(tag, msg);
			for (LogOutput out:outputs) {
				out.Output("信息： " + tag + " - " + msg + "\n");
			}
		}
	}
	
	public static void error(String tag, String msg) {
		if (checkLevel(LEVEL_ERROR)) {
			Log.e(tag, msg);
			for (LogOutput out:outputs) {
				out.Output("错误： " + tag + " - " + msg + "\n");
			}
		}
	}
	
	public static void error(String tag, String msg, Throwable tr) {
		if (checkLevel(LEVEL_ERROR)) {
			Log.e(tag, msg, tr);
			for (LogOutput out:outputs) {
				// When the throwable has no message, the text "null" is written after the label.
				out.Output("错误： " + tag + " - " + msg + ",异常：" + tr.getMessage() + "\n");
			}
		}
	}
	
	public static void debug(String tag, String msg) {
		if (checkLevel(LEVEL_DEBUG)) {
			Log.d(tag, msg);
			for (LogOutput out:outputs) {
				out.Output("调试： " + tag + " - " + msg + "\n");
			}
		}
	}
	
	public interface LogOutput {
		public void Output(String msg);
	}
}
