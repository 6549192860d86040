/*
 * Opens one SQLite database per user and creates the mail, draft, draftAttachment, words and
 * unreadMail tables in it. getDatabase builds a single static helper and writable connection on
 * first use and hands that same connection to every later caller until closeDatabase clears both.
 * The table classes pass the connection to checkDB before each operation. An upgrade rebuilds only
 * the draft table: it renames the old table, creates the new schema, copies the old rows back by
 * column name and drops the temporary copy, all in one transaction.
 */
package com.tellafen.mail.cache.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellafen.mail.App;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库管理类 opens the database for all tables 
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "mail.db";
	/**
	 * Raising this number makes the platform call onUpgrade on databases created with a lower
	 * version, which rebuilds the draft table.
	 */
	public static final int DATABASE_VERSION = 8;
	private Context context;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;
		sql = "CREATE TABLE " + "mail(" + " mailId INTEGER PRIMARY KEY,"
				+ " mailSize INTEGER,"
				+ "accessTime INTEGER,"
				+ "templateName TEXT);";
		String sql2 = "CREATE TABLE draft(_id INTEGER PRIMARY KEY, mailTo TEXT, cc TEXT, bcc TEXT, subject TEXT, signed INTEGER, enveloped INTEGER, enableSMS INTEGER, enableTrace INTEGER, content TEXT,contentType TEXT,templateName TEXT,templateFileSize INTEGER,Template_id_pc INTEGER,"+
				 "archiveisForced TEXT,archiveMailbox TEXT,sourceContent TEXT,cryptAlg TEXT, cryptKey TEXT,saveDate INTEGER, mailType TEXT, mailId LONG, fromMailID LONG, type INTEGER);";
		String sql3 = "CREATE TABLE draftAttachment(_id INTEGER PRIMARY KEY, draftID INTEGER, draftIndex INTEGER, name TEXT, contentType TEXT, size INTEGER,sourceMailId INTEGER,sourceAttachmentIndex INTEGER,localSize INTEGER);";
		String sql4="CREATE TABLE words (_id INTEGER PRIMARY KEY, wordsText TEXT);";
		String sql5="CREATE TABLE "+UnreadMailDB.TABLE_NAME+"("+UnreadMailDB.ID+" INTEGER PRIMARY KEY);";
		// Exceptions are caught and only printed, so opening the database does not fail even if
		// one of these statements does.
		try {
			db.execSQL(sql);// create mail table
			db.execSQL(sql2);// create draft table
			db.execSQL(sql3);// create draftAttachment table
			db.execSQL(sql4);// create words table
			db.execSQL(sql5);// create unreadMail table
			WordsDB.onCreate(context, db);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For updates
		try {
			// Rename, create and copy share one transaction, and setTransactionSuccessful is
			// reached only if all three succeed; otherwise endTransaction rolls back to the
			// original draft table.
			db.beginTransaction();
			// 原表改名
			renameTable(db, DraftDB.TABLE_NAME);
			// 建表
			String sqlToCreate = "CREATE TABLE draft(_id INTEGER PRIMARY KEY, mailTo TEXT, cc TEXT, bcc TEXT, subject TEXT, signed INTEGER, enveloped INTEGER, enableSMS INTEGER, enableTrace INTEGER, Template_id_pc INTEGER,"+
					 "archiveisForced TEXT,archiveMailbox TEXT,content TEXT,contentType TEXT,templateName TEXT,templateFileSize INTEGER,sourceContent TEXT,cryptAlg TEXT, cryptKey TEXT,saveDate INTEGER, mailType TEXT, mailId LONG, fromMailID LONG, type INTEGER);";
			db.execSQL(sqlToCreate);// create draft table
			// 还原表
			restoreTable(db, DraftDB.TABLE_NAME);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 把原来的表改一个临时的名字
	 * @param db 数据库连接
	 * @param tableName 原表名
	 */
	protected void renameTable(SQLiteDatabase db, String tableName) {
		// For draft this gives draft_temp; restoreTable derives the same name, so the two methods
		// must build it the same way.
		String tempTableName = tableName + "_temp";
		String sql = "ALTER TABLE " + tableName + " RENAME TO " + tempTableName;
		db.execSQL(sql);
	}

	/**
	 * 还原表内容
	 * @param db 数据库连接
	 * @param tableName 原表名
	 */
	protected void restoreTable(SQLiteDatabase db, String tableName) {
		String tempTableName = tableName + "_temp";
		List<String> columnNameList = null;
		Cursor c = null;
		try {
			c = db.rawQuery("PRAGMA table_info(" + tempTableName + ")", null);
			if (null != c) {
				int nameIndex = c.getColumnIndex("name");
				if (-1 != nameIndex) {
					columnNameList = new ArrayList<String>();
					c.moveToFirst();
					while (!c.isAfterLast()) {
						columnNameList.add(c.getString(nameIndex));
						c.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally  {
			c.close();
		}
		// The same column string is used for both the INSERT target and the SELECT, so each value
		// lands in the column of the same name. Every column of the old table must also exist in
		// the new one, and columns found only in the new table are left empty.
		String columnNames = StringUtil.getListString(columnNameList);
		String sql = "INSERT INTO " + tableName + " (" + columnNames + ")  SELECT " 
				+ columnNames + " FROM " + tempTableName;
		db.execSQL(sql);
		// 删除临时表
		db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
	}
	//作为单例，一个用户只有一个dbHelper和db
	private static DatabaseHelper helper = null;
	private static SQLiteDatabase db = null;
	/**
	 * 获取数据库连接对象
	 * @param context
	 * @return 已打开连接
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		// Only the first call builds the helper; later calls return the cached connection even if
		// the user in the context has changed.
		if (helper == null) {
			App app = (App) context.getApplicationContext();
			UserContext uc = app.getUserContext();
			// The file name is the base name plus the user, e.g. user u1 gives mail.db_u1.
			helper = new DatabaseHelper(context, DatabaseHelper.DATABASE_NAME + "_" + uc.getUser());
			db = helper.getWritableDatabase();
		}
		return db;
	}
	/**
	 * 关闭数据库连接
	 */
	public static void closeDatabase() {
		if (db != null) {
			db.close();
		}
		if (helper != null) {
			helper.close();
		}
		// Clearing both references lets the next getDatabase reopen the database for whatever user
		// is current then.
		db = null;
		helper = null;
	}
	/**
	 * 检查数据库连接是否打开 
	 * @param db
	 * @throws DBException
	 */
	public static void checkDB(SQLiteDatabase db) throws DBException {
		// Every table method calls this first, so a missing connection turns into a DBException
		// rather than a NullPointerException.
		if (db == null) // 数据库没打开
			throw new DBException("无法打开数据库");
	}
}
