package com.tellafen.mail;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.db.DBException;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.controler.TemplateController;
import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.ServerConfig;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.ListFolderRequest;
import com.tellafen.mail.server.response.ListFolderInfo;
import com.tellafen.mail.server.response.ListFolderResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.MainButton;

import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen that lists the server folders, shows unread/total counts on the four system folder
 * buttons, and routes taps to mailboxes, compose, contacts, attachments and settings.
 */
public class ListFolderActivity extends MailBaseActivity {
	private MainButton inboxButton;
	private MainButton sendedButton;
	private MainButton deletedButton;
	private MainButton serverDraftButton;
	private MainButton localDraftButton;
	
	private ServerConfig sConfig;
	private PrivateMailConfig config;
	
	private ListFolderRequest request;
	private ListFolderResponse response;
	
	private Map<Integer, ListFolderInfo> folderMap;
	private List<ListFolderInfo> customFolderList;
	
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.list_folder);
		initTitle("文件夹","退出");
		confirmQuit = true;
	
		inboxButton = (MainButton)findViewById(R.id.ic_inbox);
		sendedButton = (MainButton)findViewById(R.id.ic_sended);
		deletedButton = (MainButton)findViewById(R.id.ic_deleted);
		serverDraftButton = (MainButton)findViewById(R.id.ic_server_draft);
		localDraftButton = (MainButton)findViewById(R.id.ic_local_draft);
	}

	@Override
	protected void initContent() {
		super.initContent();
		
		request = new ListFolderRequest();
		
		// If loading fails, only the toast is shown and sConfig and config stay null.
		try{
			sConfig = ServerConfig.getInstance(this);
			config = new PrivateMailConfig(this);
		}catch(Exception ex){
			Toast.makeText(this, "加载配置失败", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResumeIfLogin() {
		request.setCheckMail(true);
		// Each resume starts a listing only when none is already running. The refresh button below
		// submits one regardless.
		TaskManager.getManager().trySubmitIfNotRunning(listFolderTask);
		
		//更新草稿箱的邮件数
		try{
			// The local draft count comes from the local cache, not from the server listing.
			localDraftButton.setCount(""+CacheManager.getDraftCache(this).getCount());
		}catch(DBException e){
			e.printStackTrace();
		}
	}
	
	public void onClick(View v) {
		
		Intent intent = null;
		switch(v.getId())
		{
		
		case R.id.ic_compose:
		case R.id.bt_compose:
			if (sConfig == null) {
				Toast.makeText(this, "加载配置失败", Toast.LENGTH_LONG).show();
				break;
			}
			ComposeMailActivity.startNewMail(this, sConfig.isDisplayWord());
			break;
			
		case R.id.ic_contacts:
			intent = new Intent(mContext, ListContactActivity.class);
			intent.putExtra("fromFolderList", true);
			break;

		case R.id.bt_refresh:
			request.setCheckMail(true);
			TaskManager.getManager().submit(listFolderTask);
			break;
			
		case R.id.ic_folders:
			// null means no listing has succeeded yet; an empty list means the server returned
			// only the system folders.
			if(customFolderList == null){
				Toast.makeText(mContext, "加载中，请稍候...", Toast.LENGTH_LONG).show();
				return;
			}
			if(customFolderList.size() == 0){
				Toast.makeText(mContext, "您尚未自定义文件夹", Toast.LENGTH_LONG).show();
				return;
			}
			intent = new Intent(mContext, ListMyFolderActivity.class);
			//包装json数组
			JSONArray jsonArray = new JSONArray();
			try{
				for(ListFolderInfo i : customFolderList){
					JSONObject json = new JSONObject();
					
					json.put("id", i.getId());
					json.put("mailCount", i.getMailCount());
					json.put("name", i.getName());
					json.put("unreadCount", i.getUnreadCount());
					json.put("order", i.getOrder());
					
					jsonArray.put(json);
				}
			}catch(JSONException e){
				throw new RuntimeException(e); //not possible
			}
			intent.putExtra("list", jsonArray.toString());
			break;
			
		case R.id.bt_config:
			intent = new Intent(mContext,ConfigActivity.class);
			break;
		
		case R.id.ic_local_draft:
			intent = new Intent(mContext,DraftBoxActivity.class);
			break;
			
		case R.id.ic_attachment:
			intent = new Intent(mContext,ListFileActivity.class);
			break;
		
		case R.id.todo_folder:
			if(folderMap == null){
				Toast.makeText(mContext, "加载中，请稍候...", Toast.LENGTH_LONG).show();
				return;
			}
			intent = new Intent(mContext,MailBoxActivity.class);
			ListFolderInfo inboxInfo = folderMap.get(R.id.ic_inbox);
			intent.putExtra("folderName", "待办");
			intent.putExtra("folderId", inboxInfo.getId()); //use inbox's folder id
			
			intent.putExtra("todo",true);
			
			break;
		
		
		default:
			
			if(folderMap == null){
				Toast.makeText(mContext, "加载中，请稍候...", Toast.LENGTH_LONG).show();
				return;
			}else{
				// folderMap is keyed by the view ids of the system folder buttons, so a tapped
				// button with no matching server folder shows "暂无内容".
				ListFolderInfo i = folderMap.get(v.getId());
				if(i == null){
					Toast.makeText(mContext, "暂无内容", Toast.LENGTH_LONG).show();
				}else{
					intent = new Intent(mContext, MailBoxActivity.class);
					intent.putExtra("folderName", i.getName());
					intent.putExtra("folderId",i.getId());
				}
			}
			break;
		}
		
		if(intent != null){
			startActivity(intent);
			
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}
	
	//the task for listing folders
	Task listFolderTask = new Task(){
		
		@Override
		protected void onBegin() {
			findViewById(R.id.ic_loading).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected int doBackground() throws Exception {
			try {
				// Returns 1 after a response and 2 after an error has been published. Tag 1 marks
				// an HTTP failure and tag 0 any other failure.
				response = ServerManager.getManager(ListFolderActivity.this).listFolder(request);
				
			}catch(HttpException e){
				publishError(1, "列举文件夹失败");
				return RESULT_ERROR;
			}catch(NoRouteToHostException e){
				publishError(0, "连接不到路由器");
				return RESULT_ERROR;
			}catch(Exception e){
				publishError(0, e.getMessage());
				return RESULT_ERROR;
			}
			
			return RESULT_SUCCESS;
		}
		
		@Override
		protected void onSuccess() {
			findViewById(R.id.ic_loading).setVisibility(View.GONE);
			
			// Both collections are rebuilt on every successful listing. System folders are
			// recognised only by their exact names: inbox, sent, deleted and server drafts. Every
			// other name counts as a custom folder.
			folderMap = new HashMap<Integer, ListFolderInfo>();
			customFolderList = new ArrayList<ListFolderInfo>();
			for(ListFolderInfo info : response.getListFolderInfo()){
				String name = info.getName();
				
				if(name.equals("收件箱")){
					folderMap.put(R.id.ic_inbox,info);
					inboxButton.setCount(info.getUnreadCount()+"/"+info.getMailCount());
				}else if(name.equals("已发送")){
					folderMap.put(R.id.ic_sended, info);
					sendedButton.setCount(info.getUnreadCount()+"/"+info.getMailCount());
				}else if(name.equals("已删除")){
					folderMap.put(R.id.ic_deleted, info);
					deletedButton.setCount(info.getUnreadCount()+"/"+info.getMailCount());
				}else if(name.equals("草稿箱")){
					folderMap.put(R.id.ic_server_draft, info);
					serverDraftButton.setCount(info.getUnreadCount()+"/"+info.getMailCount());
				} else {
					customFolderList.add(info);
				}
			}

			//设置文件夹列表到全局数据中
			mApplication.setFolderList(response.getListFolderInfo());
			
			// A non-empty client message is shown as a listing failure even though the response
			// arrived.
			if(!response.getClientShowMessage().equals("")){
				Toast.makeText(ListFolderActivity.this, "列举文件夹失败："
						+response.getClientShowMessage(), Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onError(int tag, String msg) {
			findViewById(R.id.ic_loading).setVisibility(View.GONE);
			if(tag == 1){ //server error
				showErrorTip(msg);
			}else{ //others
				Toast.makeText(ListFolderActivity.this, "列举文件夹失败："+msg, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	Task quitTask = new Task() {
		
		@Override
		protected void onBegin() {
			startLoading("正在安全退出...");
		}
		
		@Override
		protected int doBackground() throws Exception {
			
			// Saves the last login time, drops the web templates and stops the server check before
			// all activities close. A failure still closes them.
			config.setLastLoginTime(sConfig.getLastLoginDate());
			TemplateController.getInstance(ListFolderActivity.this).setWebTemplates(null);
			//调用application方法停止监听服务器
			mApplication.stopProviderCheckServer();
			
			return RESULT_SUCCESS;
		}
		
		@Override
		protected void onSuccess() {
			stopLoading();
			closeAllActivity(true);
		}
		
		@Override
		protected void onException(Exception e) {
			stopLoading();
			e.printStackTrace();
			closeAllActivity(true);
		}
	};

	@Override
	protected void confirmQuit() {
		//如果任务正在运行，提醒是否退出程序
		Task t = TaskManager.getManager().findRunningTask("sendingMailTask");
		// While a send is running, quitting skips quitTask entirely. The dialog cannot be
		// cancelled by tapping outside it; confirming cancels notification 1 and ends the process
		// at once.
		if(t != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage("正在发送邮件，如退出程序邮件将无法发送，确定要退出吗?");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 关闭通知
					NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(1);
					System.exit(0);
				}
			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确定要退出吗?");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// With no send running, quitTask does the cleanup and closes the activities.
					TaskManager.getManager().submit(quitTask);
				}
			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		
	}
}
