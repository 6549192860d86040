/*
 * Stores mail drafts and their attachments in the draft and draftAttachment tables and reads them
 * back as DraftInfo objects. insert writes one draft row and then one attachment row per
 * attachment, keyed by the new draft's row id, all inside a single transaction; delete removes
 * both kinds of row in another transaction. Every read goes through getObjectFromCursor, which
 * maps the current draft row and then runs a second query for that draft's attachments. getAllSize
 * and getCount report totals for the whole draft box. Each operation except getObjectFromCursor
 * first checks the connection with DatabaseHelper.checkDB.
 */
package com.tellafen.mail.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 草稿信息对应的domain object
 *
 */
public class DraftDB {
	/**
	 * DatabaseHelper.onUpgrade also uses this name to rename and rebuild the table.
	 */
	public static final String TABLE_NAME = "draft";
	public static final String ID = "_id";
	public static final String TO = "mailTo";
	public static final String CC = "cc";
	public static final String BCC = "bcc";
	public static final String SIGNED = "signed";
	public static final String ENVELOPED = "enveloped";
	public static final String ENABLE_SMS = "enableSMS";
	public static final String SUBJECT = "subject";
	public static final String CONTENT = "content";
	public static final String ENABLE_TRACE = "enableTrace";
	public static final String CONTENT_TYPE = "contentType";
	public static final String TEMPLATE_NAME = "templateName";
	public static final String TEMPLATE_FILESIZE = "templateFileSize";
	public static final String TEMPLATE_ID_PC = "Template_id_pc";
	public static final String ARCH_MAILBOX = "archiveMailbox";
	public static final String ARCH_FORCE = "archiveisForced";
	public static final String SOURCE_CONTENT = "sourceContent";
	public static final String CRYPT_ALG = "cryptAlg";
	public static final String CRYPT_KEY = "cryptKey";
	public static final String SAVE_DATE = "saveDate";
	public static final String MAIL_ID = "mailId";//查看草稿箱中的转发邮件所对应的mailId
	public static final String FROM_MAIL_ID = "fromMailID";//草稿项的引用邮件id
	public static final String MAIL_TYPE="mailType";
	//草稿类型
	public static final String TYPE = "type";
	
	/**
	 * Projection for every draft query. getObjectFromCursor looks up each column by name, so any
	 * column it reads must be listed here, or getColumnIndex gives -1.
	 */
	public static final String[] ALL_COLUMNS = { ID, TO, CC, BCC, SUBJECT, SIGNED,
		ENVELOPED, ENABLE_SMS, ENABLE_TRACE, CONTENT, CONTENT_TYPE, TEMPLATE_NAME,
		TEMPLATE_FILESIZE, TEMPLATE_ID_PC, ARCH_MAILBOX, ARCH_FORCE, SOURCE_CONTENT, CRYPT_ALG, CRYPT_KEY,
		SAVE_DATE, MAIL_TYPE, MAIL_ID, FROM_MAIL_ID, TYPE };

	/**
	 * 保存草稿
	 */
	public static long insert(SQLiteDatabase db, DraftInfo draft) throws DBException {
		// Returns the new draft's row id. The draft row and all attachment rows are committed
		// together or not at all: a failed insert throws before setTransactionSuccessful, so
		// endTransaction rolls every row back.
		DatabaseHelper.checkDB(db);
		db.beginTransaction();
		try {
			// 插入draft表
			ContentValues contentValues = new ContentValues();
			contentValues.put(TO, draft.getTo());
			contentValues.put(CC, draft.getCc());
			contentValues.put(BCC, draft.getBcc());
			contentValues.put(SUBJECT, draft.getSubject());
			// ContentValues stores the booleans as 1 or 0, and getObjectFromCursor turns them back
			// by comparing with 1.
			contentValues.put(SIGNED, draft.isSigned());
			contentValues.put(ENVELOPED, draft.isEnveloped());
			contentValues.put(ENABLE_SMS, draft.isEnableSMS());
			contentValues.put(ENABLE_TRACE, draft.isEnableTrace());
			contentValues.put(CONTENT, draft.getContent());
			contentValues.put(CONTENT_TYPE, draft.getContentType());
			contentValues.put(TEMPLATE_NAME, draft.getTemplateName());
			contentValues.put(TEMPLATE_FILESIZE, draft.getTemplateFileSize());
			contentValues.put(TEMPLATE_ID_PC, draft.getTemplate_id_pc());
			contentValues.put(ARCH_FORCE, draft.getArchiveisForced());
			contentValues.put(ARCH_MAILBOX, draft.getArchiveMailbox());
			contentValues.put(SOURCE_CONTENT, draft.getSourceContent());
			contentValues.put(CRYPT_ALG, draft.getCryptAlg());
			contentValues.put(CRYPT_KEY, draft.getCryptKey());
			// A save date of 0 means unset. It is replaced with the current time in milliseconds
			// and written back into the draft object, so the caller sees the value that was
			// stored.
			if (draft.getSaveDate() == 0) {
				draft.setSaveDate(System.currentTimeMillis());
			}
			contentValues.put(SAVE_DATE, draft.getSaveDate());
			contentValues.put(MAIL_TYPE, draft.getMailType());
			contentValues.put(MAIL_ID, draft.getMailId());
			contentValues.put(FROM_MAIL_ID, draft.getFromMailID());
			contentValues.put(TYPE, draft.getType());
			// db.insert reports failure by returning -1 rather than throwing; that case becomes a
			// DBException, which the catch below turns into a rollback.
			long draftId = db.insert(TABLE_NAME, null, contentValues);
			if (draftId == -1) {
				throw new DBException("插入draft时出现异常");
			}
			// Each attachment row points back to its draft through the new row id; the attachment
			// row ids themselves are not kept. An empty attachment list writes only the draft row.
			for (int i = 0; i < draft.getAttachments().size(); ++i) {
				DraftAttachmentInfo attachment = draft.getAttachments().get(i);
				// 插入draftAttachment表
				ContentValues attachmentValues = new ContentValues();
				attachmentValues.put(DraftAttachment.DRAFT_ID, draftId);
				attachmentValues.put(DraftAttachment.INDEX, attachment.getIndex());
				attachmentValues.put(DraftAttachment.NAME, attachment.getName());
				attachmentValues.put(DraftAttachment.SIZE, attachment.getSize());
				attachmentValues.put(DraftAttachment.CONTENT_TYPE, attachment.getContentType());
				attachmentValues.put(DraftAttachment.SOURCE_MAIL_ID, attachment.getSourceMailId());
				attachmentValues.put(DraftAttachment.SOURCE_ATTACHMENT_INDEX, attachment.getSourceAttachmentIndex());
				attachmentValues.put(DraftAttachment.LOCAL_SIZE, attachment.getLocalSize());
				long attachmentId = db.insert(DraftAttachment.TABLE_NAME, null, attachmentValues);
				if (attachmentId == -1) {
					throw new DBException("插入draftAttachment时出现异常");
				}
			}
			db.setTransactionSuccessful();
			// On success the transaction ends here; on a DBException it ends in the catch block
			// before the exception is rethrown.
			db.endTransaction();
			return draftId;
		} catch (DBException e) {
			db.endTransaction();
			throw e;
		}
	}
	/**
	 * Removes the draft row and its attachment rows in one transaction. An id that does not exist
	 * deletes nothing and raises no error. The id is a long, so concatenating it into the WHERE
	 * clause can only form a number.
	 */
	public static void delete(SQLiteDatabase db, long draftId) throws DBException {
		DatabaseHelper.checkDB(db);
		db.beginTransaction();
		db.delete(TABLE_NAME, DraftDB.ID + "=" + draftId, null);
		db.delete(DraftAttachment.TABLE_NAME, DraftAttachment.DRAFT_ID + "=" + draftId, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Maps the row the cursor is currently on, so the caller must position the cursor first, and
	 * the cursor must carry every column in ALL_COLUMNS. It then queries draftAttachment for rows
	 * with this draft id, so each call costs one extra query. When no attachment rows are found,
	 * setAttachments is not called, and the draft keeps whatever list a new DraftInfo starts with.
	 */
	public static DraftInfo getObjectFromCursor(SQLiteDatabase db, Cursor c) {
		DraftInfo draft = new DraftInfo();
		int colIndex;
		colIndex = c.getColumnIndex(ID); // 取draftId列 
		draft.setDraftId(c.getLong(colIndex)); 
		colIndex = c.getColumnIndex(TO); // 取to列
		draft.setTo(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(CC); // 取cc列
		draft.setCc(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(BCC); // 取bcc列
		draft.setBcc(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(SUBJECT); // 取subject列
		draft.setSubject(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(SIGNED); // 取signed列
		// Flags are stored as integers, and only 1 counts as true; any other value reads as false.
		draft.setSigned(c.getInt(colIndex) == 1); 
		colIndex = c.getColumnIndex(ENVELOPED); // 取enveloped列
		draft.setEnveloped(c.getInt(colIndex) == 1); 
		colIndex = c.getColumnIndex(ENABLE_SMS); // 取enableSMS列
		draft.setEnableSMS(c.getInt(colIndex) == 1); 
		colIndex = c.getColumnIndex(ENABLE_TRACE); // 取enableTrace列
		draft.setEnableTrace(c.getInt(colIndex) == 1); 
		colIndex = c.getColumnIndex(CONTENT); // 取content列
		draft.setContent(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(CONTENT_TYPE); // 取contentType列
		draft.setContentType(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(TEMPLATE_NAME); // 取templateName列
		draft.setTemplateName(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(TEMPLATE_FILESIZE); // 取templateFileSize列
		draft.setTemplateFileSize(c.getLong(colIndex)); 
		colIndex = c.getColumnIndex(TEMPLATE_ID_PC); // 取Template_id_pc列
		draft.setTemplate_id_pc(c.getInt(colIndex)); 
		colIndex = c.getColumnIndex(ARCH_FORCE); // 取archiveisForced列
		draft.setArchiveisForced(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(ARCH_MAILBOX); // 取archiveMailbox列
		draft.setArchiveMailbox(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(SOURCE_CONTENT); // 取sourceContent列
		draft.setSourceContent(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(CRYPT_ALG); // 取cryptAlg列
		draft.setCryptAlg(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(CRYPT_KEY); // 取cryptKey列
		draft.setCryptKey(c.getString(colIndex)); 
		colIndex = c.getColumnIndex(SAVE_DATE); // 取saveDate列
		draft.setSaveDate(c.getLong(colIndex)); 
		colIndex = c.getColumnIndex(MAIL_TYPE);
		draft.setMailType(c.getString(colIndex));
		colIndex = c.getColumnIndex(MAIL_ID);
		draft.setMailId(c.getLong(colIndex));
		colIndex = c.getColumnIndex(FROM_MAIL_ID);
		draft.setFromMailID(c.getLong(colIndex));
		colIndex = c.getColumnIndex(TYPE); // 取type列
		draft.setType(c.getInt(colIndex)); 
		
		Cursor attachmentCursor = null;
		try {
			// Attachment rows are read back in the order the query returns them, since no ORDER BY
			// on draftIndex is given.
			attachmentCursor = db.query(DraftAttachment.TABLE_NAME, DRAFTATTACHMENT_ALL_COLUMNS, 
					DraftAttachment.DRAFT_ID + "=" + draft.getDraftId(), null, null, null, null);
			if (attachmentCursor.moveToFirst()) {
				List<DraftAttachmentInfo> attachments = new ArrayList<DraftAttachmentInfo>();
				do {
					DraftAttachmentInfo attachment = new DraftAttachmentInfo();
					colIndex = attachmentCursor.getColumnIndex(DraftAttachment.INDEX); // 取draftIndex列
					attachment.setIndex(attachmentCursor.getInt(colIndex));
					colIndex = attachmentCursor.getColumnIndex(DraftAttachment.NAME); // 取name列
					attachment.setName(attachmentCursor.getString(colIndex));
					colIndex = attachmentCursor.getColumnIndex(DraftAttachment.SIZE); // 取size列
					attachment.setSize(attachmentCursor.getInt(colIndex));
					colIndex = attachmentCursor.getColumnIndex(DraftAttachment.CONTENT_TYPE); // 取contentType列
					attachment.setContentType(attachmentCursor.getString(colIndex));
					colIndex = attachmentCursor.getColumnIndex(DraftAttachment.SOURCE_MAIL_ID); //取sourceMailId列
					attachment.setSourceMailId(attachmentCursor.getInt(colIndex));
					colIndex = attachmentCursor.getColumnIndex(DraftAttachment.SOURCE_ATTACHMENT_INDEX); //取sourceAttachmentIndex列
					attachment.setSourceAttachmentIndex(attachmentCursor.getInt(colIndex));
					colIndex = attachmentCursor.getColumnIndex(DraftAttachment.LOCAL_SIZE); //取localSize列
					attachment.setLocalSize(attachmentCursor.getLong(colIndex));
					attachments.add(attachment);
				} while (attachmentCursor.moveToNext());
				draft.setAttachments(attachments);
			}
		} finally {
			attachmentCursor.close();
		}
		return draft;
	}
	/**
	 * 根据draftId获取草稿 
	 * @param db
	 * @param draftId
	 * @return 如果该草稿不存在，则返回null，否则返回草稿信息
	 * @throws DBException
	 */
	public static DraftInfo getDraft(SQLiteDatabase db, long draftId) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, ALL_COLUMNS, 
					ID + "=" + draftId, null, null, null, null);
			// Returning null here still runs the finally block, so the cursor is closed on every
			// path.
			if (c.getCount() == 0)
				return null;  // 该草稿不存在
			if (!c.moveToFirst())
				return null;
			return getObjectFromCursor(db, c);
		} finally {
			c.close();
		}
	}
	/**
	 * 返回所有的草稿，按保存时间降序排列
	 * @param db
	 * @return
	 */
	public static List<DraftInfo> getAll(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		List<DraftInfo> draftList = new ArrayList<DraftInfo>();
		Cursor c = null;
		// Newest first: saveDate holds milliseconds, so the largest value is the latest save.
		String orderBy = SAVE_DATE + " DESC";
		try {
			c = db.query(TABLE_NAME, ALL_COLUMNS, 
					  null, null, null, null, orderBy);
			// moveToFirst is false on an empty table, which yields an empty list rather than null.
			if (c.moveToFirst()) {
				do {
					DraftInfo draft = getObjectFromCursor(db, c);
					draftList.add(draft); // 将草稿添加到List中
				} while (c.moveToNext());
			}
			return draftList;
		} finally {
			c.close();
		}
	}
	/**
	 * 搜索草稿
	 * @param db
	 * @param search 搜索条件，目前搜索主题或收件人
	 * @return 搜索结果
	 */
	public static List<DraftInfo> find(SQLiteDatabase db, String search) throws DBException {
		DatabaseHelper.checkDB(db);
		List<DraftInfo> draftList = new ArrayList<DraftInfo>();
		Cursor c = null;
		try {
			// The text is wrapped in % and passed as bound arguments, so it matches anywhere in
			// the subject or the recipients; e.g. abc becomes %abc%. A % or _ inside the text
			// still acts as a LIKE wildcard. A null search becomes %null%, and no ordering is
			// applied.
			String pattern = "%" + search + "%";
			c = db.query(TABLE_NAME, ALL_COLUMNS, 
					  SUBJECT + " like ? or " + TO + " like ?", 
					  new String[] { pattern, pattern }, null, null, null);
			if (c.moveToFirst()) {
				do {
					DraftInfo draft = getObjectFromCursor(db, c);
					draftList.add(draft); // 将草稿添加到List中
				} while (c.moveToNext());
			}
			return draftList;
		} finally {
			c.close();
		}
	}
	
	/**
	 * 草稿箱中所有草稿的大小
	 * @param db
	 * @return 草稿箱中所有草稿的大小
	 */
	public static long getAllSize(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		long sumAttach = 0L;
		long sumTemplate = 0L;
		Cursor c = null;
		try {
			// SQL SUM always returns exactly one row, even over an empty table, so this only reads
			// column 0 of that row.
			String sql = "SELECT SUM(" + DraftAttachment.LOCAL_SIZE + ") FROM " + DraftAttachment.TABLE_NAME;
			c = db.rawQuery(sql, null);
			if (c.getCount() != 0 && c.moveToFirst()) {
				sumAttach = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Reuses c, which the first block has already closed. Template file sizes are kept on
		// draft rows, not attachment rows, so they need a separate query.
		try {
			String sql = "SELECT SUM(" + TEMPLATE_FILESIZE + ") FROM " + TABLE_NAME;
			c = db.rawQuery(sql, null);
			if (c.getCount() != 0 && c.moveToFirst()) {
				sumTemplate = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The draft box size is both sums added, e.g. attachments with local sizes 300 and 100
		// plus a template of 200 give 600.
		return sumAttach + sumTemplate;
	}
	/**
	 * 草稿箱中所有草稿的数量
	 * @param db
	 * @return 草稿箱中所有草稿的数量
	 */
	public static int getCount(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		int count = 0;
		Cursor c = null;
		try {
			// Counts draft rows only; _id is the integer primary key, so it is never NULL and
			// every row is counted.
			String sql = "SELECT COUNT(" + ID + ") FROM " + TABLE_NAME;
			c = db.rawQuery(sql, null);
			if (c.getCount() == 0)
				return 0;
			if (!c.moveToFirst())
				return 0;
			count = c.getInt(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}
	/**
	 * 手机中附件对应的domain object
	 * 
	 */
	public class DraftAttachment {
		/**
		 * Column names for the draftAttachment table, whose rows link to a draft through draftID;
		 * the class holds only constants.
		 */
		public static final String TABLE_NAME = "draftAttachment";
		public static final String ID = "_id";
		public static final String DRAFT_ID = "draftID";
		public static final String INDEX = "draftIndex";
		public static final String NAME = "name";
		public static final String SIZE = "size";
		public static final String CONTENT_TYPE = "contentType";
		// 以下字段用于转发
		public static final String SOURCE_MAIL_ID = "sourceMailId";
		public static final String SOURCE_ATTACHMENT_INDEX = "sourceAttachmentIndex";
		// 附件在本地存有大小，用于计算实际占用空间
		public static final String LOCAL_SIZE = "localSize";
	}
	/**
	 * Projection for the per-draft attachment query in getObjectFromCursor, which reads every
	 * listed column except _id and draftID.
	 */
	public static final String[] DRAFTATTACHMENT_ALL_COLUMNS = {
		DraftAttachment.ID, DraftAttachment.DRAFT_ID, DraftAttachment.INDEX,
		DraftAttachment.NAME, DraftAttachment.CONTENT_TYPE, DraftAttachment.SIZE,
		DraftAttachment.SOURCE_MAIL_ID, DraftAttachment.SOURCE_ATTACHMENT_INDEX,
		DraftAttachment.LOCAL_SIZE };
}
