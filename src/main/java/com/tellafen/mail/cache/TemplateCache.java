/*
 * Stores template files in FileManager's template area under caller-given names and returns their
 * paths. An empty string stands for an absent file.
 */
package com.tellafen.mail.cache;

import android.content.Context;

import com.tellafen.mail.cache.file.FileManager;

import java.io.IOException;
import java.io.InputStream;

public class TemplateCache {
	private Context context;
	private FileManager fm;
	
	public TemplateCache(Context context){
		this.context = context;
	}
	
	private FileManager getFileManager() throws IOException{
		if (fm==null){
			fm = new FileManager(context);
		}
		return fm;
	}
	
	
	/**
	 * Returns a path rather than file contents, so callers must check for the empty string before
	 * opening it.
	 */
	public String getTemplateFile(String fileName) throws IOException{
		if (getFileManager().existFile("template", fileName))
			return getFileManager().getFilePath("template", fileName);
		else
			return "";
	}
	
	
	public boolean isCached(String fileName) throws IOException{
		return getFileManager().existFile("template", fileName);
	}
	
	public void setTemplateFile(String fileName, InputStream stream) throws IOException{
		getFileManager().writeFile(stream, "template", fileName);
	}
	
	public void clean() throws IOException{
		getFileManager().deleteFiles("template");
	}
	
	public long getSize() throws IOException{
		return getFileManager().getAllFileSize("template");
	}
}
