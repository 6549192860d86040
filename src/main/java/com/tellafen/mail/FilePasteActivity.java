/*
 * Lets the user browse to a folder and copies or moves one file there; the intent supplies the
 * source file, the starting folder and the operation type. viewFiles fills the shared mFiles list
 * that ItemAdapter shows. Tapping a folder descends, while the header text and back key climb up
 * to the storage root. Confirming sets mTargetPath, asks before overwriting and submits
 * copyFileTask to the TaskManager, which returns the chosen folder and closes on success. A
 * context menu and two handlers rename, delete or create entries and relist.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.mime.MimeUtil;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.FileInfo;
import com.tellafen.mail.util.FileUtil;
import com.tellafen.mail.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class FilePasteActivity extends MailBaseActivity {
	/**
	 * Values of the "type" intent extra; type picks the title and toasts, and with TYPE_MOVE
	 * copyFileTask deletes the source after copying.
	 */
	final public static int TYPE_MOVE = 0;
	final public static int TYPE_COPY = 1;

	private int type;
	/**
	 * Absolute path of the file being pasted, read once from the intent and used by both
	 * confirmPaste and copyFileTask.
	 */
	private String mSourceFile;
	private String mDefaultPath;
	/**
	 * Folder shown in the list; after its start value it changes only in viewFiles, and only when
	 * a listing succeeds.
	 */
	private String mCurrentPath;
	/**
	 * Set by confirmPaste and read by copyFileTask in the background, so it must be assigned
	 * before the task is submitted.
	 */
	private String mTargetPath;
	private TextView folderPath;
	private ListView fileListView;
	private Button confirmButton;
	private Button createFolderButton;

	/**
	 * Shared by reference with ItemAdapter, so it is refilled in place rather than replaced, or
	 * the adapter would keep showing the old list.
	 */
	private List<FileInfo> mFiles = new ArrayList<FileInfo>();

	private final String TAG = "Main";

	/**
	 * Context menu item ids, offset from Menu.FIRST so they are distinct from the framework's own
	 * ids.
	 */
	private final int MENU_RENAME = Menu.FIRST;
	private final int MENU_DELETE = Menu.FIRST + 1;
	private final int MENU_INFO = Menu.FIRST + 2;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.file_paste);
		folderPath = (TextView) findViewById(R.id.folder_path);
		fileListView = (ListView) findViewById(R.id.file_list);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		createFolderButton = (Button) findViewById(R.id.btn_createFolder);
	}

	@Override
	protected void initContent() {
		super.initContent();

		mSourceFile = getIntent().getStringExtra("sourceFile");
		mDefaultPath = getIntent().getStringExtra("sourcePath");
		mCurrentPath = mDefaultPath;

		registerForContextMenu(fileListView);
		// The adapter gets the same mFiles instance that viewFiles later refills.
		adapter = new ItemAdapter(mFiles);
		fileListView.setAdapter(adapter);

		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileInfo f = mFiles.get(position);
				if (f.IsDirectory) {
					viewFiles(f.Path);
				} else {
					openFile(f.Path);
				}
			}
		});

		confirmButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPaste();
			}
		});

		createFolderButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileUtil.createDir(FilePasteActivity.this, mCurrentPath,
						createDirHandler);
			}
		});

		// A missing "type" extra falls back to TYPE_COPY.
		type = getIntent().getIntExtra("type", TYPE_COPY);

		if (type == TYPE_COPY) {
			initTitle("复制文件", "取消", "上一级");
		} else if (type == TYPE_MOVE) {
			initTitle("移动文件", "取消", "上一级");
		}

		animationQuit = false;
		// The first listing also decides whether the "up" header text is shown.
		viewFiles(mCurrentPath);

	}

	@Override
	public void onRightTextClicked() {
		goUpFolder();
	}

	/**
	 * Returns true only when it climbed; it returns false at a filesystem root, where getParent is
	 * null, or when the path string equals StorageUtil's available root, and onKeyDown then quits
	 * instead.
	 */
	public boolean goUpFolder() {
		boolean wentUp = false;
		File f = new File(mCurrentPath);
		String parentPath = f.getParent();
		if (parentPath != null
				&& !mCurrentPath.equals(StorageUtil
						.getAvalibleRootPath(mContext))) {
			viewFiles(parentPath);
			wentUp = true;
		}
		return wentUp;
	}

	/**
	 * Lists a folder; if FileUtil.getFiles returns null, the list, mCurrentPath and header are all
	 * left as they were.
	 */
	private void viewFiles(String filePath) {
		ArrayList<FileInfo> fileList = FileUtil.getFiles(this, filePath);
		if (fileList != null) {
			mFiles.clear();
			mFiles.addAll(fileList);
			fileList.clear();
			mCurrentPath = filePath;
			folderPath.setText("当前路径：" + filePath);
			File f = new File(mCurrentPath);
			String parentPath = f.getParent();
			// Hides the "up" header text by the same root rule that goUpFolder uses, so it is
			// visible exactly when climbing is possible.
			if (parentPath != null) {
				if (!mCurrentPath.equals(StorageUtil
						.getAvalibleRootPath(mContext))) {
					rightText.setVisibility(View.VISIBLE);
				} else {
					rightText.setVisibility(View.GONE);
				}
			} else {
				rightText.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private BaseAdapter adapter = null;

	/**
	 * Reads the list it was given on every call, so it reflects mFiles after notifyDataSetChanged;
	 * each row's id is simply its position.
	 */
	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<FileInfo> files;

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows store their views in a ViewHolder tag; recycled rows reuse it instead of
			// calling findViewById again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.file_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FileInfo f = files.get(position);
			holder.name.setText(f.name);
			int imageResource = f.getIconResourceId();
			// APK files show their own launcher icon
			if (imageResource == R.drawable.ic_launcher) {
				holder.icon.setImageDrawable(FileUtil.getApkIcon(mContext,
						f.Path));
			} else {
				holder.icon.setImageResource(imageResource);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView name;
			ImageView icon;
		}
	}

	/**
	 * Opens a non-folder entry through a file Uri, with the MIME type guessed from the file name's
	 * extension.
	 */
	private void openFile(String path) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File f = new File(path);
		Uri uri = Uri.fromFile(new File(path));
		intent.setDataAndType(uri, MimeUtil.getMimeTypeByExtension(f.getName()));
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!goUpFolder()) {
				confirmQuit();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Target is the current folder joined with the source's name. For example, source
	 * /a/report.txt pasted while in /b gives a target of report.txt inside /b.
	 */
	private void confirmPaste() {
		File sourceFile = new File(mSourceFile);
		if (!sourceFile.exists()) {
			Toast.makeText(getApplicationContext(), R.string.file_notexists, 0)
					.show();
		} else {
			mTargetPath = FileUtil.combinePath(mCurrentPath, sourceFile.getName());
			File targetFile = new File(mTargetPath);
			// An existing target needs confirmation; choosing cancel dismisses the dialog and
			// writes nothing.
			if (targetFile.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("文件已存在，确定要覆盖原文件吗？");
				builder.setTitle("警告");
				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								TaskManager.getManager().submit(copyFileTask);
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				TaskManager.getManager().submit(copyFileTask);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			// If menuInfo is not an adapter's info, the error is logged and the menu gets no
			// items.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		// info.position indexes mFiles directly, because the adapter rows map one to one onto that
		// list.
		FileInfo f = mFiles.get(info.position);
		menu.setHeaderTitle(f.name);
		menu.add(0, MENU_RENAME, 1, getString(R.string.file_rename));
		menu.add(0, MENU_DELETE, 2, getString(R.string.file_delete));
		menu.add(0, MENU_INFO, 3, getString(R.string.file_info));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		FileInfo fileInfo = mFiles.get(info.position);
		File f = new File(fileInfo.Path);
		switch (item.getItemId()) {
		case MENU_RENAME:
			// Rename runs through a FileUtil dialog; the listing refreshes later, when
			// renameFileHandler receives what == 0.
			FileUtil.renameFile(FilePasteActivity.this, f, renameFileHandler);
			break;
		case MENU_DELETE:
			FileUtil.deleteFile(f);
			// Relists the current folder so the deleted row disappears.
			viewFiles(mCurrentPath);
			break;
		case MENU_INFO:
			FileUtil.viewFileInfo(FilePasteActivity.this, f);
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * A single task instance is reused for every submit. It reads mSourceFile, mTargetPath and
	 * type when it runs, shows a loading prompt in onBegin and hides it in onSuccess or
	 * onException.
	 */
	private Task copyFileTask = new Task() {
		@Override
		protected void onBegin() {
			super.onBegin();
			startLoading("执行中，请稍候...");
		}

		@Override
		protected int doBackground() throws Exception {
			FileManager fm = new FileManager(mContext);
			if (new File(mSourceFile).getCanonicalFile().equals(
					new File(mTargetPath).getCanonicalFile())) {
				// the file is already in the chosen folder, so nothing is written or removed
				return RESULT_SUCCESS;
			}
			// Streams the source into mTargetPath through FileManager. An exception here reaches
			// onException before a move deletes anything.
			fm.writeFile(new FileInputStream(mSourceFile), mTargetPath, true);
			// a move removes the source once it has been copied
			if (type == TYPE_MOVE) {
				File sourceFile = new File(mSourceFile);
				if (sourceFile.exists()) {
					sourceFile.delete();
				}
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			stopLoading();
			if (type == TYPE_COPY) {
				Toast.makeText(mContext, "复制文件成功！", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, "移动文件成功！", Toast.LENGTH_LONG).show();
			}
			// Result code 1 carries the chosen folder as "filePath" for the caller.
			Intent intent = new Intent();
			intent.putExtra("filePath", mCurrentPath);
			setResult(1, intent);
			confirmQuit();
		}

		@Override
		protected void onException(Exception e) {
			stopLoading();
			if (type == TYPE_COPY) {
				Toast.makeText(mContext, "复制文件失败！" + e.getMessage(),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, "移动文件失败！" + e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The FileUtil dialogs report back through these handlers; what == 0 relists the current
	 * folder, and any other value is ignored.
	 */
	private final Handler renameFileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				viewFiles(mCurrentPath);
			}
		}
	};

	private final Handler createDirHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				viewFiles(mCurrentPath);
			}
		}
	};
}
