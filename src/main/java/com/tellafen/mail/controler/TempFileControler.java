/*
 * Keeps one process-wide list of temp file paths so they can be deleted together. The Context
 * given on the first getInstance call is kept, and contexts passed in later calls are ignored.
 */
package com.tellafen.mail.controler;

import android.content.Context;

import com.tellafen.mail.cache.file.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TempFileControler {
	private List<String> files = new ArrayList<String>();
	private FileManager fileManager;
	private static TempFileControler controller;
	private Context context;
	
	private TempFileControler(Context context) {
		this.context = context;
	}
	
	public static TempFileControler getInstance(Context context) {
		if (controller == null) {
			controller = new TempFileControler(context);
		}
		return controller;
	}

	private FileManager getFileManager() throws IOException {
		if (fileManager == null) {
			fileManager = new FileManager(context);
		}
		return fileManager;
	}

	/**
	 * Creates the file through FileManager and registers it in one step.
	 */
	public String addTempFile(String prefix, String suffix) throws IOException {
		String file = getFileManager().createTempFile(prefix, suffix);
		addTempFile(file);
		return file;
	}
	
	public void addTempFile(String file) {
		files.add(file);
	}
	
	/**
	 * Forgets the paths without deleting the files.
	 */
	public void resetList() {
		files.clear();
	}
	
	/**
	 * Drops every path even when File.delete returns false, so those files are not tried again.
	 */
	public void deleteTempFiles () {
		for(String f : files) {
			new File(f).delete();
		}
		files.clear();
	}
}
