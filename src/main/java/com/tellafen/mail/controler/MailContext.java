/*
 * Keeps an in-memory, paged list of mail summaries for one folder and search, tracks which entry
 * is open, and opens the reader screen for it. nextMail and prevMail move the shared
 * currentMailIndex and then call startViewMail. When the index reaches the last loaded entry,
 * nextMail first fetches another page from the server, appends it and sets refreshMailbox.
 * startViewMail reads the entry at the index, so the index must already point inside the list.
 */
package com.tellafen.mail.controler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tellafen.mail.ReadEnvelopeMailActivity;
import com.tellafen.mail.ReadMailActivity;
import com.tellafen.mail.controler.mode.ForwardSourceMail;
import com.tellafen.mail.controler.mode.ReplySourceMail;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.ListMailRequest;
import com.tellafen.mail.server.response.ListMailInfo;
import com.tellafen.mail.server.response.ListMailResponse;

import java.util.ArrayList;
import java.util.List;

public class MailContext {
	public static final String TYPE_WRITE = "1";
	public static final String TYPE_REPLY = "2";
	public static final String TYPE_FORWARD = "3";
	public static final String TYPE_REPLY_FORWARD = "4";
	
	public static final String SUCCESS = "com.tellafen.mail.source.reply_forward.success";
	
	public static final int PAGE_SIZE = 10;
	
	
	/**
	 * Used only to reach the ServerManager in nextMail; screens are launched with the context
	 * passed to each call.
	 */
	private Context mContext;
	private int folderId;
	private String folderName;
	private String search;
	
	private List<ListMailInfo> listMailInfos;
	private int currentMailIndex;
	private boolean refreshMailbox;
	
	private ReplySourceMail replySourceMail;
	private ForwardSourceMail forwardSourceMail;

	public MailContext(Context context){
		this.mContext = context;
		this.refreshMailbox = false;
		listMailInfos = new ArrayList<ListMailInfo>();
	}
	
	public void cleanListMailInfos(){
		listMailInfos.clear();
	}
	
	public void addListMailInfos(List<ListMailInfo> datas){
		listMailInfos.addAll(datas);
	}
	
	/**
	 * Linear scan that returns the first entry with a matching id, or null if none matches.
	 */
	public ListMailInfo getMailInfo(int mailId){
		for(ListMailInfo mail : listMailInfos){
			if(mail.getMailId() == mailId)
				return mail;
		}
		return null;
	}
	
	
	public boolean nextMail(Context context){
		//如果到了最后一封 刷新列表重新获得信息
		if(currentMailIndex >= listMailInfos.size() - 1){
			//从服务端获取列表
			ListMailRequest listMailRequest = new ListMailRequest();
			listMailRequest.setFid(folderId);
			// Page number is the loaded count divided by PAGE_SIZE, rounded down, so 20 loaded
			// entries request page 2, and so do 25.
			listMailRequest.setPage(listMailInfos.size()/PAGE_SIZE);
			listMailRequest.setSearch(search);
			
			try {
				ListMailResponse listMailResponse =  ServerManager.getManager(mContext).listMail(listMailRequest);
				//没有下一封后返回
				if(currentMailIndex >= listMailResponse.getAllCount() - 1){
					return false;
				}
				//将获取的数据放入 列表中
				addListMailInfos(listMailResponse.getList());
				// Tells callers the list grew, so a list view can reload; only the setter clears
				// it.
				refreshMailbox = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure from the request returns false, and the index stays where it was.
				return false;
			}
		}
		
		// At the end of the list, the increment comes after the append, so the index lands on the
		// first new entry.
		++currentMailIndex;
		startViewMail(context);
		return true;
	}
	
	public boolean prevMail(Context context){
		if(currentMailIndex == 0)
			return false;
		--currentMailIndex;
		startViewMail(context);
		return true;
	}
	
	/**
	 * The context must be an Activity, because it is cast for startActivityForResult with request
	 * code 1.
	 */
	public void startViewMail(Context context){
		Intent intent = null;
		ListMailInfo mail = listMailInfos.get(currentMailIndex);
		if (mail != null) {
			// A safe flag containing "envelope" picks the envelope reader, and every other mail
			// goes to the plain reader; the flag must not be null.
			if (mail.getSafeFlag().contains("envelope")) {
				intent = new Intent(context,
						ReadEnvelopeMailActivity.class);
			} else {// 如果是普通邮件
				intent = new Intent(context,
						ReadMailActivity.class);
			}
			intent.putExtra("indexID", currentMailIndex);
			intent.putExtra("folderName", folderName);
			intent.putExtra("mailId", mail.getMailId());
			intent.putExtra("mailTitle", mail.getSubject());
			intent.putExtra("from", mail.getFrom());
			intent.putExtra("to", mail.getTo());
			intent.putExtra("date", mail.getSendDate());
			intent.putExtra("mailSize", mail.getSize());
			intent.putExtra("safeInfo", mail.getSafeFlag());
			intent.putExtra("mailType", mail.getMailType());
			intent.putExtra("type",mail.getType());
			Integer todoState = mail.getTodoState();
			// 待办状态映射: null -> 0, 0 -> 2, 1 -> 1, 其他 -> 0
			int tstate = 0;
			if(todoState == null){
				tstate = 0;
			}else if(todoState == 0){
				tstate = 2;
			}else if(todoState == 1){
				tstate = 1;
			}
			intent.putExtra("mailTodoState", tstate);
			
			
			// This static field is reset before each launch, whichever reader is chosen.
			ReadEnvelopeMailActivity.savedMailInfo = null;
			
			((Activity)context).startActivityForResult(intent, 1);
		}
	}
	
	public void setContext(Context context){
		mContext = context;
	}

	public int getListCount(){
		return listMailInfos.size();
	}

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public List<ListMailInfo> getListMailInfos() {
		return listMailInfos;
	}

	/**
	 * Replaces the list reference itself, so later appends and clears act on the caller's list.
	 */
	public void setListMailInfos(List<ListMailInfo> listMailInfos) {
		this.listMailInfos = listMailInfos;
	}

	public int getCurrentMailIndex() {
		return currentMailIndex;
	}

	/**
	 * The index is not range-checked here; a value outside the list makes startViewMail throw.
	 */
	public void setCurrentMailIndex(int currentMailIndex) {
		this.currentMailIndex = currentMailIndex;
	}

	public boolean isRefreshMailbox() {
		return refreshMailbox;
	}

	public void setRefreshMailbox(boolean refreshMailbox) {
		this.refreshMailbox = refreshMailbox;
	}

	public ReplySourceMail getReplySourceMail() {
		return replySourceMail;
	}

	public void setReplySourceMail(ReplySourceMail replySourceMail) {
		this.replySourceMail = replySourceMail;
	}

	public ForwardSourceMail getForwardSourceMail() {
		return forwardSourceMail;
	}

	public void setForwardSourceMail(ForwardSourceMail forwardSourceMail) {
		this.forwardSourceMail = forwardSourceMail;
	}
	
}
