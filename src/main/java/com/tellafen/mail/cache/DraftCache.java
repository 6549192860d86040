/*
 * Saves a draft as a database row plus encrypted files for the template body and for each
 * attachment that has its own content, and rebuilds it later by decrypting those files. Each draft
 * gets a fresh encrypter whose algorithm and key are stored in its row, and getDraft uses them to
 * build the matching decrypter. Files are named from the row id, so the row is inserted before any
 * file is written. updateDraft saves the new draft under a new id before removing the old row.
 */
package com.tellafen.mail.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tellafen.mail.cache.db.DBException;
import com.tellafen.mail.cache.db.DraftDB;
import com.tellafen.mail.cache.file.FileDecrypter;
import com.tellafen.mail.cache.file.FileEncrypter;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.task.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DraftCache {
	private SQLiteDatabase db;
	private Context context;
	private FileManager fm;
	
	public DraftCache(Context context, SQLiteDatabase db){
		this.db = db;
		this.context = context;
	}
	
	private FileManager getFileManager() throws IOException{
		if (fm==null){
			fm = new FileManager(context);
		}
		return fm;
	}
	
	/**
	 * Returns the new row id. If writing any file fails, the row is deleted and the exception
	 * rethrown, so no row is left for a draft whose files failed.
	 */
	public long addDraft(DraftInfo info) throws Exception {
		FileEncrypter en = new FileEncrypter(context);
		info.setCryptAlg(en.getCryptAlg());
		info.setCryptKey(en.getCryptKey());
		long id = DraftDB.insert(db, info);
		
		try {
			InputStream s;
			if (info.getTemplateInputStream()!=null){
				s = en.getEncryptStream(info.getTemplateInputStream());
				getFileManager().writeFile(s, "draft", getTemplateFileName(id));
			}
			List<DraftAttachmentInfo> attaches = info.getAttachments();
			DraftAttachmentInfo aInfo;
			for (int i=0; i<attaches.size(); i++){
				aInfo = attaches.get(i);
				// Attachments with a source mail id above zero and a source index of zero or more
				// get no file. getDraft and deleteDraft skip them by the same test.
				if (!(aInfo.getSourceMailId()>0 && aInfo.getSourceAttachmentIndex()>=0)){
					s = en.getEncryptStream(aInfo.getInputStream());
					getFileManager().writeFile(s, "draft", getAttachmentFileName(id, aInfo.getIndex()));
				}
			}
			return id;
		} catch (Exception e) {
			DraftDB.delete(db, id);			
			throw e;
		}
	}
	
	private String getAttachmentFileName(long draftId, int attachmentIndex){
		return "attach_"+Long.toString(draftId)+"_"+Integer.toString(attachmentIndex);
	}
	
	private String getTemplateFileName(long draftId){
		return "template_"+Long.toString(draftId);
	}
	
	/**
	 * Adding first means a failed save leaves the old draft untouched. The returned id differs
	 * from info's old draft id.
	 */
	public long updateDraft(DraftInfo info) throws Exception{
		long oldId = info.getDraftId();
		long id = addDraft(info);
		DraftDB.delete(db, oldId);
		return id;
	}
	
	public void deleteDraft(long draftId) throws IOException, DBException{
		DraftInfo info = DraftDB.getDraft(db, draftId);
		if (info!=null){
			// A zero template size is taken to mean no template file was written, so no delete is
			// attempted.
			if (info.getTemplateFileSize()!=0)
				getFileManager().deleteFile("draft",getTemplateFileName(info.getDraftId()));
			List<DraftAttachmentInfo> attaches = info.getAttachments();
			
			for (DraftAttachmentInfo dinfo: attaches){
				if (!(dinfo.getSourceMailId()>0 && dinfo.getSourceAttachmentIndex()>=0)){
					getFileManager().deleteFile("draft", getAttachmentFileName(info.getDraftId(),dinfo.getIndex()));
					Log.d("deleteDraftAtt", "success");
				}
			}
			DraftDB.delete(db, draftId);
			Log.d("deleteDraft", "success");
		}
	}

	
	public DraftInfo getDraft(long draftId) throws Exception{
		DraftInfo draft = DraftDB.getDraft(db, draftId);
		List<DraftAttachmentInfo> attachments = draft.getAttachments();
		InputStream in;
		// Each returned stream decrypts from its opened file with the key stored in this draft's
		// row. Attachments that have a source reference are given a null stream instead.
		FileDecrypter decrypter = new FileDecrypter(context, draft.getCryptAlg(), draft.getCryptKey());
		if (draft.getTemplateFileSize()!=0){
			String templateFileName = getTemplateFileName(draft.getDraftId());
			in = decrypter.getDecryptStream(getFileManager().getFileStream("draft", templateFileName));
			draft.setTemplateInputStream(in);
		}
		for (DraftAttachmentInfo attachment: attachments){
			if (attachment.getSourceMailId()>0 && attachment.getSourceAttachmentIndex()>=0){
				attachment.setInputStream(null);
				continue;
			}
			InputStream s = decrypter.getDecryptStream(
				getFileManager().getFileStream("draft", 
						getAttachmentFileName(draft.getDraftId(), attachment.getIndex())));
			attachment.setInputStream(s);
		}
		return draft;
	}
	
	public List<DraftInfo> getAll() throws DBException{
		return DraftDB.getAll(db);
	}
	
	public List<DraftInfo> find(String search) throws Exception{
		return DraftDB.find(db, search);
	}
	
	/**
	 * Progress is reported as the count deleted out of the draft total. With a null task the
	 * drafts are still deleted, with no progress reported.
	 */
	public void clean(Task task) throws IOException, DBException{
		List<DraftInfo> list = getAll();
		int count = list.size();
		if (task!=null){
			task.publishMessage("正在清除草稿..");
			task.publishProgress(count,0);
		}
		int i=1;
		for (DraftInfo info: list){
			deleteDraft(info.getDraftId());
			if (task!=null){
				task.publishProgress(count,i);
				i++;
			}
		}
	}
	
	public long getSize() throws DBException{
		return DraftDB.getAllSize(db);
	}
	
	public int getCount() throws DBException{
		return DraftDB.getCount(db);
	}
}
