/*
 * Lets the user set the mail cache size limit with a slider tied to a text field and save it to
 * the mail config, and wipe all cached mail data on request. It extends ConfigActivity, calling
 * the parent's initLayout and initContent first and then replacing the content view with its own
 * layout. Saving checks the typed value against the storage card's total size. Clearing runs after
 * a confirmation dialog as a background task that deletes the cache database, the cache and temp
 * folders, and the download folder.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.util.FileUtil;
import com.tellafen.mail.util.SDCardInfo;
import com.tellafen.mail.util.StorageUtil;

public class ConfigCacheActivity extends ConfigActivity {

	private EditText cacheSizeText;
	private SeekBar cacheSizeBar;
	private BottomButton saveButton;
	private BottomButton clearButton;

	@Override
	protected void initLayout() {
		// The parent sets the settings list layout first; setContentView below then replaces it
		// with the cache screen.
		super.initLayout();
		setContentView(R.layout.config_cache);
		initTitle("缓存管理", "设置");
		cacheSizeText = (EditText) findViewById(R.id.editTextMailCacheMax);
		cacheSizeBar = (SeekBar) findViewById(R.id.seekBarMailCacheMax);
		saveButton = (BottomButton) findViewById(R.id.bt_confirm);
		clearButton = (BottomButton) findViewById(R.id.bt_clear);
	}

	@Override
	protected void initContent() {
		super.initContent();
		cacheSizeText.setText("" + GetPrivateMailConfig().getMailCacheLimit());
		SDCardInfo info = SDCardInfo.getSDCardInfo();
		// Card sizes are divided by 1024 twice, for example 17,179,869,184 becomes 16,384, giving
		// the bar's maximum and its secondary (available) mark.
		Long SDSize = new Long(info.getAllSize() / 1024 / 1024);
		Long SDAvailableSize = new Long(info.getAvailableSize() / 1024 / 1024);
		cacheSizeBar.setMax(SDSize.intValue());
		cacheSizeBar.setSecondaryProgress(SDAvailableSize.intValue());
		Long mailCacheMax = new Long(GetPrivateMailConfig().getMailCacheLimit());
		// Progress is set before the listener is attached, so this call does not overwrite the
		// text; a limit above the maximum is clamped by the bar while the text keeps the stored
		// value.
		cacheSizeBar.setProgress(mailCacheMax.intValue());

		cacheSizeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Any change, from the user or from code, copies the bar value into the
						// text field, which is what Save reads.
						cacheSizeText.setText("" + progress);
					}
				});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SDCardInfo info = SDCardInfo.getSDCardInfo();

				int cacheSize;
				try {
					// Parses the text rather than the bar, so a typed value counts; non-numeric or
					// out-of-range input gets the same message as a non-positive value.
					cacheSize = Integer.parseInt(cacheSizeText.getText()
							.toString());
				} catch (NumberFormatException e) {
					Toast.makeText(mContext, "缓存大小必须是大于0的整数",
							Toast.LENGTH_LONG).show();
					return;
				}
				// The upper bound is the card's total size from getAllSize, in the bar's scaled
				// unit: with the 16,384 card above, 20000 is rejected and 16384 is accepted.
				long availableSize = info.getAllSize() / 1024 / 1024;
				if (cacheSize > availableSize) {
					Toast.makeText(mContext, "缓存大小不能超过SD卡的空间大小",
							Toast.LENGTH_LONG).show();
				} else if (cacheSize <= 0) {
					Toast.makeText(mContext, "缓存大小必须是大于0的整数",
							Toast.LENGTH_LONG).show();
				} else {
					// Saved only when the value is from 1 up to that bound, then confirmQuit is
					// called.
					GetPrivateMailConfig().setMailCacheLimit(cacheSize);
					confirmQuit();
				}
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ConfigCacheActivity.this.mContext);
				builder.setTitle("注意");
				builder.setMessage("清除缓存会同时删除所有已下载的附件，并永远无法恢复！是否继续？");
				builder.setPositiveButton("继续删除",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// onBegin disables the clear button and onSuccess or onError
								// re-enables it, so a second clear cannot be started from the
								// button while one runs.
								TaskManager.getManager().submit(new Task() {

									@Override
									protected void onBegin() {
										clearButton.setEnabled(false);
									}

									@Override
									protected int doBackground()
											throws Exception {
										//删除全部cache数据库
										CacheManager.getMailCache(mContext).clean(null);
										//清空本地cache及temp文件夹
										FileManager fileManager = new FileManager(
												mContext);
										// Folder deletion follows the database clean, and the
										// download directory is deep-deleted last; an exception at
										// any step skips the remaining steps and goes to
										// onException.
										fileManager.deleteFiles("cache");
										fileManager.deleteFiles("temp");
										//清空附件下载目录
										String downloadPath = StorageUtil.getDownloadPath(mContext);
										FileUtil.deepDelete(downloadPath);
										return RESULT_SUCCESS;
									}

									@Override
									protected void onSuccess() {
										clearButton.setEnabled(true);
										Toast.makeText(getApplicationContext(),
												"邮件缓存已清空",
												Toast.LENGTH_SHORT).show();
									}

									@Override
									protected void onError(int error,
											String message) {
										clearButton.setEnabled(true);
										Toast.makeText(mContext, "出现错误："+message,
												Toast.LENGTH_LONG).show();
									}

									@Override
									protected void onException(Exception e) {
										// Passes the exception message to publishError with code
										// 0, then prints the stack trace.
										this.publishError(
												0,
												e.getMessage());
										e.printStackTrace();
									}
								});
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
}
