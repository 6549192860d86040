/*
 * Installs itself as the process-wide handler for uncaught exceptions. It writes each crash as a
 * text report under the app's files directory, then passes the exception on to the handler that
 * was installed before it. Reports accumulate there until a caller lists, reads, uploads or
 * deletes them. Uploading does not delete them, so clearing is a separate step.
 */
package com.tellafen.mail;

import android.content.Context;
import android.os.Build;

import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.BugReportRequest;
import com.tellafen.mail.util.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 异常捕获：未捕获的异常写成错误报告文件（设备信息和堆栈），下次启动时由登录界面列出、查看、发送或清除。
 * Reports are written only while the "bugreport" setting (错误报告) is "true".
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String CRASH_DIR = "crash";
	private static CrashHandler instance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// Skipping when this handler is already installed stops a second init from saving itself
		// as defaultHandler, which would make uncaughtException call itself endlessly.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The catch stops a failure while writing the report from blocking the hand-off below, so
		// the previous handler still runs.
		try {
			if ("true".equals(ConfigUtil.optString(mContext, "config", "bugreport", R.string.bugreport))) {
				saveCrashReport(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashReport(Throwable ex) throws Exception {
		StringWriter report = new StringWriter();
		PrintWriter writer = new PrintWriter(report);
		writer.println("time=" + new Date());
		writer.println("model=" + Build.MODEL);
		writer.println("sdk=" + Build.VERSION.SDK_INT);
		writer.println("release=" + Build.VERSION.RELEASE);
		ex.printStackTrace(writer);
		writer.close();
		// Year-first, fixed-width digits formatted with Locale.US make the names sort by text in
		// time order, which the oldest-first listing relies on.
		String name = "crash-" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".log";
		FileOutputStream out = new FileOutputStream(new File(getCrashDir(mContext), name));
		try {
			out.write(report.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static File getCrashDir(Context context) {
		File dir = new File(context.getFilesDir(), CRASH_DIR);
		dir.mkdirs();
		return dir;
	}

	/** The names of the stored reports, oldest first; empty when there are none. */
	public String[] getCrashReportFiles(Context context) {
		// File.list() returns null if the directory cannot be read, so callers test for null.
		String[] names = getCrashDir(context).list();
		if (names != null) {
			Arrays.sort(names);
		}
		return names;
	}

	/** The text of one stored report. */
	public String readCrashReport(Context context, String fileName) throws Exception {
		File file = new File(getCrashDir(context), fileName);
		// A single read may return fewer bytes than requested, so the loop repeats until the
		// buffer is full or the stream ends.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) break;
				off += n;
			}
		} finally {
			in.close();
		}
		return new String(data, "UTF-8");
	}

	/** Uploads every stored report through the mail server. */
	public void sendCrashReportsToServer(Context context) throws Exception {
		String[] names = getCrashReportFiles(context);
		// Reports are uploaded one at a time. An exception from reading or sending stops the loop
		// and propagates, and no report is deleted here.
		if (names == null) return;
		for (String name : names) {
			BugReportRequest request = new BugReportRequest();
			request.setFileName(name);
			request.setContent(readCrashReport(context, name));
			ServerManager.getManager(context).bugReport(request);
		}
	}

	public void clearCrashReports(Context context) {
		String[] names = getCrashReportFiles(context);
		if (names == null) return;
		for (String name : names) {
			new File(getCrashDir(context), name).delete();
		}
	}
}
