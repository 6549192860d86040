/*
 * Lists the user's custom mail folders and opens a folder's mailbox when a row is tapped. The
 * first list is parsed from a JSON array in the launching intent. The refresh button fetches
 * folders on a background task and replaces the adapter with the result minus the built-in
 * folders. Rows keep their TextViews in a tag map, and the click listener reads the folder name
 * and id back from those views, not from the adapter data.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.ServerConfig;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.ListFolderRequest;
import com.tellafen.mail.server.response.ListFolderInfo;
import com.tellafen.mail.server.response.ListFolderResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;

import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看个人文件夹
 */
public class ListMyFolderActivity extends MailBaseActivity {

	/**
	 * Built fresh by each refresh click before the task is submitted, and read by doBackground.
	 */
	private ListFolderRequest request = null;
	/**
	 * Written by doBackground and read by onSuccess, so it only holds a usable value after a
	 * successful fetch.
	 */
	private ListFolderResponse response;
	private ListView lv = null;


	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.list_myfolder);
		initTitle("我的文件夹", "返回");
	}

	@Override
	protected void initContent() {
		super.initContent();
		lv = (ListView) findViewById(R.id.mail_list);

		// Each element is read with getString and parsed again, so an element may be a JSON object
		// or a string holding JSON. A malformed element or any missing key throws JSONException,
		// which is rethrown unchecked.
		String jarray = getIntent().getStringExtra("list");
		List<ListFolderInfo> folders = new ArrayList<ListFolderInfo>();
		try {
			JSONArray array = new JSONArray(jarray);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = new JSONObject(array.getString(i));
				ListFolderInfo folder = new ListFolderInfo();
				folder.setId(json.getInt("id"));
				folder.setMailCount(json.getInt("mailCount"));
				folder.setName(json.getString("name"));
				folder.setUnreadCount(json.getInt("unreadCount"));
				folder.setOrder(json.getInt("order"));
				folders.add(folder);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ItemAdapter adapter = new ItemAdapter(folders);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aView, View view, int i, long l) {
				// The tag is the map built in ItemAdapter.getView. The id is parsed back from the
				// displayed fid text, so a folder with id 12 shows "12" and is passed on as
				// folderId 12.
				@SuppressWarnings("unchecked")
				Map<String, TextView> viewMap = (Map<String, TextView>) view.getTag();

				Intent intent = new Intent(mContext, MailBoxActivity.class);
				intent.putExtra("folderName", viewMap.get("fname").getText());
				intent.putExtra("folderId", Integer.parseInt(viewMap.get("fid").getText().toString()));
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	// 提交后台Task
	Task listFolderTask = new Task() {

		@Override
		protected void onBegin() {
			findViewById(R.id.ic_loading).setVisibility(View.VISIBLE);
		}

		@Override
		protected int doBackground() throws Exception {
			// Error code 1 goes to showErrorTip in onError, and code 0 goes to a toast.
			int result = RESULT_SUCCESS;
			// HttpException and NoRouteToHostException are caught ahead of the general Exception
			// so each gets its own message, and every failure path returns RESULT_ERROR instead of
			// throwing.
			try {
				response = ServerManager.getManager(mContext).listFolder(request);
			} catch (HttpException e) {
				publishError(1, "列举文件夹失败");
				result = RESULT_ERROR;
			} catch (NoRouteToHostException e) {
				publishError(0, "连接不到路由器");
				result = RESULT_ERROR;
			} catch (Exception e) {
				publishError(0, e.getMessage());
				result = RESULT_ERROR;
			}

			return result;
		}

		@Override
		protected void onSuccess() {
			findViewById(R.id.ic_loading).setVisibility(View.GONE);

			List<ListFolderInfo> folders = new ArrayList<ListFolderInfo>();
			// Only refreshed lists are filtered: the four built-in names (inbox, sent, deleted,
			// drafts) are skipped by exact match, while the intent-supplied list is shown
			// unfiltered.
			for (ListFolderInfo folder : response.getListFolderInfo()) {
				String folderName = folder.getName();
				if (folderName.equals("收件箱") || folderName.equals("已发送") || folderName.equals("已删除")
						|| folderName.equals("草稿箱")) {
					continue;
				} else {
					folders.add(folder);
				}
			}

			ItemAdapter adapter = new ItemAdapter(folders);
			lv.setAdapter(adapter);
		}

		@Override
		protected void onError(int error, String message) {
			findViewById(R.id.ic_loading).setVisibility(View.GONE);
			if (error == 1) {
				showErrorTip(message);
			} else {
				// Any other error code, including 0, shows a long toast with a fixed prefix before
				// the message.
				Toast.makeText(mContext, "列举文件夹失败：" + message, Toast.LENGTH_LONG).show();
			}
		}

	};

	/**
	 * Settings navigates through the shared intent block at the end, and both compose controls
	 * open a new mail directly. Refresh only submits the fetch task and leaves intent null, so no
	 * screen starts.
	 */
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.bt_config:// 设置
			intent = new Intent(mContext, ConfigActivity.class);
			break;
		case R.id.bt_compose:// 写信
		case R.id.ic_compose:
			try {
				ServerConfig sConfig = ServerConfig.getInstance(mContext);
				ComposeMailActivity.startNewMail(mContext, sConfig.isDisplayWord());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			break;
		case R.id.bt_refresh:// 刷新

			request = new ListFolderRequest();
			request.setCheckMail(true);

			TaskManager.getManager().submit(listFolderTask);

			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		
	}

	class ItemAdapter extends BaseAdapter {
		
		private List<ListFolderInfo> list;

		public ItemAdapter(List<ListFolderInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).getId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (null == view) {
				view = getLayoutInflater().inflate(R.layout.myfolder_item, null);

				TextView fname = (TextView) view.findViewById(R.id.tv_name);
				TextView unreadCount = (TextView) view.findViewById(R.id.tv_size);
				TextView fid = (TextView) view.findViewById(R.id.tv_address);

				Map<String, TextView> views = new HashMap<String, TextView>();
				views.put("fname", fname);
				views.put("unreadCount", unreadCount);
				views.put("fid", fid);

				view.setTag(views);
			}

			ListFolderInfo folder = list.get(position);

			@SuppressWarnings("unchecked")
			Map<String, TextView> viewMap = (Map<String, TextView>) view.getTag();

			viewMap.get("fname").setText(folder.getName());
			// The literal is a single backslash, so 3 unread out of 10 mails renders as 3\10.
			viewMap.get("unreadCount").setText(folder.getUnreadCount() + "\\" + folder.getMailCount());
			viewMap.get("fid").setText(String.valueOf(folder.getId()));

			return view;
		}

	}
}
