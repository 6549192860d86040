/*
 * Maps folder names to directories on disk and reads and writes files in them. The Context
 * constructor sets the shared static rootPath to the app root plus "/mail" and creates each
 * per-user folder. getFolderPath then resolves a name to rootPath/user/name, except the cache
 * folder, which goes under internal storage. An instance built without a context resolves a folder
 * name to itself, so the name is used as a path. The stream copy, string read/write and temp-file
 * helpers all build their paths through getFolderPath.
 */
package com.tellafen.mail.cache.file;

import android.content.Context;
import android.util.Log;

import com.tellafen.mail.App;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.util.FileUtil;
import com.tellafen.mail.util.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;

public class FileManager {
	/**
	 * Static and shared by all instances; each Context constructor call overwrites it, and
	 * getFolderPath reads it for every folder except cache.
	 */
	public static String rootPath;

	/**
	 * Filled once by getImageFolder and then returned to every caller, whichever context they
	 * pass.
	 */
	public static String imagePath;

	public static final String FOLDER_DRAFT = "draft";
	public static final String FOLDER_MAIL = "mail";
	public static final String FOLDER_CERT = "cert";
	public static final String FOLDER_TEMPLATE = "template";
	public static final String FOLDER_CACHE = "cache";
	public static final String FOLDER_TEMP = "temp";
	public static final String FOLDER_CONTACTS = "contacts";
	public static final String FOLDER_IMAGE = "image";
	public static final String FOLDER_DOWNLOAD = "download";
	public static final String FOLDER_ERROR = "error";

	private Context context;

	/**
	 * Only makes sure the external "mail" directory exists when external storage is available; it
	 * sets neither context nor rootPath, so getFolderPath returns folder names unchanged.
	 */
	public FileManager() throws IOException {
		if (StorageUtil.isExternalStorageAvalible()) {
			String path = StorageUtil.getExternalFilePath() + '/' + FOLDER_MAIL;
			checkDir(path);
		}


	}

	public FileManager(Context context) throws IOException {
		this.context = context;
		App app = (App) context.getApplicationContext();
		// This must be set before the checkDir calls below, because getFolderPath reads it to
		// build each per-user path; the image folder is not created here but by getImageFolder.
		FileManager.rootPath = app.getRootPath() + '/' + FOLDER_MAIL;
		checkDir(getFolderPath(FOLDER_MAIL));
		checkDir(getFolderPath(FOLDER_DRAFT));
		checkDir(getFolderPath(FOLDER_CERT));
		checkDir(getFolderPath(FOLDER_TEMPLATE));
		checkDir(getFolderPath(FOLDER_CACHE));
		checkDir(getFolderPath(FOLDER_TEMP));
		checkDir(getFolderPath(FOLDER_CONTACTS));
		checkDir(getFolderPath(FOLDER_DOWNLOAD));
		checkDir(getFolderPath(FOLDER_ERROR));

	}



	/**
	 * Builds storage path, then domain, then package name, then "image", creating each missing
	 * level with mkdir (results ignored). After the first call the cached path is returned without
	 * touching the disk.
	 */
	public String getImageFolder(Context context) throws IOException {
		if (FileManager.imagePath == null) {
			String path = StorageUtil.getStorageFilePath(context);
			File f = new File(path);
			if (!f.exists()) {
				f.mkdir();
			}

			App app = (App) context.getApplicationContext();
			path = path + "/" + app.getProperty("domain");
			f = new File(path);
			if (!f.exists()) {
				f.mkdir();
			}

			String packageName = context.getPackageName();
			path = path + "/" + packageName;
			f = new File(path);
			if (!f.exists()) {
				f.mkdir();
			}

			path = path + "/" + FOLDER_IMAGE;
			f = new File(path);
			if (!f.exists()) {
				f.mkdir();
			}

			FileManager.imagePath = path;
		}

		return imagePath;
	}

	private void checkDir(String path) throws IOException {
		File f = new File(path);
		if (!f.exists()) {
			// Throws only when mkdirs fails and the directory still does not exist, so a directory
			// created at the same moment by someone else is accepted; a path that already exists
			// is never checked further.
			if (!f.mkdirs() && !f.isDirectory()) {
				throw new IOException("无法创建缓存目录");
			}
		}
	}

	/**
	 * With rootPath "/r/mail" and user "u1", "draft" resolves to "/r/mail/u1/draft". "cache" is
	 * appended directly to the internal file path with no separator added.
	 */
	public String getFolderPath(String folder) {
		if (this.context != null) {
			App app = (App) this.context.getApplicationContext();
			UserContext uc = app.getUserContext();

			if (FOLDER_CACHE.equals(folder)) {
				folder = StorageUtil.getInternalFilePath(context) + folder;
			} else {
				folder = rootPath + '/' + uc.getUser() + '/' + folder;
			}
		}
		return folder;
	}

	public String getFilePath(String folder, String fileName) {
		return getFolderPath(folder) + '/' + fileName;
	}

	public boolean existFile(String folder, String fileName) {
		File f = new File(getFilePath(folder, fileName));
		return f.exists();
	}

	public long getFileSize(String folder, String fileName) {
		File f = new File(getFilePath(folder, fileName));
		return f.length();
	}

	public void moveFile(String folderFrom, String fileNameFrom,
                         String folderTo, String fileNameTo) {
		String pathFrom = getFilePath(folderFrom, fileNameFrom);
		moveFile(pathFrom, folderTo, fileNameTo);
	}

	/**
	 * Any failure, including a missing source file, is only printed, so the caller cannot tell
	 * whether the copy happened.
	 */
	public void moveFile(String pathFrom, String folderTo, String fileNameTo) {
		// copies the source into the target; the source file is kept
		try {
			FileInputStream in = new FileInputStream(pathFrom);
			writeFile(in, folderTo, fileNameTo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike moveFile, a missing source or a write error reaches the caller as an IOException.
	 */
	public void copyFile(String pathFrom, String folderTo, String fileNameTo)
			throws IOException {
		InputStream ips = new FileInputStream(pathFrom);
		writeFile(ips, folderTo, fileNameTo);
	}



	public String createTempFile() throws IOException {
		return createTempFile("example");

	}


	/**
	 * File.createTempFile adds a random part between prefix and suffix and creates the empty file,
	 * so each call returns a new path in the temp folder.
	 */
	public String createTempFile(String mailId) throws IOException {
		File f = File.createTempFile("Mail_" + mailId, ".eml", new File(getFolderPath(FOLDER_TEMP)));
		return f.getPath();
	}

	public String createTempFile(String prefix, String ext) throws IOException {
		// File.createTempFile needs a prefix of at least three characters
		if (prefix.length() < 3) {
			prefix = "Temp_" + prefix;
		}
		// A null ext makes File.createTempFile use ".tmp".
		File f = File.createTempFile(prefix, ext, new File(getFolderPath(FOLDER_TEMP)));
		return f.getPath();
	}

	public void deleteFile(String folder, String fileName) {
		File f = new File(getFilePath(folder, fileName));
		try {
			String path = f.getAbsolutePath();
			FileUtil.deepDelete(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * listFiles returns null when the folder is missing or not a directory, in which case nothing
	 * is deleted.
	 */
	public void deleteFiles(String folder) {
		File[] fs = listFile(folder);
		if (fs != null) {
			for (File file : fs) {
				try {
					FileUtil.deepDelete(file.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only direct entries are summed; the contents of subdirectories are not counted.
	 */
	public long getAllFileSize(String folder) {
		File[] fs = listFile(folder);
		long length = 0;
		if (fs != null) {
			for (File file : fs) {
				length += file.length();
			}
		}
		return length;
	}

	public File[] listFile(String folder) {
		File f = new File(getFolderPath(folder));
		return f.listFiles();
	}

	/**
	 * The target is overwritten, and the input is closed on every path, including when the output
	 * file cannot be opened.
	 */
	public void writeFile(InputStream ips, String folder, String fileName)
			throws IOException {
		int rcvLen = 0;
		int len = 0;
		byte[] buff = new byte[4096];
		OutputStream ops;
		try {
			ops = new FileOutputStream(getFilePath(folder, fileName));
		} catch (IOException e) {
			ips.close();
			throw e;
		}
		try {
			while ((rcvLen = ips.read(buff)) > 0) {
				len += rcvLen;
				ops.write(buff, 0, rcvLen);
				// Logs the running total per chunk: a 10000-byte stream logs 4096, 8192, then
				// 10000.
				Log.d("下载长度", "" + len);
			}

			ops.flush();
		} finally {
			ips.close();
			ops.close();
		}
	}

	public void writeFile(InputStream ips, String folder, String fileName, String fileLength, Task task)
			throws IOException {
		OutputStream ops = null;

		try {
			// Here folder is a raw directory path, not a folder name, since it does not go through
			// getFolderPath.
			ops = new FileOutputStream(folder + "/" + fileName);
		} catch (IOException e) {
			ips.close();
			throw e;
		}
		int rcvLen = 0;
		int len = 0;

		try {
			// A non-numeric length throws NumberFormatException after the output file is already
			// created; the finally block still closes both streams.
			int fileLen = Integer.parseInt(fileLength);
			byte[] buff = new byte[1024 * 4];

			while ((rcvLen = ips.read(buff)) > 0) {
				len += rcvLen;
				ops.write(buff, 0, rcvLen);
				task.publishProgress(fileLen, len);

			}

		} finally {
			ips.close();
			ops.flush();
			ops.close();
		}
	}

	public void writeFile(InputStream ips, String pathTo) throws IOException {
		writeFile(ips, pathTo, true);
	}

	/**
	 * With closeInput false the caller keeps ownership of the input and can keep using it; the
	 * output is closed either way.
	 */
	public void writeFile(InputStream ips, String pathTo, boolean closeInput)
			throws IOException {
		int rcvLen = 0;
		byte[] buff = new byte[4096];
		OutputStream ops;
		try {
			ops = new FileOutputStream(pathTo);
		} catch (IOException e) {
			if (closeInput) {
				ips.close();
			}
			throw e;
		}
		try {
			while ((rcvLen = ips.read(buff)) > 0) {
				ops.write(buff, 0, rcvLen);

			}

		} finally {
			if (closeInput) {
				ips.close();
			}
			ops.flush();
			ops.close();
		}
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	public InputStream getFileStream(String folder, String fileName)
			throws IOException {
		return new FileInputStream(getFilePath(folder, fileName));
	}

	/**
	 * FileWriter encodes with the platform default charset and replaces any existing content.
	 */
	public void writeFileString(String content, String folder, String fileName)
			throws IOException {
		FileWriter w = new FileWriter(getFilePath(folder, fileName));
		try {
			w.write(content);
		} finally {
			w.close();
		}
	}

	public String getFileString(String folder, String fileName)
			throws IOException {
		FileReader r = new FileReader(getFilePath(folder, fileName));
		BufferedReader br = new BufferedReader(r);
		try {
			StringBuilder b = new StringBuilder();

			// Lines are joined with no separator, so a file holding "a" and "b" on two lines
			// returns "ab".
			while (br.ready()) {
				String readline = br.readLine();
				if (readline != null) {
					b.append(readline);
				}
			}
			return b.toString();
		} finally {
			r.close();
			br.close();
		}
	}

	/**
	 * A missing file returns null rather than throwing; the joined lines must form one JSON array,
	 * otherwise the JSON parser's exception reaches the caller.
	 */
	public JSONArray getFileJsonString(String path) throws Exception {
		File fi = new File(path);
		if (!fi.exists()) {
			return null;
		}
		FileReader r = new FileReader(path);
		BufferedReader br = new BufferedReader(r);
		try {
			StringBuilder b = new StringBuilder();

			while (br.ready()) {
				String readline = br.readLine();
				if (readline != null) {
					b.append(readline);
				}
			}
			return new JSONArray(b.toString());
		} finally {
			r.close();
			br.close();
		}
	}

	public void writeFileString(String content, String path) throws IOException {
		FileWriter w = new FileWriter(path);
		try {
			w.write(content);
		} finally {
			w.close();
		}
	}

	public String getTemplateFileString(String folder, String fileName)
			throws IOException {
		// The template bytes are decoded as GBK instead of the platform default charset; an empty
		// file returns an empty string.
		InputStreamReader isr = new InputStreamReader(new FileInputStream(
				getFilePath(folder, fileName)), "gbk");
		BufferedReader br = new BufferedReader(isr);
		String ret = "";
		try {
			StringBuilder b = new StringBuilder();

			while (br.ready()) {
				String readline = br.readLine();
				b.append(readline);
			}
			ret = b.toString();
		} finally {
			isr.close();
			br.close();

		}
		return ret;
	}
}
