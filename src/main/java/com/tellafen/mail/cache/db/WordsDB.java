/*
 * Keeps a SQLite table of text rows with integer ids. onCreate seeds it from the init_words
 * string-array resource, insert adds one row, getAll reads every row into WordsInfo objects and
 * delete removes a row by id. Every method works on a database the caller has already opened, and
 * all but insert call DatabaseHelper.checkDB first.
 */
package com.tellafen.mail.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellafen.mail.R;
import com.tellafen.mail.cache.model.WordsInfo;

import java.util.ArrayList;
import java.util.List;

public class WordsDB {
	
	public static final String TABLE_NAME = "words";
	public static final String ID = "_id";
	public static final String WORDS_TEXT = "wordsText";
	
	public static final String[] ALL_COLUMNS = new String[] { ID, WORDS_TEXT };
	
	/**
	 * If the table already has rows, it is dropped and recreated before seeding, so running this
	 * twice does not double the resource entries. A DBException from the check or from getAll is
	 * only printed, and seeding is then skipped.
	 */
	public static void onCreate(Context context, SQLiteDatabase db) {
		try {
			DatabaseHelper.checkDB(db);
			
			//升级会删除说有数据
			if (!WordsDB.getAll(db).isEmpty()){
				String delsql = "DROP TABLE words";
				db.execSQL(delsql);
				String initsql = "CREATE TABLE words ("
							+ "_id INTEGER PRIMARY KEY, "
							+ "wordsText TEXT" + ");";
				db.execSQL(initsql);
			}
							
			String[] initWords = context.getResources().getStringArray(R.array.init_words);
			for (String words : initWords) {
				// Binding each word as a parameter stores resource text containing quotes exactly
				// as written.
				String sql = "INSERT INTO words(wordsText) VALUES(?);";
				db.execSQL(sql, new Object[] { words });
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
	}
	
	public static void insert(SQLiteDatabase db, String wordsText) throws DBException {
		ContentValues values = new ContentValues();
		values.put(WORDS_TEXT, wordsText);
		long ret = db.insert(TABLE_NAME, null, values);
		// SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so that
		// value is turned into a DBException here.
		if(ret == -1) throw new DBException("插入words时出现异常");
	}
	
	public static List<WordsInfo> getAll(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		List<WordsInfo> ret = new ArrayList<WordsInfo>();
		try {
			// Columns come back in ALL_COLUMNS order, which is why index 0 is read as the id and
			// index 1 as the text; an empty table yields an empty list, not null.
			c = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
			if(c.getCount() == 0) return ret;
			if(!c.moveToFirst()) return ret;
			do {
				WordsInfo info = new WordsInfo();
				info.setId(c.getLong(0));
				info.setWordsText(c.getString(1));
				ret.add(info);
			} while(c.moveToNext());
		} finally {
			c.close();
		}
		return ret;
	}
	
	public static void delete(SQLiteDatabase db, long id) throws DBException {
		DatabaseHelper.checkDB(db);
		db.delete(TABLE_NAME, ID + "=" + id, null);
	}
}
