/*
 * Builds an advanced mail search form from the launching intent's extras, then turns the user's
 * choices back into extras for SearchResultActivity. initContent fills every control from the
 * intent. It calls initFolders first, so the folder spinner's names, ids and default position
 * exist before its adapter is set. The search button encodes the folder, the searched fields, the
 * time span and the read and attachment filters, starts the result screen, returns RESULT_OK and
 * closes; confirmQuit returns RESULT_CANCELED instead. Reset reruns initContent, so the controls
 * go back to the values the screen was opened with, not to blanks.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellafen.mail.server.response.ListFolderInfo;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchMailActivity extends MailBaseActivity {

	private TextView keyWordsText;
	private Spinner searchFolder;
	private CheckBox searchTitle;
	private CheckBox searchContacts;
	private TextView timeText;
	private Spinner timeUnit;
	private CheckBox hasRead;
	private CheckBox unread;
	private CheckBox hasAttachment;
	private CheckBox noAttachment;
	private BottomButton searchButton;
	private BottomButton resetButton;
	
	private ArrayAdapter<String> folderAdapter;
	private ArrayAdapter<String> timeAdapter;
	private String keyword;
	private int folderId;
	private String folderName;
	/**
	 * Parallel arrays built by initFolders: index 0 is the all-folders entry with id 0, and a
	 * spinner position indexes both arrays.
	 */
	private String[] folderNameArray;
	private int[] folderIdArray;
	/**
	 * Spinner position whose folder id matches the incoming folderId; stays 0, the all-folders
	 * entry, when nothing matches.
	 */
	private int defaultSelection;
	
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.search_mail);

		keyWordsText = (TextView) findViewById(R.id.et_keywords);
		searchFolder = (Spinner) findViewById(R.id.sp_folder);
		searchTitle = (CheckBox) findViewById(R.id.cb_title);
		searchContacts = (CheckBox) findViewById(R.id.cb_contacts);
		timeText = (TextView) findViewById(R.id.et_time);
		timeUnit = (Spinner) findViewById(R.id.sp_unit);
		hasRead=(CheckBox)findViewById(R.id.cb_readed);
		unread=(CheckBox)findViewById(R.id.cb_unread);
		hasAttachment = (CheckBox) findViewById(R.id.cb_has_attachment);
		noAttachment = (CheckBox) findViewById(R.id.cb_no_attachment);
		searchButton = (BottomButton) findViewById(R.id.bt_search);
		resetButton = (BottomButton) findViewById(R.id.bt_clear);	
	}


	@Override
	protected void initContent() {
		super.initContent();
		
		Intent intent = getIntent();
		keyword = intent.getStringExtra("search");
		// A missing folderId reads as 0, the id initFolders gives the all-folders entry.
		folderId = intent.getIntExtra("folderId", 0);
		folderName = intent.getStringExtra("foldername");	   

		// Must run before the adapter is built, because it creates folderNameArray and sets
		// defaultSelection.
		initFolders();
		folderAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,folderNameArray); 
		folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchFolder.setAdapter(folderAdapter);
		searchFolder.setSelection(defaultSelection);

		// The value is only matched with contains, so "title" or "contacts" anywhere in it checks
		// that box; with no extra both fields start checked.
		String searchPosition = intent.getStringExtra("searchPosition");
		if(searchPosition!=null){
			if(searchPosition.contains("title")){
				searchTitle.setChecked(true);
			}else{
				searchTitle.setChecked(false);
			}
			if(searchPosition.contains("contacts")){
				searchContacts.setChecked(true);
			}else{
				searchContacts.setChecked(false);
			}
		}else {
			searchTitle.setChecked(true);
			searchContacts.setChecked(true);
		}

		// Unit positions 0, 1 and 2 are days, months and years; the search button multiplies by 1,
		// 30 and 365 in that order.
		String[] unitArray = new String[] { "天", "月", "年" };  
		timeAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, unitArray);  
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeUnit.setAdapter(timeAdapter);

		// The day count is shown in the largest unit that divides it evenly, checking years first:
		// 730 gives 2 years, 60 gives 2 months because it is not a multiple of 365, and 45 stays
		// 45 days. Zero or a missing extra leaves the field empty.
		int timeSpan = intent.getIntExtra("timeSpan", 0);
		if(timeSpan > 0){
			if(timeSpan % 365 == 0){
				timeText.setText(timeSpan / 365 + "");
				timeUnit.setSelection(2);
			}else if(timeSpan % 30 == 0){
				timeText.setText(timeSpan / 30 + "");
				timeUnit.setSelection(1);
			}else{
				timeText.setText(timeSpan + "");
				timeUnit.setSelection(0);
			}
		}else{
			timeText.setText("");
			timeUnit.setSelection(0);
		}
		
		// An absent extra means no read filter, shown as both boxes checked; true checks only
		// unread, false only read.
		if(intent.hasExtra("unread")){
		 boolean unreadOnly=intent.getBooleanExtra("unread", false);
		 
		 if(unreadOnly){
			 unread.setChecked(true);
			 hasRead.setChecked(false);
		 }else{
			 hasRead.setChecked(true);
			 unread.setChecked(false);
		 }
		}else {
			unread.setChecked(true);
			hasRead.setChecked(true);
		}

		// Same scheme as the read filter: absent means both boxes checked, while true or false
		// checks just the matching box.
		if(intent.hasExtra("attachment")){
			boolean attachment = intent.getBooleanExtra("attachment", false);
			if(attachment){
				hasAttachment.setChecked(true);
				noAttachment.setChecked(false);
			}else{
				noAttachment.setChecked(true);
				hasAttachment.setChecked(false);
			}				
		}else {
			noAttachment.setChecked(true);
			hasAttachment.setChecked(true);
		}
		
		keyWordsText.setText(keyword);
		initTitle("高级搜索", folderName);		

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SearchResultActivity.class);
				String text = keyWordsText.getText().toString();
				// An empty keyword sends no search extra at all rather than an empty string.
				if(text != null && !"".equals(text)){
					intent.putExtra("search", text);
				}

				int position = searchFolder.getSelectedItemPosition();
				// Position 0 sends folder id 0, the all-folders entry.
				intent.putExtra("folderId", folderIdArray[position]);
				List<String> positionList = new ArrayList<String>();
				if(searchTitle.isChecked()){
					positionList.add("title");
				}

				if(searchContacts.isChecked()){
					positionList.add("contacts");
				}
				
				// With neither box checked no searchPosition extra is sent.
				if(positionList.size()>0){
					intent.putExtra("searchPosition", StringUtil.getListString(positionList));
				}		
				
				String timeSpanStr = timeText.getText().toString();		
				if(timeSpanStr != null && !"".equals(timeSpanStr)){
					// Converted back to days: 2 with months selected sends 60, and 2 with years
					// sends 730.
					int timeSpan = Integer.parseInt(timeSpanStr);
					int pos = timeUnit.getSelectedItemPosition();
					switch(pos){
					case 1:
						timeSpan *= 30;
						break;
					case 2:
						timeSpan *= 365;
					default:
						break;
					}

					intent.putExtra("timeSpan",timeSpan);
				}
				// Both boxes checked or neither means no read filter, so the extra stays absent;
				// otherwise the single checked box decides the boolean.
				if((hasRead.isChecked()&&unread.isChecked())||(!hasRead.isChecked()&&!unread.isChecked())){
					intent.removeExtra("unread");
				}else{
					if(hasRead.isChecked()){
						intent.putExtra("unread", false);
					}
					if(unread.isChecked()){
						intent.putExtra("unread", true);
					}
				}
                 // The attachment filter follows the same rule: true for has-attachment, false for
                 // no-attachment, absent when both or neither are checked.
                 if((hasAttachment.isChecked()&&noAttachment.isChecked())||(!hasAttachment.isChecked()&&!noAttachment.isChecked())){
    				intent.removeExtra("attachment");
    			}else{
    			if(hasAttachment.isChecked()){
				intent.putExtra("attachment", true);
    			}
    			if(noAttachment.isChecked()){
    				intent.putExtra("attachment",false);
    			}
    			}

				startActivity(intent);
				// RESULT_OK tells a SearchResultActivity that opened this form to finish, so the
				// new result screen takes its place.
				setResult(RESULT_OK);
				SearchMailActivity.this.finish();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(mContext)
					.setTitle("提示")
					.setMessage("您确定要重置查询条件吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                    	   // Reruns the whole setup from the original intent, rebuilding adapters
                    	   // and listeners and restoring the launch values.
                    	   initContent();
                       }
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
                              }
					}).show();
			}
		});

	}
	
	/**
	 * Drops folders with these four names, then prepends the all-folders entry; when the
	 * application has no folder list, that entry is the only one.
	 */
	public void initFolders(){
		List<ListFolderInfo> folders = mApplication.getFolderList();
		if(folders != null){			
			List<ListFolderInfo> folderList=new ArrayList<ListFolderInfo>();
			for(ListFolderInfo info:folders){
				if(!("草稿箱".equals(info.getName()) || "本地草稿箱".equals(info.getName())) 
						&& !"附件管理".equals(info.getName()) && !"通讯录".equals(info.getName())){
					folderList.add(info);
				}
			}		
			int length = folderList.size();
			folderNameArray = new String[length + 1];
			folderIdArray = new int[length + 1];
			folderNameArray[0] = "所有文件夹"; 
			folderIdArray[0] = 0;
			
			for(int i = 0; i < length; i++){
				ListFolderInfo info = folderList.get(i);
				folderNameArray[i + 1] = info.getName();
				folderIdArray[i + 1] = info.getId();
				// The index is shifted by one because slot 0 holds the all-folders entry.
				if(info.getId() == folderId){
					defaultSelection = i + 1;
				}
			}
		}else {
			folderNameArray=new String[1];
			folderIdArray=new int[1];
			folderNameArray[0]="所有文件夹";
			folderIdArray[0] = 0;
		}
	}
    
	
	protected void confirmQuit() {
		// RESULT_CANCELED keeps the launching result screen open.
		setResult(RESULT_CANCELED);
		super.confirmQuit();
	}
}
