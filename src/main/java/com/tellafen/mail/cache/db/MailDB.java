/*
 * Keeps one row per cached mail in the mail table, keyed by mail id, recording its size, last
 * access time and template name. Rows are added with insert, changed one at a time by mail id, and
 * removed singly or all at once. getAll hands back an open cursor in a caller-chosen order, which
 * getObjectFromCursor turns into CacheMailInfo objects one row at a time. getAllSize and getCount
 * return totals over the whole table. Each method except getObjectFromCursor first checks the
 * connection with DatabaseHelper.checkDB.
 */
package com.tellafen.mail.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellafen.mail.cache.model.CacheMailInfo;

/**
 * 邮件对应的domain object
 *
 */
public class MailDB {
	public static final String TABLE_NAME = "mail";
	public static final String MAIL_ID = "mailId";
	public static final String MAIL_SIZE = "mailSize";
	public static final String ACCESS_TIME = "accessTime";
	public static final String TEMPLATE_NAME = "templateName";
	
	public static final String[] ALL_COLUMNS = { MAIL_ID, MAIL_SIZE, ACCESS_TIME, TEMPLATE_NAME};

	/**
	 * 保存邮件信息到数据库中
	 * @param db
	 * @param mail
	 * @throws DBException
	 */
	public static void insert(SQLiteDatabase db, CacheMailInfo mail) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues contentValues = new ContentValues();
		contentValues.put(MAIL_ID, mail.getMailId());
		contentValues.put(MAIL_SIZE, mail.getMailSize());
		// An access time of 0 means unset and is replaced by the current time. Unlike
		// DraftDB.insert, the mail object itself is not updated.
		if (mail.getAccessTime() == 0) {
			contentValues.put(ACCESS_TIME, System.currentTimeMillis());
		} else {
			contentValues.put(ACCESS_TIME, mail.getAccessTime());
		}
		contentValues.put(TEMPLATE_NAME, mail.getTemplateName());
		// mailId is the primary key, so inserting an id that is already cached makes db.insert
		// return -1, and this throws.
		long mailId = db.insert(TABLE_NAME, null, contentValues);
		if (mailId == -1) {
			throw new DBException("插入mail时出现异常");
		}
	}
	
	/**
	 * Maps the cursor's current row, such as one from getAll. The cursor must already be
	 * positioned and must include every column in ALL_COLUMNS.
	 */
	public static CacheMailInfo getObjectFromCursor(Cursor c) {
		CacheMailInfo mail = new CacheMailInfo();
		int colIndex = c.getColumnIndex(MAIL_ID); //取ID列
		mail.setMailId(c.getInt(colIndex));
		colIndex = c.getColumnIndex(MAIL_SIZE); //取size列
		mail.setMailSize(c.getLong(colIndex));
		colIndex = c.getColumnIndex(ACCESS_TIME); //取time列
		mail.setAccessTime(c.getLong(colIndex));
		colIndex = c.getColumnIndex(TEMPLATE_NAME); //取templateName列
		mail.setTemplateName(c.getString(colIndex));
		return mail;
	}
	/**
	 * 根据mailId获取邮件 
	 * @param db
	 * @param mailId
	 * @return 如果该mailId对应的邮件不存在，则返回null，否则返回对应的CacheMailInfo信息
	 * @throws DBException
	 */
	public static CacheMailInfo getById(SQLiteDatabase db, int mailId) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, ALL_COLUMNS, 
					MAIL_ID + "=" + mailId, null, null, null, null);
			if (c.getCount() == 0)
				return null;  // 该邮件不存在
			if (!c.moveToFirst())
				return null;
			return getObjectFromCursor(c);
		} finally {
			c.close();
		}
	}
	/**
	 * 返回所有的邮件缓存，按orderBy排序
	 * @param db
	 * @param orderBy 排序条件
	 * @return 缓存中所有邮件的Cursor
	 */
	public static Cursor getAll(SQLiteDatabase db, String orderBy) throws DBException {
		// The caller owns the returned cursor and must close it. orderBy is raw SQL: e.g.
		// accessTime ASC lists the least recently used mail first, while null leaves the order
		// unspecified.
		DatabaseHelper.checkDB(db);
		return db.query(TABLE_NAME, ALL_COLUMNS, 
				null, null, null, null, orderBy);
	}
	/**
	 * 删除一项缓存邮件信息
	 * @param db
	 * @param mailId 要删除的邮件对应的mailId
	 * @throws DBException
	 */
	public static void delete(SQLiteDatabase db, int mailId) throws DBException {
		DatabaseHelper.checkDB(db);
		// An id that is not cached changes nothing and is not reported.
		db.delete(TABLE_NAME, MAIL_ID + "=" + mailId, null);
	}
	/**
	 * 删除所有缓存邮件信息
	 * @param db
	 * @throws DBException
	 */
	public static void deleteAll(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		db.delete(TABLE_NAME, null, null);
	}
	/**
	 * 更新缓存邮件的最后一次接入时间为当前系统时间
	 * @param db
	 * @param mailId
	 * @throws DBException
	 */
	public static void updateAccessTime(SQLiteDatabase db, int mailId) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues contentValues = new ContentValues();
		contentValues.put(ACCESS_TIME, System.currentTimeMillis());
		// Nothing is returned, so an unknown mailId just updates no rows.
		db.update(TABLE_NAME, contentValues, MAIL_ID + "=" + mailId, null);
	}
	/**
	 * 更新缓存邮件的大小
	 * @param db
	 * @param mailId
	 * @param mailSize
	 * @throws DBException
	 */
	public static void updateMailSize(SQLiteDatabase db, int mailId, long mailSize) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues contentValues = new ContentValues();
		contentValues.put(MAIL_SIZE, mailSize);
		db.update(TABLE_NAME, contentValues, MAIL_ID + "=" + mailId, null);
	}
	/**
	 * 缓存数据库中所有邮件的大小
	 * @param db
	 * @return 缓存数据库中所有邮件的大小
	 * @throws DBException
	 */
	public static long getAllSize(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		String sql = "SELECT SUM(" + MAIL_SIZE + ") FROM " + TABLE_NAME;
		c = db.rawQuery(sql, null);
		try {
			// Either check returns 0 if the query yields no row; the finally block still closes
			// the cursor.
			if (c.getCount() == 0 || !c.moveToFirst())
				return 0;
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
	/**
	 * 缓存数据库中所有邮件的总数量
	 * @param db
	 * @return 缓存数据库中所有邮件的总数量
	 * @throws DBException
	 */
	public static int getCount(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		String sql = "SELECT COUNT(" + MAIL_ID + ") FROM " + TABLE_NAME;
		c = db.rawQuery(sql, null);
		try {
			if (c.getCount() == 0 || !c.moveToFirst())
				return 0;
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
}
