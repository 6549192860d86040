package com.tellafen.mail.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.FileComparator;
import com.tellafen.mail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Files and folders of the file browser, attachment files and cache cleaning.
 */
public class FileUtil {

	/**
	 * Deletes a file, or a folder with all it holds. A path that does not exist is left alone.
	 */
	public static void deepDelete(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deepDelete(child.getAbsolutePath());
			}
		}
		if (!file.delete()) {
			throw new IOException("cannot delete " + path);
		}
	}

	public static boolean checkFileExists(String dir, String name) {
		return new File(dir, name).exists();
	}

	public static String combinePath(String dir, String name) {
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}

	/**
	 * The entries of a folder: folders first by name, then files newest first (FileComparator).
	 * Null if the folder cannot be listed.
	 */
	public static ArrayList<FileInfo> getFiles(Context context, String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<FileInfo> folders = new ArrayList<FileInfo>();
		ArrayList<FileInfo> plainFiles = new ArrayList<FileInfo>();
		for (File file : files) {
			FileInfo info = getFileInfo(file);
			(info.IsDirectory ? folders : plainFiles).add(info);
		}
		FileComparator comparator = new FileComparator();
		Collections.sort(folders, comparator);
		Collections.sort(plainFiles, comparator);
		folders.addAll(plainFiles);
		return folders;
	}

	private static FileInfo getFileInfo(File file) {
		FileInfo info = new FileInfo();
		info.name = file.getName();
		info.Path = file.getPath();
		info.IsDirectory = file.isDirectory();
		info.modifyTime = file.lastModified();
		info.Size = info.IsDirectory ? 0 : file.length();
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					info.FolderCount++;
				} else {
					info.FileCount++;
					info.Size += child.length();
				}
			}
		}
		return info;
	}

	/**
	 * Asks for a name and makes that folder in currentPath; on success handler gets message 0.
	 */
	public static void createDir(final Activity activity, final String currentPath, final Handler handler) {
		final View view = activity.getLayoutInflater().inflate(R.layout.file_create, null);
		new AlertDialog.Builder(activity).setTitle(R.string.file_create).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File dir = newFile(activity, currentPath, view);
						if (dir == null) {
							return;
						}
						if (dir.mkdir()) {
							handler.sendEmptyMessage(0);
						} else {
							Toast.makeText(activity, R.string.file_create_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Asks for a new name and renames the file; on success handler gets message 0.
	 */
	public static void renameFile(final Activity activity, final File file, final Handler handler) {
		final View view = activity.getLayoutInflater().inflate(R.layout.file_rename, null);
		((EditText) view.findViewById(R.id.file_name)).setText(file.getName());
		new AlertDialog.Builder(activity).setTitle(R.string.file_rename).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File target = newFile(activity, file.getParent(), view);
						if (target == null) {
							return;
						}
						if (file.renameTo(target)) {
							handler.sendEmptyMessage(0);
						} else {
							Toast.makeText(activity, R.string.file_rename_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** The file named in the dialog's field, or null (with a message) if empty or taken. */
	private static File newFile(Activity activity, String dir, View view) {
		String name = ((EditText) view.findViewById(R.id.file_name)).getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(activity, R.string.file_namecannotempty, Toast.LENGTH_SHORT).show();
			return null;
		}
		File file = new File(dir, name);
		if (file.exists()) {
			Toast.makeText(activity, R.string.file_exists, Toast.LENGTH_SHORT).show();
			return null;
		}
		return file;
	}

	/**
	 * Shows a file's size, time and path, or for a folder how many files and folders it holds.
	 */
	public static void viewFileInfo(Activity activity, File file) {
		FileInfo info = getFileInfo(file);
		View view = activity.getLayoutInflater().inflate(R.layout.file_info, null);
		((TextView) view.findViewById(R.id.file_size)).setText(StringUtil.getReadableSize(info.Size));
		((TextView) view.findViewById(R.id.file_lastmodified)).setText(new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(new Date(info.modifyTime)));
		((TextView) view.findViewById(R.id.file_contents)).setText(info.IsDirectory ? info.FileCount
				+ "个文件，" + info.FolderCount + "个文件夹" : info.Path);
		new AlertDialog.Builder(activity).setTitle(info.name).setView(view)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The icon of an APK file, or the app's own if it cannot be read.
	 */
	public static Drawable getApkIcon(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null && packageInfo.applicationInfo != null) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;
			return appInfo.loadIcon(pm);
		}
		return context.getResources().getDrawable(R.drawable.ic_launcher);
	}

	/**
	 * A local file path for a picked attachment: the file's own, the media store's, or else a
	 * copy of the content in the app's cache folder. Null if the content cannot be read.
	 */
	public static String getAttachmentPath(Activity activity, Uri uri, String contentType) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String path = cursor.getString(0);
					if (path != null && new File(path).exists()) {
						return path;
					}
				}
			} finally {
				cursor.close();
			}
		}
		File copy = new File(activity.getCacheDir(), new File(uri.getLastPathSegment()).getName());
		try {
			InputStream in = resolver.openInputStream(uri);
			OutputStream out = null;
			try {
				out = new FileOutputStream(copy);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return copy.getPath();
	}
}
