/*
 * Shows mail matching the advanced search criteria carried in the intent extras, using
 * MailBoxActivity's list and paging. initMailParams stores the criteria, builds listMailTask once
 * and loads a page. Each run first refreshes folderMaps from the server, then requests the page
 * with the filters. The advanced-search button reopens SearchMailActivity with the current
 * criteria; if that form returns RESULT_OK it has already started a new result screen, so this one
 * finishes.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.ListFolderRequest;
import com.tellafen.mail.server.request.ListMailRequest;
import com.tellafen.mail.server.response.ListFolderInfo;
import com.tellafen.mail.server.response.ListFolderResponse;
import com.tellafen.mail.server.response.ListMailInfo;
import com.tellafen.mail.task.Task;

import java.util.HashMap;
import java.util.List;

public class SearchResultActivity extends MailBoxActivity {
	private String searchPosition;
	private int timeSpan;
	/**
	 * Boxed so that null means no filter; each is set only when the intent carries the extra, and
	 * only then sent in the request.
	 */
	private Boolean unread;
	private Boolean attachment;
	
	protected void initContent() {
		super.initContent();
		
		advSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, SearchMailActivity.class);
				intent.putExtra("folderId", folderId);
				intent.putExtra("search", searchText.getText().toString());
				intent.putExtra("foldername", "搜索结果");
				intent.putExtra("searchPosition", searchPosition);
				intent.putExtra("timeSpan", timeSpan);
				
				// Forwarded only when this screen received the extra, so a filter that was absent
				// stays absent in the form.
				if(getIntent().hasExtra("unread")){
					intent.putExtra("unread", unread);
				}
				
				if(getIntent().hasExtra("attachment")){
					intent.putExtra("attachment", attachment);
				}
				
				searchView.setVisibility(View.GONE);
				startActivityForResult(intent, 1);
			}
		});
	}
	
	protected void initMailParams(Intent intent){
		search = intent.getStringExtra("search");
		folderId = intent.getIntExtra("folderId", 0);
		searchPosition = intent.getStringExtra("searchPosition");
		timeSpan = intent.getIntExtra("timeSpan", 0);
		
		if(intent.hasExtra("unread")){
			unread = intent.getBooleanExtra("unread", false);
		}
		
		if(intent.hasExtra("attachment")){
			attachment = intent.getBooleanExtra("attachment", false);
		}
		
		searchText.setText(search);
		foldername = "搜索结果";
		initTitle(foldername, "退出搜索");
		
		// Created once and reused, so later getMailList calls fetch further pages with the same
		// criteria held in the fields.
		if(listMailTask == null){
			listMailTask = new Task(){
				// returns 1 on success, 2 on error; error code 1 marks an HTTP failure
				protected int doBackground() throws Exception {
					try{
						ListFolderRequest listFolderRequest =new ListFolderRequest();
						listFolderRequest.setCheckMail(false);
						ListFolderResponse listFodlerResponse = ServerManager.getManager(mContext).listFolder(listFolderRequest);
						List<ListFolderInfo> folders = listFodlerResponse.getListFolderInfo();
						if(folders != null && folders.size()>0){
							// Rebuilt on each run as a map from folder name to id string; left
							// unchanged when the server returns no folders.
							folderMaps = new HashMap<String, String>();
							for(ListFolderInfo folder:folders){
								folderMaps.put(folder.getName(), folder.getId() + "");
							}
						}
						
						listMailRequest = new ListMailRequest();				
						listMailRequest.setCheckMail(true);
						// pageCount selects the page to fetch; onSuccess advances it.
						listMailRequest.setPage(pageCount);
						
						if(search != null){
							listMailRequest.setSearch(search);
						}
						
						listMailRequest.setFid(folderId);
						listMailRequest.setAdvSearch(true);
						listMailRequest.setSearchPosition(searchPosition);
						listMailRequest.setTimeSpan(timeSpan);
						
						if(unread != null){
							listMailRequest.setUnread(unread);
						}
						
						if(attachment != null){
							listMailRequest.setAttachment(attachment);
						}
						
						listMailResponse = ServerManager.getManager(mContext).listMail(listMailRequest);
					}catch (HttpException e) {
						publishError(1, "获取邮件失败");
						return RESULT_ERROR;
					} catch (Exception e) {
						publishError(0, e.getMessage());
						return RESULT_ERROR;
					}
					return RESULT_SUCCESS;
				}

				protected void onSuccess() {
					if(!listMailResponse.getClientShowMessage().equals("")){
                    	Toast.makeText(mContext, "列举邮件列表失败：" + listMailResponse.getClientShowMessage(), Toast.LENGTH_LONG).show();
                    }

					// Ten mails per page: with 25 in all, pageCount 0 and 1 advance because 25 >
					// 10 and 25 > 20, then 25 > 30 fails and the more-mail footer is removed.
					if(listMailResponse.getAllCount()>(pageCount+1)*10){
						pageCount++;
					}else{
						list.removeFooterView(moreMail);
					}
					
					List<ListMailInfo> mailInfos = listMailResponse.getList();
					if(mailInfos.size()==0){
						showError("当前无邮件");
					}else {
						showList();
					}
					
					// Mails are appended even when the page is empty, after the empty message or
					// the list has been shown.
					mailContext.addListMailInfos(mailInfos);
					adapter.addMore(mailInfos);
				}
				
				protected void onError(int errorCode, String text) {
					// HTTP failures also get a tip; every error shows the error view.
					if(errorCode == 1){
						showErrorTip(text);
					}
						
					showError(text);
				}
			};
		}
		
		getMailList();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK){
			finish();
		}
	}
	
	protected void confirmQuit() {
		finish();
	}
}
