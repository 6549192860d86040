/*
 * Keeps downloaded mail files in FileManager's mail area, each named by the given-name item of the
 * user's signing certificate plus the mail id. A database row per mail holds its size, template
 * name and access time. addMail enforces a size limit by evicting the least recently accessed
 * mails before it moves the new file in, and getMail opens the file as a shared stream. clean and
 * rescan walk all files or rows and can report progress to a Task.
 */
package com.tellafen.mail.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellafen.mail.App;
import com.tellafen.mail.cache.db.DBException;
import com.tellafen.mail.cache.db.MailCacheLimitException;
import com.tellafen.mail.cache.db.MailDB;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.cache.model.CacheMailInfo;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.util.SharedFileInputStream;

public class MailCache {
	private SQLiteDatabase db;
	/**
	 * Prefixing file names with this value keeps each certificate holder's mail files apart within
	 * one directory.
	 */
	private String certCN;
	private PrivateMailConfig config;
	private Context mContext;

	public MailCache(Context context, SQLiteDatabase db){
		mContext = context;
		App app = (App)context.getApplicationContext();
		certCN = app.getUserContext().getSignCert().getSubjectDN().getItem("GIVENNAME", 0);
		this.db = db;
		this.config = new PrivateMailConfig(context);
	}
	
	
	/**
	 * Requires both a row and a file to exist. Any exception, including a database error, yields
	 * false.
	 */
	public boolean isCached(int mailId){
		boolean result = false;
		try {
			CacheMailInfo info = MailDB.getById(db, mailId);
			if (info!=null){
				result = getFileManager().existFile("mail", certCN+"."+mailId);
			}
		} catch (Exception e){
			
		}
		return result;
	}
	
	public CacheMailInfo getMailInfo(int mailId) throws DBException {
		CacheMailInfo info = MailDB.getById(db, mailId);
		return info; 
	}
	
	
	public void addMail(int mailId, String mailFile, String templateName) throws IOException, DBException, MailCacheLimitException{
		File f = new File(mailFile);
		if (!f.exists()) throw new IOException("file "+mailFile+" not exist");
		// Sizes are compared in KB, and the configured limit is multiplied by 1024 into KB. For
		// example, a limit of 10 gives 10240; a 3000 KB mail with 8000 KB already cached exceeds
		// it, so mails are evicted until at most 7240 KB remain, and then the total is checked
		// again.
		long mailSize = f.length()/1024;
		long nowCacheSize = getSize()/1024;
		long cacheLimit = config.getMailCacheLimit()*1024;
		if (mailSize + nowCacheSize > cacheLimit){
			//清理邮件缓存
			if (cleanToLessThan(cacheLimit - mailSize))
			{
				nowCacheSize = getSize()/1024;
				if (mailSize + nowCacheSize > cacheLimit){
					throw new MailCacheLimitException("超出邮件缓存大小限制");
				}
			} else {
				throw new MailCacheLimitException("超出邮件缓存大小限制");
			}
		} 
		// Deleting first replaces any earlier row for the same id. The file is moved only after
		// the row is written.
		MailDB.delete(db, mailId);
		CacheMailInfo info = new CacheMailInfo();
		info.setMailId(mailId);
		info.setMailSize(f.length());
		info.setTemplateName(templateName);
		MailDB.insert(db, info);
		getFileManager().moveFile(mailFile, "mail", certCN+"."+mailId);
	}
	
	
	
	/**
	 * Walks mails from the most recently accessed and keeps a running total in KB, the unit of
	 * size (the rows hold bytes). Once the total exceeds size, that mail and every older one are
	 * deleted. For example, with size 100 and
	 * mails of 40, 50 and 30, only the third is deleted. Returns false only when size is zero or
	 * negative.
	 */
	private boolean cleanToLessThan(long size) throws IOException, DBException{
		if (size<=0){
			return false;
		}
		Cursor c = MailDB.getAll(db, "accessTime desc");
		long sum = 0;
		List<Integer> cleanList = new ArrayList<Integer>();
		try{
			if (c.moveToFirst()){
				do {
					CacheMailInfo info = MailDB.getObjectFromCursor(c);
					sum += info.getMailSize();
					if (sum/1024>size){
						cleanList.add(info.getMailId());
					}
				} while(c.moveToNext());
			}
		} finally {
			c.close();
		}
		for (Integer item:cleanList){
			deleteMail(item);
		}
		return true;
	}
	
	
	
	public void deleteMail(int mailId) throws IOException, DBException{
		MailDB.delete(db, mailId);
		getFileManager().deleteFile("mail", certCN+"."+mailId);
	}
	
	
	private FileManager fileManager;
	
	private FileManager getFileManager() throws IOException{
		if (fileManager==null){
			fileManager = new FileManager(mContext);
		}
		return fileManager;
	}
	
	
	public InputStream getMail(int mailId) throws IOException, DBException{
		CacheMailInfo info = MailDB.getById(db, mailId);
		// Throws when either the row or the file is absent, so a row whose file has been removed
		// reads as missing.
		if (info==null||!getFileManager().existFile("mail", certCN+"."+mailId)){
			throw new IOException("邮件不存在");
		}
		return new SharedFileInputStream(getFileManager().getFilePath("mail", certCN+"."+mailId));
	}

	//清除所有缓存文件，和数据库
	public void clean(Task task) throws IOException, DBException{
		int count = 0;
		if (task!=null){
			 count = MailDB.getCount(db);
			 task.publishMessage("正在删除邮件缓存...");
			 task.publishProgress(count, 0);
		}
		// Deletes every entry in the mail directory, not only the current certificate's files, and
		// then deletes all rows. The progress total is the row count taken before deletion.
		File[] files = getFileManager().listFile("mail");
		for (int i=0; i<files.length; i++){
			FileUtil.deepDelete(files[i].getAbsolutePath());
			if (task!=null){
				task.publishProgress(count, i+1);
			}
		}
		MailDB.deleteAll(db);
	}
	
	
	public void rescan(Task task) throws IOException, DBException{
		int count = 0;
		if (task!=null){
			 count = MailDB.getCount(db);
			 task.publishMessage("正在扫描邮件缓存..");
			 task.publishProgress(count, 0);
		}
		Cursor c = MailDB.getAll(db, null);
		try{
			FileManager fm = getFileManager();
			int i=1;
			if (c.moveToFirst()){
				do {
					// Overwrites each stored size with the size of the file on disk, so eviction
					// and getSize reflect the actual files.
					CacheMailInfo info = MailDB.getObjectFromCursor(c);
					long size = fm.getFileSize("mail", certCN+"."+info.getMailId());
					MailDB.updateMailSize(db, info.getMailId(), size);
					if (task!=null){
						task.publishProgress(count, i);
						i++;
					}
				} while(c.moveToNext());
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Sums bytes from the rows, not from the files.
	 */
	public long getSize() throws DBException{
		long count = MailDB.getAllSize(db);
		return count;
	}
	
	public void setAccessTime(int mailId) throws DBException{
		MailDB.updateAccessTime(db, mailId);
	}	
}
