/*
 * Keeps the attachment list of a mail being composed and mirrors it as rows inside the given
 * LinearLayout. Attachments come from a content picker (beginAddUriAttachment, then
 * endAddUriAttachment with the result), from the camera (beginCapture, then endCapture), from a
 * saved draft, or from a restored Bundle; all but the restore path check the total size against
 * the server limit before adding to the list and inflating a row. The divider must be set through
 * setAttachmentDivider before any row is shown, because showAttachment makes it visible. Rows
 * collapse behind the first one with an expand toggle held in isShowing and applied by
 * updateAttachments. OpenServerAttachmentTask copies an attachment to a temp file in the
 * background and opens it in a viewer.
 */
package com.tellafen.mail.controler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.ComposeMailActivity;
import com.tellafen.mail.R;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.controler.mode.AttachmentImage;
import com.tellafen.mail.controler.mode.DraftAttachment;
import com.tellafen.mail.controler.mode.ServerAttachment;
import com.tellafen.mail.controler.mode.UriAttachment;
import com.tellafen.mail.mime.Attachment;
import com.tellafen.mail.mime.MimeUtil;
import com.tellafen.mail.server.ServerConfig;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

//附件
public class AttachmentControler {
	/**
	 * Returns the field itself, so changes made by the caller change this controller's list.
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	private List<Attachment> attachments = new ArrayList<Attachment>();
	private String picPath;

	/**
	 * Replaces the list only; rows already in the layout are left as they are.
	 */
	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;

	}

	private Activity activity;

	private LinearLayout attachmentLayout;

	public AttachmentControler(Activity activity,
			LinearLayout attachmentLayout) {
		this.activity = activity;
		this.attachmentLayout = attachmentLayout;
	}

	public long getAttachmentsSize() {
		long size = 0;
		for (Attachment att : this.attachments) {
			size += att.getSize();
		}
		return size;
	}

	/**
	 * The server limit is in megabytes and is compared in bytes: with a limit of 20, the cap is
	 * 20*1024*1024 = 20971520, so a current total of 20000000 plus addSize 1000000 gives 21000000,
	 * which shows the toast and returns false. A config that fails to load also returns false
	 * after its own toast.
	 */
	public boolean checkAttachmentsSizeLimit(long addSize) {
		ServerConfig config = null;
		try {
			config = ServerConfig.getInstance(activity);
		} catch (Exception ex) {
			Toast.makeText(activity, "加载配置错误",
					Toast.LENGTH_LONG).show();
			return false;
		}

		long size = getAttachmentsSize();
		size += addSize; 
		if (size > config.getAttachmentSize() * 1024 * 1024) {
			Toast.makeText(activity,
					"附件总大小超出限制（" + config.getAttachmentSize() + "M)" +
							"",
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	
	/**
	 * Checks the current total without adding anything, showing the toast if it is already over
	 * the limit.
	 */
	public boolean checkAttachmentsSizeLimit() {
		return checkAttachmentsSizeLimit(0);
	}
	
	public void removeAttachmentIfNotExist(){
		if(attachments.isEmpty()) return;
		for(int i=0;i<attachments.size();i++){
			Attachment attachment = attachments.get(i);
			if(attachment instanceof UriAttachment){
				String filePath = ((UriAttachment)attachment).getUri().toString().substring(("file://").length());
				filePath = URLDecoder.decode(filePath);
				File f = new File(filePath);
				if(!f.exists()){
					attachments.remove(attachment);
					// Removing shifts the next element into slot i, so stepping back keeps it from
					// being skipped: removing index 1 of 3 moves the old index 2 to index 1.
					i--;
				}
			}
		}
		// Removing from the list does not touch the views, so all rows are rebuilt from the
		// remaining list.
		attachmentLayout.removeAllViews();
		for(int i=0;i<attachments.size();i++){
			showAttachment(attachmentLayout,attachments.get(i));
		}
		// showAttachment makes the divider visible, so it only needs hiding here when nothing is
		// left.
		if (attachments.isEmpty()) {
			attachmentDivider.setVisibility(View.GONE);
		}
	}
	
	private FileManager fm;

	/**
	 * Created on first use and then reused by OpenServerAttachmentTask.
	 */
	private FileManager getFileManager() throws IOException {
		if (this.fm == null) {
			this.fm = new FileManager(activity);
		}
		return this.fm;
	}

	// 附加文件
	// 附加文件：开始
	public void beginAddUriAttachment(String mime_type) {
		// Request code 1 is what the activity sees in its result; it is expected to pass the
		// chosen Uri on to endAddUriAttachment.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mime_type);

		activity.startActivityForResult(Intent.createChooser(intent, null), 1);

	}

	/**
	 * The photo path from TempFileControler is kept in picPath so endCapture can find the file
	 * after the camera returns with request code 5.
	 */
	public void beginCapture() {
		try {
			Intent imageCaptureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			TempFileControler controler = TempFileControler
					.getInstance(activity);
			this.picPath = controler.addTempFile("pic_", ".png");
			Uri uri = Uri.fromFile(new File(this.picPath));

			imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			activity.startActivityForResult(imageCaptureIntent, 5);
		} catch (Exception ex) {
			Toast.makeText(activity, "启动拍照失败：" + ex.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called before beginCapture, picPath is null, new File throws, and the toast is shown. If the
	 * camera wrote no file, nothing is added and nothing is shown.
	 */
	public void endCapture() {
		try {
			File pic = new File(this.picPath);
			if (pic.exists()) {
				this.addUriAttachment(Uri.fromFile(pic));
			}
		} catch (Exception e) {
			Toast.makeText(activity, "无法获取照片，请使用其他照相程序",
					Toast.LENGTH_LONG).show();
		}
	}

	// 附加文件：结束
	public void endAddUriAttachment(Uri uri) {
		endAddUriAttachment(uri, null);
	}

	public void addUriAttachment(Uri uri) {
		endAddUriAttachment(uri, null);
	}

	public void endAddUriAttachment(Uri uri, String content_type) {
		String filename = null;
		long filesize = -1;

		ContentResolver contentResolver = this.activity.getContentResolver();
		Cursor metadataCursor = contentResolver.query(uri, new String[] {
				OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
				MediaStore.MediaColumns.DATA }, null, null, null);
		// A null cursor or an empty one leaves filename null and filesize -1 for the fallbacks
		// below.
		if (metadataCursor != null) {
			try {
				if (metadataCursor.moveToFirst()) {
					filename = metadataCursor.getString(0);
					filesize = metadataCursor.getLong(1);
				}
			} finally {
				metadataCursor.close();
			}
		}

		String newPath = FileUtil.getAttachmentPath(activity, uri, content_type);
		if (!uri.toString().startsWith("file://")) {
			uri = Uri.parse("file://".concat(newPath));
		}

		if (filename == null) {
			filename = uri.getLastPathSegment();
		}

		String type = content_type;
		if (type == null || (type.indexOf('*') != -1)) {
			type = contentResolver.getType(uri);
		}
		if (type == null) {
			type = MimeUtil.getMimeTypeByExtension(filename);
		}
		// HTML, rfc822 message and plain-text types are all sent as application/octet-stream.
		if (type.equals("text/html")) {
			type = "application/octet-stream";
		}
		if (type.equals("message/rfc822")) {
			type = "application/octet-stream";
		}
		if (type.equals("text/plain")) {
			type = "application/octet-stream";
		}
		
		if (filesize <= 0) {
			String uriString = uri.toString();
			if (uriString.startsWith("file://")) {
				Log.v(ComposeMailActivity.class.toString(),
						uriString.substring("file://".length()));
				File f = new java.io.File(uri.getPath());
				filesize = f.length();

			
			} else {
				Log.d(ComposeMailActivity.class.toString(), "Not a file: "
						+ uriString);
			}

		}
		

		if (checkAttachmentsSizeLimit(filesize)) {

			Log.d(ComposeMailActivity.class.toString(),
					"add a attachment uri=" + uri.toString() + ", size="
							+ filesize);

			UriAttachment attachment = new UriAttachment();
			attachment.setUri(uri);
			attachment.setContentType(type);
			attachment.setName(filename);
			attachment.setSize(filesize);

			attachments.add(attachment);

			showAttachment(attachmentLayout, attachment);
		}
	}

	/**
	 * Same size check as for picked files, for attachments built elsewhere.
	 */
	public void addAttachment(Attachment attachment) {
		if (checkAttachmentsSizeLimit(attachment.getSize())) {
			attachments.add(attachment);
			showAttachment(attachmentLayout, attachment);
		}
	}

	/**
	 * Server attachments keep their source mail, attachment index and local file, and are typed
	 * "draft" when the draft is a server draft; the rest point back at the draft by id and index.
	 * Each goes through addAttachment, so one that would pass the limit is dropped alone while the
	 * others are kept.
	 */
	public void addDraftAttachments(DraftInfo draft) {
		List<DraftAttachmentInfo> draft_attachments = draft.getAttachments();
		for (DraftAttachmentInfo att : draft_attachments) {

			Attachment attachment;
			
			if (att.isServerAttachment()) {
				attachment = new ServerAttachment();
				((ServerAttachment) attachment)
						.setSourceMailId(att.getSourceMailId());
				((ServerAttachment) attachment)
						.setSourceAttachmentIndex(att
								.getSourceAttachmentIndex());
				
				((ServerAttachment) attachment).setLocalFile(att.getLocalFile());

				if (draft.getIsServerDraft() == 1) {
					((ServerAttachment) attachment).setType("draft");
				}
				
				
			} else {
				attachment = new DraftAttachment();
				((DraftAttachment) attachment).setDraftId(draft.getDraftId());
				((DraftAttachment) attachment).setIndex(att.getIndex());
				((DraftAttachment) attachment).setDraft(draft);
			}

			attachment.setName(att.getName());
			attachment.setContentType(att.getContentType());
			attachment.setSize(att.getSize());
			addAttachment(attachment);
		}
		checkAttachmentsSizeLimit();
	}

	// 显示附件
	private ImageView attachmentDivider;
	/**
	 * The delete button's tag is its row view and the row's tag is its Attachment, both set in
	 * showAttachment; the attachment leaves the list and the row leaves its parent, then the
	 * toggle text and visibility are recomputed.
	 */
	View.OnClickListener deleteButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View view = (View) v.getTag();

			ViewGroup viewGroup = (ViewGroup) view.getParent();

			Attachment att = (Attachment) view.getTag();
			Log.d(ComposeMailActivity.class.toString(), "delete attachment "
					+ att.getName().toString());

			attachments.remove(att);

			viewGroup.removeView(view);
			updateAttachments();

			if (attachments.size() <= 0) {
				attachmentDivider.setVisibility(View.GONE);
			}
		}
	};

	
	
	
	private boolean isShowing;
	/**
	 * One listener for every row's show button; it flips expanded/collapsed for all rows at once.
	 */
	View.OnClickListener showButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isShowing = !isShowing;
			updateAttachments();
		}
	};

	/**
	 * The row is inflated without being attached, then added at the end of viewGroup, so row order
	 * matches list order for rows added this way.
	 */
	private void showAttachment(ViewGroup viewGroup, Attachment attachment) {

		// 显示附件
		attachmentDivider.setVisibility(View.VISIBLE);

		View v = this.activity.getLayoutInflater().inflate(
				R.layout.compose_mail_attachment, viewGroup, false);
		
		LinearLayout infoView = (LinearLayout) v.findViewById(R.id.attachment_info);
		TextView nameView = (TextView) v.findViewById(R.id.attachment_name);
		TextView sizeView = (TextView) v.findViewById(R.id.attachment_size);
		ImageView image = (ImageView) v.findViewById(R.id.attachment_img);

		Button deleteButton = (Button) v.findViewById(R.id.delete_attachment);

		Button showButton = (Button) v.findViewById(R.id.show_attachment);

		nameView.setText(attachment.getName());
		sizeView.setText(attachment.getReadableSize());
		image.setImageDrawable(AttachmentImage.getImage(activity,
				attachment.getSubfix()));

		deleteButton.setOnClickListener(this.deleteButtonListener);
		showButton.setOnClickListener(this.showButtonListener);

		infoView.setTag(attachment);
		deleteButton.setTag(v);
		v.setTag(attachment);
		
		viewGroup.addView(v);

		updateAttachments();
	}

	/**
	 * The first row is always visible and carries the only toggle, shown only when there are two
	 * or more rows. Example: with three rows collapsed, the first reads "展开(3)" and rows two and
	 * three are GONE; when expanded, all three are visible and the first reads "收起".
	 */
	private void updateAttachments() {
		int count = this.attachmentLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View attachmentView = this.attachmentLayout.getChildAt(i);
			TextView showAttachmentView = (TextView) attachmentView
					.findViewById(R.id.show_attachment);
			if (i == 0) {
				if (count <= 1) {
					showAttachmentView.setVisibility(View.INVISIBLE);
				} else {
					showAttachmentView.setVisibility(View.VISIBLE);
				}
				if (this.isShowing) {
					showAttachmentView.setText("收起");
				} else {
					showAttachmentView.setText("展开(" + count + ")");
				}
				attachmentView.setVisibility(View.VISIBLE);
			} else {
				showAttachmentView.setVisibility(View.INVISIBLE);
				if (this.isShowing) {
					attachmentView.setVisibility(View.VISIBLE);
				} else {
					attachmentView.setVisibility(View.GONE);
				}
			}
		}
	}	
	/**
	 * Stores the attachments in list order under "attachments"; loadState reads the same key.
	 */
	public void saveState(Bundle savedInstanceState){
		int size = this.attachments.size();
		Parcelable[] atts = new Parcelable[size];
		for(int i=0;i<size;i++){
			atts[i] = this.attachments.get(i);
		}
		savedInstanceState.putParcelableArray("attachments", atts);
	}
	/**
	 * Appends the restored attachments to the current list and shows a row for each, without the
	 * size check; a null Bundle or a missing key does nothing.
	 */
	public void loadState(Bundle savedInstanceState){
		if(savedInstanceState!=null){
			Parcelable[] parcelables = savedInstanceState.getParcelableArray("attachments");
			if(parcelables!=null){
				for(int i=0;i<parcelables.length;i++){
					Attachment att = (Attachment) parcelables[i];
					this.attachments.add(att);
					showAttachment(attachmentLayout, att);
				}
			}
		}
	}

	public ImageView getAttachmentDivider() {
		return attachmentDivider;
	}

	public void setAttachmentDivider(ImageView attachmentDivider) {
		this.attachmentDivider = attachmentDivider;
	}
	/**
	 * The dialog created in onBegin is dismissed in onSuccess and in onError, so those must run
	 * after onBegin.
	 */
	class OpenServerAttachmentTask extends Task {

		private ProgressDialog dialog;
		private Attachment attachment;
		private Context context;
		private String tempFile;

		public OpenServerAttachmentTask(Context context,
				Attachment attachment) {
			this.context = context;
			this.attachment = attachment;
		}

		@Override
		protected void onBegin() {
			this.dialog = ProgressDialog.show(this.context, "打开附件",
					"打开附件中..");
		}

		@Override
		protected int doBackground() throws Exception {
			try {

				// The temp file gets the attachment's suffix so the viewer chosen in onSuccess can
				// recognise the file type.
				this.tempFile = getFileManager().createTempFile(
						"attach",
						"." + attachment.getSubfix());
				getFileManager().writeFile(
						attachment.getInputStream(context),
						this.tempFile);
				
				// Registered with TempFileControler, in the same way as the camera's photo file.
				TempFileControler.getInstance(context).addTempFile(this.tempFile);

				// 成功
				return RESULT_SUCCESS;
			} catch (Exception ex) {
				// Any failure in creating or writing the file is reported with its message, and
				// the error result is returned.
				publishError(0, ex.getMessage());
				// 失败
				return RESULT_ERROR;
			}
		}

		@Override
		protected void onSuccess() {
			dialog.dismiss();
			// Starting the viewer fails when no app handles the content type; that case ends in a
			// toast instead of a crash.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(new File(this.tempFile));
				intent.setDataAndType(uri, this.attachment.getContentType());
				context.startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(activity, "没有打开该类型文件的应用！",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onError(int code, String msg) {
			dialog.dismiss();
			Toast.makeText(this.context, "查看附件失败", Toast.LENGTH_LONG)
					.show();

		}
	}
}
