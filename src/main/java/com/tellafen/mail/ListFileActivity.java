/*
 * Browses folders on device storage, opens files in an outside viewer, saves the shown folder as
 * the default attachment download folder, and runs rename, move, copy, delete and info actions
 * from a long-press menu. viewFiles is the central step: it asks FileUtil.getFiles for a folder's
 * entries, copies them into mFiles, records mCurrentPath, updates the path label and up button,
 * and refreshes the adapter. mFiles is the same list the ItemAdapter reads, so list positions from
 * clicks and menus index straight into it. File actions either refresh at once or refresh later
 * through a Handler or a paste activity result.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.mime.MimeUtil;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.FileInfo;
import com.tellafen.mail.util.FileUtil;
import com.tellafen.mail.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表
 */
public class ListFileActivity extends MailBaseActivity {
	private TextView folderPath;
	private ListView fileListView;
	private BottomButton confirmButton;
	private BottomButton createFolderButton;

	/**
	 * The adapter holds this exact list object, so it is always refilled in place; assigning a new
	 * list here would leave the adapter showing stale entries.
	 */
	private List<FileInfo> mFiles = new ArrayList<FileInfo>();
	/**
	 * Folder whose entries are in mFiles; it starts as the download path and changes only in
	 * viewFiles or on a paste result.
	 */
	private String mCurrentPath;
	private String mDefaultPath; // 默认的下载路径

	private final String TAG = "Main";
	/**
	 * Ids follow on from Menu.FIRST so each is unique; onCreateContextMenu adds them and
	 * onContextItemSelected switches on them.
	 */
	private final int MENU_RENAME = Menu.FIRST;
	private final int MENU_MOVE = Menu.FIRST + 1;
	private final int MENU_COPY = Menu.FIRST + 2;
	private final int MENU_DELETE = Menu.FIRST + 3;
	private final int MENU_DEEP_DELETE = Menu.FIRST + 4;
	private final int MENU_INFO = Menu.FIRST + 5;
	private BaseAdapter adapter = null;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.file_list);
		folderPath = (TextView) findViewById(R.id.folder_path);
		fileListView = (ListView) findViewById(R.id.file_list);
		confirmButton = (BottomButton) findViewById(R.id.bt_confirm);
		createFolderButton = (BottomButton) findViewById(R.id.bt_add);

		mDefaultPath = StorageUtil.getDownloadPath(mContext);
		mCurrentPath = mDefaultPath;

		initTitle("附件管理", "文件夹", "上一级");
	}

	@Override
	public void onRightTextClicked() {
		super.onRightTextClicked();
		goUpFolder();
	}

	@Override
	protected void initContent() {
		super.initContent();
		registerForContextMenu(fileListView);
		adapter = new ItemAdapter(mFiles);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes mFiles because the adapter is backed by that same list.
				FileInfo f = mFiles.get(position);
				if (f.IsDirectory)
					viewFiles(f.Path);
				else
					openFile(f.Path);
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmFilePath();
			}
		});

		createFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// createDir reports back through createDirHandler, which relists the current
				// folder when it gets message 0.
				FileUtil.createDir(ListFileActivity.this, mCurrentPath,
						createDirHandler);
			}
		});

		// If getFiles returns null here, the list stays empty and the path label keeps its layout
		// text.
		viewFiles(mCurrentPath);
	}

	/**
	 * Go to the parent folder; returns whether it moved up
	 */
	public boolean goUpFolder() {
		// Moves up only when a parent exists and the current folder is not the storage root. For
		// example, with root /storage/emulated/0 and current /storage/emulated/0/Download, the
		// parent is listed and true is returned; at the root itself, false is returned.
		boolean state = false;
		File currentFile = new File(mCurrentPath);
		String parentPath = currentFile.getParent();

		if (parentPath != null
				&& !mCurrentPath.equals(StorageUtil.getAvalibleRootPath(mContext))) {
			viewFiles(parentPath);
			state = true;
		}
		return state;
	}

	/**
	 * Update list view
	 */
	private void viewFiles(String filePath)
	{
		ArrayList<FileInfo> fileList = FileUtil.getFiles(ListFileActivity.this,
				filePath);
		// A null listing changes nothing, so the previous folder's entries and path remain shown.
		if (fileList != null) {
			mFiles.clear();
			mFiles.addAll(fileList);
			// Clearing the returned list does not empty mFiles, which already holds its own
			// references to the entries.
			fileList.clear();
			mCurrentPath = filePath;
			folderPath.setText("当前路径：" + filePath);

			File currentFile = new File(mCurrentPath);
			String parentPath = currentFile.getParent();
			// Uses the same test as goUpFolder, so the up button shows just when going up would be
			// allowed.
			if (parentPath != null) {
				if (!mCurrentPath.equals(StorageUtil.getAvalibleRootPath(mContext)))
					rightText.setVisibility(View.VISIBLE);
				else
					rightText.setVisibility(View.GONE);
			} else
				rightText.setVisibility(View.GONE);

			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Open the file
	 * @param path
	 */
	private void openFile(String path) {
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			File file = new File(path);
			Uri uri = Uri.fromFile(new File(path));

			// The MIME type comes from the file name's extension. If no app can handle the type,
			// startActivity throws and the catch shows a toast instead.
			intent.setDataAndType(uri, MimeUtil.getMimeTypeByExtension(file.getName()));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "无法打开此种类型的文件！", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it moves up a folder, and only at the top does it ask to quit.
		// Every other key goes to the base class.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!goUpFolder())
				confirmQuit();
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	private void confirmFilePath() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("以后附件会默认下载到该目录，您确定吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Only the confirm button saves the path under "downloadPath" in the "config"
				// store; cancel leaves the saved value unchanged.
				ConfigUtil.putString(mContext, "config",
						"downloadPath", mCurrentPath);
				Toast.makeText(mContext, "设置成功！", Toast.LENGTH_LONG).show();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/** handler operations of file, and updating UI. */
	private final Handler renameFileHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Rename file completed
			if (msg.what == 0) {
				viewFiles(mCurrentPath);
			}
		}
	};

	/** handler operations of file, and updating UI. */
	private final Handler createDirHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				viewFiles(mCurrentPath);
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Obtain current context menu
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo;

		try {
			adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		int select = adapterContextMenuInfo.position;
		FileInfo fileInfo = mFiles.get(select);
		menu.setHeaderTitle(fileInfo.name);

		menu.add(0, MENU_RENAME, 1, getString(R.string.file_rename));
		// Move and copy are offered only for files; directories get rename, both deletes and info.
		if (!fileInfo.IsDirectory)
		{
			menu.add(0, MENU_MOVE, 2, getString(R.string.file_move));
			menu.add(0, MENU_COPY, 3, getString(R.string.file_copy));
		}
		menu.add(0, MENU_DELETE, 4, getString(R.string.file_delete));
		menu.add(0, MENU_DEEP_DELETE, 5, getString(R.string.file_deep_delete));
		menu.add(0, MENU_INFO, 6, getString(R.string.file_info));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position indexes mFiles as it was when the menu was built.
		FileInfo fileInfo = mFiles.get(itemInfo.position);
		final File file = new File(fileInfo.Path);
		boolean consumed = true;
		
		switch (item.getItemId()) {
		case MENU_COPY:
			// The paste activity reads type 1 as copy here and 0 as move below.
			startPasteFile(1, fileInfo.Path);
			break;
			
		case MENU_MOVE:
			startPasteFile(0, fileInfo.Path);
			break;
			
		case MENU_RENAME:
			FileUtil.renameFile(this, file, renameFileHandler);
			break;
			
		case MENU_DELETE:
			FileUtil.deleteFile(file);
			// The list is reloaded right after the delete returns, so the removed entry disappears
			// at once.
			viewFiles(mCurrentPath);
			break;
			
		case MENU_DEEP_DELETE:
			try {
				FileUtil.deepDelete(file.getAbsolutePath());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			viewFiles(mCurrentPath);
			break;
			
		case MENU_INFO:
			FileUtil.viewFileInfo(this, file);
			break;
			
		default:
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}
	
	public class ItemAdapter extends BaseAdapter {
		private List<FileInfo> files;
		private LayoutInflater inflater;

		public ItemAdapter(List<FileInfo> files) {
			this.files = files;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder v;
			// A layout is inflated only for new rows; recycled rows reuse the ViewHolder stored in
			// their tag to skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_item, null);
				v = new ViewHolder();
				v.icon = (ImageView) convertView.findViewById(R.id.file_icon);
				v.name = (TextView) convertView.findViewById(R.id.file_name);
				convertView.setTag(v);
			} else {
				v = (ViewHolder) convertView.getTag();
			}

			FileInfo f = files.get(position);
			v.name.setText(f.name);
			int imageResource = f.getIconResourceId();

			// The launcher icon id marks an APK entry, and for those the icon is loaded from the
			// package file itself through getApkIcon.
			if (imageResource == R.drawable.ic_launcher)
				v.icon.setImageDrawable(FileUtil.getApkIcon(mContext, f.Path));
			else
				v.icon.setImageResource(imageResource);

			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
			TextView name;
		}
	}
	
	private void startPasteFile(int type, String filePath)
	{
		// Passes the action type, the source file and the folder it came from, with request code
		// 1.
		Intent intent = new Intent();
		intent.setClass(mContext, FilePasteActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("sourceFile", filePath);
		intent.putExtra("sourcePath", mCurrentPath); 
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked: any result code 1 is treated as a paste result, and its
		// "filePath" extra becomes the folder to list.
		if (resultCode == 1)
		{
			mCurrentPath = data.getStringExtra("filePath");
			viewFiles(mCurrentPath);
		}
	}
}
