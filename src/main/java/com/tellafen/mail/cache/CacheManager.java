/*
 * Lazily opens one shared SQLite database and builds one instance of each cache, all kept in
 * static fields. Every getter runs initDB first, so caches can be requested in any order, and the
 * same objects come back until cleanDB is called.
 */
package com.tellafen.mail.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tellafen.mail.cache.db.DatabaseHelper;

public class CacheManager {
	private static SQLiteDatabase db= null;
	
	private static DraftCache draftCache = null;
	private static MailCache mailCache = null;
	private static TemplateCache templateCache = null;
	private static CertCache certCache = null;
	
	private static void initDB(Context context){
		if (db==null){
			db = DatabaseHelper.getDatabase(context);
			draftCache = new DraftCache(context, db);
			mailCache = new MailCache(context, db);
			templateCache = new TemplateCache(context);
			certCache = new CertCache(context, db);
		}
	}

	
	public static DraftCache getDraftCache(Context context){
		initDB(context);
		return draftCache;
	}
	
	public static MailCache getMailCache(Context context){
		initDB(context);
		return mailCache;
	}
	
	public static TemplateCache getTemplateCache(Context context){
		initDB(context);
		return templateCache;
	}
	
	public static CertCache getCertCache(Context context){
		initDB(context);
		return certCache;
	}
	
	/**
	 * Clearing db makes the next getter reopen the database and replace all four cache objects.
	 * Instances already handed out keep the old ones.
	 */
	public static void cleanDB(){
		db = null;
	}
	

}
