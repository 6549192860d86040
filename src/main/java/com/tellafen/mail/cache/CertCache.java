/*
 * Stores certificates as text files in FileManager's cert area, one file per distinguished name,
 * and answers lookups, existence checks, bulk deletion and total size from those files. The
 * database passed in is kept, but the shown methods use only files.
 */
package com.tellafen.mail.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tellafen.crypto.exception.CertException;
import com.tellafen.mail.cache.db.DBException;
import com.tellafen.mail.cache.file.FileManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class CertCache {
	private SQLiteDatabase db;
	private Context context;
	private FileManager fm;
	
	public CertCache(Context context, SQLiteDatabase db){
		this.db = db;
		this.context = context;
	}
	
	/**
	 * The FileManager is created on first use, so any failure to build it surfaces as an
	 * IOException from the calling method rather than from the constructor.
	 */
	private FileManager getFileManager() throws IOException{
		if (fm==null){
			fm = new FileManager(context);
		}
		return fm;
	}
	
	
	public void setCert(String dn, String base64Cert) throws CertException, NoSuchAlgorithmException, DBException, IOException {
		// Writes the Base64 text's bytes in the platform default charset under the dn plus .cer,
		// so a dn of CN=A is stored as CN=A.cer.
		getFileManager().writeFile(new ByteArrayInputStream(base64Cert.getBytes()), "cert", getCertName(dn));
	}
	
	private String getCertName(String dn){
		return dn+".cer";
	}
	
	
	/**
	 * Returns the Base64 certificate text, or an empty string when no file exists.
	 */
	public String getCert(String dn) throws IOException{
		if (getFileManager().existFile("cert", getCertName(dn)))
			return getFileManager().getFileString("cert", getCertName(dn));
		else
			return "";
	}
	
	
	
	public boolean isCached(String dn) throws IOException{
		return getFileManager().existFile("cert", getCertName(dn));
	}
	
	
	
	public void clean() throws IOException{
		getFileManager().deleteFiles("cert");
	}
	
	public long getSize() throws IOException{
		return getFileManager().getAllFileSize("cert");
	}
}
