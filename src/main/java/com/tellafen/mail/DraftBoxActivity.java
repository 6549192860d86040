/*
 * Shows the cached mail drafts in a list, with search, a multi-select edit mode for deleting, and
 * a tap to reopen a draft in the compose screen. initLayout binds the views and initContent wires
 * the buttons and starts the first load. Every reload goes through getDraftList, which resets the
 * selection and submits the shared listDraftTask; that task reads drafts from the draft cache,
 * filtered by the "search" extra when it is non-empty, and hands them to ItemAdapter. Selection is
 * tracked twice: checkedMap by row position for checkbox display, and checkedDrafts by DraftInfo
 * for deletion.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.controler.SendMailControler;
import com.tellafen.mail.server.ServerConfig;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DraftBoxActivity extends MailBaseActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	protected ImageButton searchButton;
	protected EditText searchText;

	protected int unreadMail = 0;

	private List<DraftInfo> drafts;

	private BottomButton composeMailView;
	private BottomButton deleteMail;
	private BottomButton editMail;
	protected RelativeLayout searchView;
	private ProgressBar loadingProgress;
	private TextView loadingText;
	private ListView list;
	private ItemAdapter adapter;
	private ServerConfig sConfig;
	/**
	 * First visible row index, recorded by onScroll; onActivityResult uses it as the scroll target
	 * after returning from the compose screen.
	 */
	private int backSetPosition;

	/**
	 * When true, rows show checkboxes, a tap toggles the row's checkbox instead of opening the
	 * draft, and the delete button replaces the compose button.
	 */
	protected boolean editMode;

	/**
	 * Drafts chosen for deletion; the checkbox listener adds an entry only if it is not already
	 * present.
	 */
	private List<DraftInfo> checkedDrafts = new ArrayList<DraftInfo>();
	/**
	 * Checkbox state keyed by list position, so recycled row views show the right state; getView
	 * fills unseen positions with false.
	 */
	private Map<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();

	@Override
	protected void initLayout() {
		super.initLayout();

		setContentView(R.layout.draftbox);

		list = (ListView) findViewById(R.id.draft_list);
		searchView = (RelativeLayout) findViewById(R.id.searchtop);
		searchText = (EditText) findViewById(R.id.et_search);
		searchButton = (ImageButton)findViewById(R.id.btn_search);
		
		composeMailView = (BottomButton) findViewById(R.id.bt_compose);
		deleteMail = (BottomButton) findViewById(R.id.bt_delete);
		editMail = (BottomButton) findViewById(R.id.bt_edit);
		loadingText = (TextView) findViewById(R.id.loading_text);
		loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
	}

	@Override
	protected void initContent() {
		super.initContent();
		// A config failure only shows a toast; sConfig stays null, and the compose button then
		// refuses to open.
		try {
			sConfig = ServerConfig.getInstance(this);
		} catch (Exception e1) {
			Toast.makeText(this, "加载配置失败", Toast.LENGTH_LONG).show();

		}
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetPosition = true;
				startSearch();
			}
		});
		
		composeMailView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sConfig == null) {
					Toast.makeText(DraftBoxActivity.this, "加载配置失败", Toast.LENGTH_LONG).show();
					return;
				}
				ComposeMailActivity.startNewMail(mContext, sConfig
						.isDisplayWord());
			}
		});

		editMode = false;
		editMail.setFocused(false);
		editMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchButton();
			}
		});

		deleteMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DraftBoxActivity.this);
				builder.setMessage("确定要删除么?");
				builder.setTitle("提示");

				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// With nothing checked, confirming does nothing and edit mode
								// stays on; otherwise each draft is deleted separately, and a
								// failure shows a toast and moves on to the rest.
								if (checkedDrafts.size() != 0) {
									for (DraftInfo info : checkedDrafts) {
										try {
											CacheManager.getDraftCache(
													DraftBoxActivity.this)
													.deleteDraft(
															info.getDraftId());
										} catch (Exception e) {
											Toast.makeText(
													DraftBoxActivity.this,
													"删除草稿失败", Toast.LENGTH_LONG)
													.show();
										}
									}
									// Edit mode must be on for the delete button to be visible, so
									// switchButton here turns it off; the reload uses the
									// activity's own intent, not the copy built by startSearch.
									checkedDrafts.clear();
									switchButton();
									getDraftList(getIntent());
								}
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			}
		});
		getDraftList(getIntent());
	}

	/**
	 * Set by the search actions so the next onActivityResult reload starts from the top instead of
	 * restoring the scroll position.
	 */
	private boolean resetPosition;
	/**
	 * -1 means no restore; onSuccess applies any other value once and then resets it.
	 */
	private int restoreTo = -1;

	/**
	 * Copies the launch intent and adds the typed text as "search". Empty text still gives a
	 * non-null search of "", so the task loads all drafts while the title shows the exit-search
	 * label.
	 */
	public void startSearch() {
		resetPosition = true;
		Intent intent = new Intent(getIntent());
		intent.putExtra("search", searchText.getText().toString());
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.setVisibility(View.GONE);
		getDraftList(intent);
	}

	/**
	 * Reloads with the delivered intent's search value; later reloads that call getIntent still
	 * use the launch intent.
	 */
	protected void onNewIntent(Intent intent) {
		getDraftList(intent);
	}

	/**
	 * Runs for any request or result code. It picks the restore target from resetPosition, then
	 * clears that flag for the next return.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		restoreTo = resetPosition ? -1 : backSetPosition;
		resetPosition = false;
		getDraftList(getIntent());
	}

	/**
	 * Current search term, taken from an intent extra in getDraftList; null means the normal
	 * listing, and the task reads it when it runs.
	 */
	private String search;

	/**
	 * Single reusable task. doBackground fills drafts and returns RESULT_SUCCESS, or publishes the
	 * error message and returns RESULT_ERROR; onSuccess or onError then update the screen.
	 */
	private Task listDraftTask = new Task() {
		protected int doBackground() throws Exception {
			int result;
			try {
				if (search != null
						&& !"".equals(search)) {
					drafts = CacheManager.getDraftCache(mContext).find(search);
				} else {
					drafts = CacheManager.getDraftCache(mContext).getAll();
				}

				result = RESULT_SUCCESS;
			} catch (Exception e) {
				publishError(0, e.getMessage());
				result = RESULT_ERROR;
			}
			return result;
		}

		protected void onSuccess() {
			// An empty result shows a message in place of the list, but the adapter is still
			// updated.
			if (drafts.isEmpty()) {
				showError("当前无草稿");
			} else {
				showList();
			}
			adapter.setDraftInfos(drafts);
			// The saved scroll position is applied once after the list is filled.
			if (restoreTo >= 0) {
				list.setSelection(restoreTo);
				restoreTo = -1;
			}
		}

		@Override
		protected void onError(int error, String message) {
			showError(message);
		}

	};

	/**
	 * A null intent keeps the previous search term.
	 */
	private void getDraftList(Intent intent) {
		if (intent != null) {
			search = intent.getStringExtra("search");
		}
		// A call made while the task is still in flight only updates search and starts no new
		// load.
		if (!listDraftTask.isSubmited() || listDraftTask.isFinished()) {
			// The old list is replaced, so selections keyed by its positions are dropped with it.
			drafts = new ArrayList<DraftInfo>();

			checkedMap = new HashMap<Integer, Boolean>();
			checkedDrafts.clear();
			if (adapter == null) {
				adapter = new ItemAdapter(drafts);
			} else {
				adapter.setDraftInfos(drafts);
			}
			list.setAdapter(adapter);
			list.setOnScrollListener(this);
			list.setOnItemClickListener(this);
			// The search title appears whenever search is non-null, even when it is empty.
			if (search != null) {
				showLoadingText("正在搜索草稿...");
				initTitle("草稿箱", "退出搜索"); 
			} else {
				showLoadingText("正在加载草稿列表...");
				initTitle("草稿箱", "文件夹", R.drawable.btn_search_selector, 0);
			}
			TaskManager.getManager().submit(listDraftTask);
		}
	}

	/**
	 * 搜索
	 */
	public void onRightBtnClicked() {
		// If the search bar is open and has text, this searches; if it is open but empty, it hides
		// the bar with an animation; otherwise it opens the bar.
		resetPosition = true;
		if (searchView.getVisibility() == View.VISIBLE) {
			String searchStr = searchText.getText().toString();
			if (searchStr != null && !"".equals(searchStr)) {
				startSearch();
			} else {
				searchView.setVisibility(View.GONE);
				searchView.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.push_up_out));
			}
		} else {
			searchView.setVisibility(View.VISIBLE);
			searchView.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_down_in));
			searchText.setHint("搜索 草稿箱");
		}
	}

	/**
	 * Loading state: message and spinner shown, list hidden.
	 */
	private void showLoadingText(String message) {
		loadingText.setText(message);
		list.setVisibility(View.GONE);
		loadingText.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.VISIBLE);
	}

	private void showList() {
		list.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
	}

	/**
	 * Same layout as loading but without the spinner, used for errors and an empty result.
	 */
	private void showError(String message) {
		loadingText.setText(message);
		loadingText.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
	}

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	static class DraftViewHolder {
		CheckBox checkMailBox;
		ImageView cryptImage;
		ImageView mailImage;
		ImageView signImage;
		ImageView attachmentImage;
		TextView dateText;
		TextView nameText;
		TextView sizeText;
		TextView subjectText;
		TextView addressText;
	}

	/**
	 * getCount and getItemId read draftInfos, while getView reads the activity's drafts field;
	 * getDraftList and onSuccess keep both pointing at the same list.
	 */
	class ItemAdapter extends BaseAdapter {
		private List<DraftInfo> draftInfos;

		public ItemAdapter(List<DraftInfo> draftInfos) {
			this.draftInfos = draftInfos;
		}

		public int getCount() {
			return draftInfos.size();
		}

		public Object getItem(int position) {
			return draftInfos.get(position);
		}

		public long getItemId(int position) {
			// The row id is the draft's mail id, not its draft id.
			return draftInfos.get(position).getMailId();
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			DraftViewHolder holder;

			if (checkedMap.get(position) == null) {
				checkedMap.put(position, false);
			}

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.mailbox_item, null);
				holder = new DraftViewHolder();
				holder.checkMailBox = (CheckBox) convertView
						.findViewById(R.id.cb_mail);

				holder.mailImage = (ImageView) convertView
						.findViewById(R.id.iv_mail);
				holder.cryptImage = (ImageView) convertView
						.findViewById(R.id.iv_crypt);
				holder.signImage = (ImageView) convertView
						.findViewById(R.id.iv_sign);
				holder.attachmentImage = (ImageView) convertView
						.findViewById(R.id.iv_attachment);
				
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.sizeText = (TextView) convertView
						.findViewById(R.id.tv_size);
				holder.dateText = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.subjectText = (TextView) convertView
						.findViewById(R.id.tv_subject);
				holder.addressText = (TextView) convertView
						.findViewById(R.id.tv_address);
				convertView.setTag(holder);
			} else {
				holder = (DraftViewHolder) convertView.getTag();
			}

			// Read from the activity's drafts list, which must hold the same list as draftInfos or
			// positions will not match.
			final DraftInfo mailInfo = drafts.get(position);

			if (mailInfo.isEnveloped()) {
				holder.cryptImage.setImageResource(R.drawable.icon_crypted);
			} else {
				holder.cryptImage.setImageResource(R.drawable.icon_uncrypt);
			}
			if (mailInfo.isSigned()) {
				holder.signImage.setImageResource(R.drawable.icon_signed);
			} else {
				holder.signImage.setImageResource(R.drawable.icon_unsign);
			}

			holder.nameText.setText(sendertoString(mailInfo.getTo()));
			if (mailInfo.getAttachments().size() > 0) {
				holder.attachmentImage
						.setImageResource(R.drawable.icon_hasattachment);
			} else {
				holder.attachmentImage
						.setImageResource(R.drawable.icon_noattachment);
			}

			// Estimated size: the character lengths of to, cc and subject, plus content and source
			// content when non-null, plus template file size and attachment sizes. For example, a
			// 10-character to, empty cc, a 5-character subject, no content and one 1000-byte
			// attachment give 1015.
			long sumSize = 0;
			sumSize += mailInfo.getTo().length();
			sumSize += mailInfo.getCc().length();
			sumSize += mailInfo.getSubject().length();
			String content = mailInfo.getContent();
			if (content != null) {
				sumSize += mailInfo.getContent().length();
			}
			String sourceContent = mailInfo.getSourceContent();
			if (sourceContent != null) {
				sumSize += sourceContent.length();
			}
			sumSize += mailInfo.getTemplateFileSize();
			for (DraftAttachmentInfo info : mailInfo.getAttachments()) {
				sumSize += info.getSize();
			}

			holder.sizeText.setText(StringUtil.getReadableSize(sumSize));

			holder.dateText.setText(StringUtil.parseMailDate(mailInfo
					.getSaveDate()));
			holder.subjectText.setText(mailInfo.getSubject());

			// The listener is detached before setChecked, so restoring a recycled row's state does
			// not fire the previous row's listener and change checkedMap or checkedDrafts.
			holder.checkMailBox.setOnCheckedChangeListener(null);
			holder.checkMailBox.setChecked(checkedMap.get(position));
			if (!editMode) {
				holder.checkMailBox.setVisibility(View.GONE);
			} else {
				holder.checkMailBox.setVisibility(View.VISIBLE);
			}
			// Captures this row's position and draft, so checkedMap and checkedDrafts stay in
			// step.
			holder.checkMailBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								checkedMap.put(position, true);
								if (!checkedDrafts.contains(mailInfo)) {
									checkedDrafts.add(mailInfo);
								}
							} else {
								checkedMap.put(position, false);
								checkedDrafts.remove(mailInfo);
							}
						}
					});

			return convertView;
		}

		public void setDraftInfos(List<DraftInfo> draftInfos) {
			this.draftInfos = draftInfos;
			notifyDataSetChanged();
		}
	}

	/**
	 * Leaving edit mode clears both selection stores. notifyDataSetChanged redraws the rows so
	 * their checkboxes show or hide; adapter is non-null by then because initContent already
	 * called getDraftList.
	 */
	private void switchButton() {
		editMode = !editMode;
		if (editMode) {
			composeMailView.setVisibility(View.GONE);
			deleteMail.setVisibility(View.VISIBLE);
			editMail.setFocused(true);
		} else {
			composeMailView.setVisibility(View.VISIBLE);
			deleteMail.setVisibility(View.GONE);
			editMail.setFocused(false);
			checkedDrafts.clear();
			checkedMap.clear();
		}
		adapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggling the checkbox fires its listener, which updates the selection.
		if (editMode) {
			DraftViewHolder holder = (DraftViewHolder) view.getTag();
			holder.checkMailBox.setChecked(!holder.checkMailBox.isChecked());

		} else {
			// A reload is registered for both send success and failure, then the draft opens in
			// compose with type 4 and its draft id, under request code 1.
			SendMailControler
					.setSendMailEventListener(new SendMailControler.SendMailEventListener() {

						public void onSuccess(SendMailControler.SendMail mail) {
							getDraftList(getIntent());
						}

						public void onFail(SendMailControler.SendMail mail) {
							getDraftList(getIntent());
						}
					});
			DraftInfo info = drafts.get(position);
			Intent intent = new Intent(this, ComposeMailActivity.class);
			intent.putExtra("type", 4);
			intent.putExtra("draftID", info.getDraftId());
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * While a search is active, quitting reloads with the activity's intent, which clears search
	 * when that intent has no "search" extra; otherwise the activity closes with a slide
	 * animation.
	 */
	protected void confirmQuit() {
		if(search != null){
			getDraftList(getIntent());
		}else{
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out); 
		}
		
	}

	/**
	 * Turns a comma-separated address list into display names, removing duplicates through a
	 * HashSet, so the output order may differ from the input. For example, "Ann <a@x>, b@y" gives
	 * "Ann" and "b@y", joined as "Ann,b@y" or "b@y,Ann".
	 */
	public String sendertoString(String sender) {
		String result = "";
		Set<String> senders = new HashSet<String>();
		String trimmed = sender.trim();
		if (trimmed.equals("")) {
			return trimmed;
		}
		String[] emails = trimmed.split(",");

		for (String e : emails) {
			String res = "";

			int lindex = e.indexOf("<");
			int rindex = e.indexOf(">");
			// Covers a missing "<", a "<" at the very start (index 0), and a ">" that is missing
			// or does not come after "<"; in each case the whole trimmed entry is kept.
			if (lindex <= 0 || rindex < 0 || rindex <= lindex) {
				res = e.trim();

			} else {
				if (lindex > 0) {
					res = e.substring(0, lindex).trim();
				}
			}
			senders.add(res);
		}
		for (Object item : senders) {
			result += (String) item + ",";
		}
		// Drops the trailing comma added by the loop above.
		result = result.substring(0, result.length() - 1);
		return result;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Only the top visible row is kept, which is enough for setSelection to scroll back later.
		backSetPosition = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

}
