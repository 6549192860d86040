package com.tellafen.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.controler.MailContext;
import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.ServerConfig;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetMailStatusRequest;
import com.tellafen.mail.server.request.ListFolderRequest;
import com.tellafen.mail.server.request.ListMailRequest;
import com.tellafen.mail.server.request.MailOpRequest;
import com.tellafen.mail.server.response.GetMailStatusResponse;
import com.tellafen.mail.server.response.ListFolderInfo;
import com.tellafen.mail.server.response.ListFolderResponse;
import com.tellafen.mail.server.response.ListMailInfo;
import com.tellafen.mail.server.response.ListMailResponse;
import com.tellafen.mail.server.response.MailStatusInfo;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.util.DensityUtil;
import com.tellafen.mail.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own item click, item long-click and scroll listener. getMailList registers
 * it on the list each time it binds the adapter.
 */
public class MailBoxActivity extends MailBaseActivity implements
		OnItemClickListener, OnScrollListener, OnItemLongClickListener {

	/**
	 * Created on the first getMailList and kept afterwards; later reloads only swap its list.
	 */
	protected ItemAdapter adapter;

	/**
	 * Holds checked state by row position, not by mail. getView fills a missing entry with false,
	 * and getMailList replaces the map on each reload so positions from the old list do not carry
	 * over.
	 */
	protected Map<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();
	protected MailContext mailContext;
	protected ServerConfig sConfig;
	/**
	 * Kept so onDestroy can unregister the receiver registered in initContent.
	 */
	private BroadcastReceiver replyReceiver;

	protected RelativeLayout searchView;
	protected TextView searchText;
	protected ImageButton searchButton;
	protected ImageButton advSearchButton;
	protected ProgressBar loadingProgress;
	protected TextView loadingText;
	protected ListView list;
	protected BottomButton composeMail;
	protected BottomButton deleteMail;
	protected BottomButton editMail;
	protected BottomButton markRead;
	protected BottomButton moveMail;
	protected BottomButton showUnread;
	private BottomButton btn_todo;
	/**
	 * Footer row attached while more pages may exist. onSuccess removes it once the last page is
	 * in, and getMailList puts it back.
	 */
	protected View moreMail;

	/**
	 * Built on the first move and reused, so its target folders are those chosen for the folder
	 * that was open at that time.
	 */
	protected Dialog moveToDialog;

	protected List<ListMailInfo> checkedMailInfos; // 选中的邮件集合
	/**
	 * The list the adapter shows after each reload. The same object grows as pages are appended,
	 * so its size is the number of loaded mails, which onScrollStateChanged compares against.
	 */
	protected List<ListMailInfo> mailInfos;

	/**
	 * Zero-based page to request next; onSuccess advances it only while the total count says more
	 * mails remain.
	 */
	protected int pageCount = 0;
	/**
	 * Position of the last visible row, which can be the footer: with 10 mails loaded, the footer
	 * is position 10.
	 */
	protected int lastItem;

	/**
	 * True while checkboxes are shown; switchButton toggles it and the adapter reads it for each
	 * row.
	 */
	protected boolean editMode;
	/**
	 * When false, onActivityResult scrolls back to backSetPosition. A tap on a mail clears it,
	 * while compose, search and the search button set it.
	 */
	protected boolean resetPosition;
	/**
	 * First visible position, saved by onScroll so it can be restored after a viewed mail returns.
	 */
	protected int backSetPosition;
	protected int unreadMail = 0; // 选中的未读邮件数目

	protected String search;
	/**
	 * Zero means no folder was given: the title shows unread mail, and the list task replaces it
	 * with the inbox id.
	 */
	protected int folderId;
	protected String foldername;
	/**
	 * While true, only unread mails are requested; the unread button flips it.
	 */
	protected boolean isNewMail;
	protected boolean todo = false;
	
	private SwipeRefreshLayout refreshView;
	
	/**
	 * Set before initMailParams to ask it for a reload; it is cleared after getMailList is called.
	 */
	private boolean isRefreshList = false;
	/**
	 * True until the first initMailParams loads the list, so later resumes do not reload.
	 */
	private boolean firstInit = true;

	/**
	 * Maps folder name to id (as text). The list task rebuilds it from the folder listing, and it
	 * is used to find the inbox and the move targets.
	 */
	protected Map<String, String> folderMaps;
	private boolean isTODO = false;

	protected GetMailStatusRequest getMailStatusRequest;
	protected GetMailStatusResponse getMailStatusResponse;
	protected ListMailRequest listMailRequest;
	protected ListMailResponse listMailResponse;
	/**
	 * Created once in initMailParams and resubmitted for every reload and every next page.
	 */
	protected Task listMailTask;

	/**
	 * Set by each delete, move or mark-read action before mailOpTask is submitted; the task reads
	 * its type and fills in the mail ids.
	 */
	protected MailOpRequest mailOpRequest;

	/**
	 * Binds the views of the mailbox layout and creates the empty lists. The footer row is
	 * inflated here but attached only in getMailList.
	 */
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.mailbox);
		searchView = (RelativeLayout) findViewById(R.id.searchtop);
		searchText = (TextView) findViewById(R.id.et_search);
		searchButton = (ImageButton) findViewById(R.id.btn_search);
		advSearchButton = (ImageButton) findViewById(R.id.btn_search_adv);
		// Empty until initMailParams replaces it with the intent's value, where null means no
		// search.
		search = "";
		loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
		loadingText = (TextView) findViewById(R.id.loading_text);
		list = (ListView) findViewById(R.id.mail_list);
		moreMail = getLayoutInflater().inflate(R.layout.more_mail_item, null);
		mailInfos = new ArrayList<ListMailInfo>();
		checkedMailInfos = new ArrayList<ListMailInfo>();
		composeMail = (BottomButton) findViewById(R.id.bt_compose);
		editMail = (BottomButton) findViewById(R.id.bt_edit);
		showUnread = (BottomButton) findViewById(R.id.bt_unread);
		deleteMail = (BottomButton) findViewById(R.id.bt_delete);
		moveMail = (BottomButton) findViewById(R.id.bt_move);
		markRead = (BottomButton) findViewById(R.id.bt_mark_readed);
		btn_todo = (BottomButton) findViewById(R.id.bt_todo_done);
		refreshView = (SwipeRefreshLayout) findViewById(R.id.pullRefreshView);
	}

	/**
	 * Wires the buttons and registers the reply and forward receiver and the pull-to-refresh
	 * handler; no list is loaded here.
	 */
	protected void initContent() {
		super.initContent();
		mailContext = mApplication.getMailContext();
		// A failed config load leaves sConfig null, and compose checks for that before using it.
		try {
			sConfig = ServerConfig.getInstance(this);
		} catch (Exception e1) {
			Toast.makeText(this, "加载配置失败", Toast.LENGTH_LONG).show();
		}
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		});

		advSearchButton.setOnClickListener(new OnClickListener() {
			// Passes the current folder and the typed text to the advanced search screen, and
			// hides the search bar.
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, SearchMailActivity.class);
				intent.putExtra("folderId", folderId);
				intent.putExtra("foldername", foldername);
				intent.putExtra("search", searchText.getText().toString());
				searchView.setVisibility(View.GONE);
				startActivity(intent);
			}
		});
		composeMail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (sConfig == null) {
					Toast.makeText(MailBoxActivity.this, "加载配置失败", Toast.LENGTH_LONG).show();
					return;
				}
				// Returning from compose should not restore the old scroll position.
				resetPosition = true;
				ComposeMailActivity.startNewMail(MailBoxActivity.this,
						sConfig.isDisplayWord());
			}
		});
		editMode = false;
		editMail.setFocused(false);
		editMail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switchButton();
			}
		});
		showUnread.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = getIntent();
				isTODO = false;
				btn_todo.setFocused(isTODO);
				intent.putExtra("isNewMail",!isNewMail);
				isRefreshList = true;
				initMailParams(intent);
			}
		});
		deleteMail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty id string means no mail is checked.
				if (StringUtil.isNullOrEmpty(getCheckedMailId())) {
					Toast.makeText(mContext, "请选择要删除的邮件", Toast.LENGTH_LONG)
							.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MailBoxActivity.this);
					builder.setMessage("确定删除选定的邮件吗？（若选择彻底删除，则被删除的邮件不可恢复，请谨慎操作！）");
					builder.setTitle("提示");
					// The plain delete button is offered only outside '已删除'; the deep delete
					// button is always offered.
					if (!"已删除".equals(foldername)) {
						builder.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										mailOpRequest = new MailOpRequest();
										mailOpRequest
												.setType(MailOpRequest.DELETE);
										// Submitted only when the shared task was never submitted
										// or has finished.
										if (!mailOpTask.isSubmited()
												|| mailOpTask.isFinished()) {
											TaskManager.getManager().submit(
													mailOpTask);
										}
									}
								});
					}
					builder.setNeutralButton("彻底删除",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mailOpRequest = new MailOpRequest();
									mailOpRequest
											.setType(MailOpRequest.DEEP_DELETE);
									if (!mailOpTask.isSubmited()
											|| mailOpTask.isFinished()) {
										TaskManager.getManager()
												.submit(mailOpTask);
									}
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		// No emptiness check is made here, because the button is visible only while the checked
		// mails include an unread one.
		markRead.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mailOpRequest = new MailOpRequest();
				mailOpRequest.setType(MailOpRequest.MARK_READ);
				if (!mailOpTask.isSubmited() || mailOpTask.isFinished()) {
					TaskManager.getManager().submit(mailOpTask);
				}
			}
		});
		moveMail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (StringUtil.isNullOrEmpty(getCheckedMailId())) {
					Toast.makeText(mContext, "请选择要移动的邮件", Toast.LENGTH_LONG)
							.show();
				} else {
					MoveMailTo();
				}
			}
		});

		// Listens for the reply/forward success action; the broadcast's type extra gives the new
		// mail type.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tellafen.mail.source.reply_forward.success");
		registerReceiver(replyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String sendType  = intent.getStringExtra("type");
				// The row is found by converting the current mail index into a child offset of the
				// visible rows; a row off screen has no view, and only the mail's type changes.
				View view = list.getChildAt(mailContext.getCurrentMailIndex() - list.getFirstVisiblePosition());
				ListMailInfo info = mailContext.getListMailInfos().get(mailContext.getCurrentMailIndex());
				ImageView iv = view == null ? null : ((MailInfoViewHolder) view.getTag()).mailImage;
				// A mail already of type "4" keeps it. Otherwise the type becomes the broadcast's
				// value, and the icon changes now only if the row is on screen; getView picks the
				// icon from the type when the row is next drawn.
				if(!info.getMailType().equals("4")){
					switch (sendType) {
					case "2":
						if (iv != null)
							iv.setImageResource(R.drawable.icon_mail_reply);
						info.setMailType("2");
						break;
					case "3":
						info.setMailType("3");
						if (iv != null)
							iv.setImageResource(R.drawable.icon_mail_forward);
						break;
					case "4":
						info.setMailType("4");
						if (iv != null)
							iv.setImageResource(R.drawable.icon_mail_reply_forward);
						break;
					}
				}
			}
		},filter);
		
		// Pull to refresh reloads from the activity's intent, and both onSuccess and onError stop
		// the spinner.
		refreshView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				isRefreshList = true;
				initMailParams(getIntent());
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_todo_done:
			Intent intent = getIntent();
			isTODO=!isTODO;
			isNewMail=false;
			showUnread.setFocused(isNewMail);
			intent.putExtra("isNewMail",isNewMail);
			if(isTODO){
				btn_todo.setFocused(true);
			}else{
				btn_todo.setFocused(false);
			}
			isRefreshList = true;
			initMailParams(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Right title button: opens the search bar, or, when the bar is open, searches with its text
	 * or closes it if the text is empty.
	 */
	public void onRightBtnClicked() {
		resetPosition = true;
		if (searchView.getVisibility() == View.VISIBLE) {
			String searchStr = searchText.getText().toString();
			if (searchStr != null && !"".equals(searchStr)) {
				startSearch();
			} else {
				searchView.setVisibility(View.GONE);
				searchView.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.push_up_out));
			}
		} else {
			searchView.setVisibility(View.VISIBLE);
			searchView.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.push_down_in));
			searchText.setHint("搜索 " + foldername);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new request is kept for later reloads and loaded now.
		setIntent(intent);
		isRefreshList = true;
		initMailParams(intent);
	}

	@Override
	protected void onDestroy() {
		if (replyReceiver != null) {
			unregisterReceiver(replyReceiver);
		}
		super.onDestroy();
	}
	
	protected void onResumeIfLogin() {
		// Only the first resume reads the intent. Later ones keep the folder and search in effect,
		// which a search or mail operation may have set from a copy of it.
		if (firstInit) {
			initMailParams(getIntent());
		}
	}

	/**
	 * Reads folder, search and filters from the intent, sets the title and which buttons show,
	 * then creates the list task once and loads if a reload was asked for or this is the first
	 * call. A null intent skips the reading and only does the loading part.
	 */
	protected void initMailParams(Intent intent) {
		if (intent != null) {
			search = intent.getStringExtra("search");
			isNewMail = intent.getBooleanExtra("isNewMail", false);
			// An "app_data" bundle, the key the platform search uses, marks a search. Its folder
			// and unread flag win over the plain extras, and the right button becomes the search
			// exit.
			Bundle bundle = intent.getBundleExtra("app_data");
			// Defaults to its current value, so once set the filter stays on for intents that lack
			// the extra.
			todo = intent.getBooleanExtra("todo", todo);
			if(todo){
				btn_todo.setVisibility(View.GONE);
			}
			if (null != bundle) {
				folderId = bundle.getInt("folderId");
				foldername = bundle.getString("folderName");
				isNewMail = bundle.getBoolean("isNewMail", isNewMail);
				initTitle(foldername, "退出搜索");
			} else {
				folderId = intent.getIntExtra("folderId", 0);
				foldername = intent.getStringExtra("folderName");
				if (folderId == 0) {
					foldername = "未读邮件";
					initTitle(foldername, "返回", R.drawable.btn_search_selector,
							0);
				} else {
					initTitle(foldername, "文件夹", R.drawable.btn_search_selector,
							0);
				}
			}
			if (foldername.equals("草稿箱")) {
				btn_todo.setVisibility(View.GONE);
			}
			// The unread filter button exists only in '收件箱', and its focus mirrors isNewMail.
			if (foldername.equals("收件箱")) {
				if (isNewMail) {
					showUnread.setFocused(true);
				} else {
					showUnread.setFocused(false);
				}
			} else {
				showUnread.setVisibility(View.GONE);
			}
			// Drafts hide advanced search, so the search button moves to the right edge with a 5
			// dp margin and the text field ends left of it.
			if ("草稿箱".equals(foldername)) {
				advSearchButton.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
				params.rightMargin = DensityUtil.dip2px(mContext, 5);
				searchButton.setLayoutParams(params);
				RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) searchText.getLayoutParams();
				params1.addRule(RelativeLayout.LEFT_OF,R.id.btn_search);
				searchText.setLayoutParams(params1);
			}
			// A platform search intent carries its text under SearchManager.QUERY, which replaces
			// any search extra.
			if(Intent.ACTION_SEARCH.equals(intent.getAction())){
				search =intent.getStringExtra(SearchManager.QUERY);
			}
		}
		if (listMailTask == null) {
			listMailTask = new Task() {
				// Lists the folders first so names can be turned into ids, then requests one page
				// for the current folder, search and filters.
				protected int doBackground() throws Exception {
					try {
						ListFolderRequest listFolderRequest = new ListFolderRequest();
						listFolderRequest.setCheckMail(false);
						ListFolderResponse listFolderResponse = ServerManager
								.getManager(mContext).listFolder(
										listFolderRequest);
						List<ListFolderInfo> folderInfos = listFolderResponse
								.getListFolderInfo();
						// An empty folder listing leaves the previous map in place.
						if (folderInfos != null && folderInfos.size() > 0) {
							folderMaps = new HashMap<String, String>();
							for (ListFolderInfo info : folderInfos) {
								folderMaps.put(info.getName(), info.getId()
										+ "");
							}
						}

						listMailRequest = new ListMailRequest();
						listMailRequest.setCheckMail(true);
						listMailRequest.setPage(pageCount);
						if (isNewMail) {
							listMailRequest.setUnread(true);
						}
						if (null != search) {
							listMailRequest.setSearch(search);
						}
						// Folder id 0 is resolved to the inbox id once, and the field keeps that
						// id for later pages.
						if (folderId == 0) {
							folderId = Integer.parseInt(folderMaps.get("收件箱"));
						}
						listMailRequest.setFid(folderId);
						if(todo){
							listMailRequest.setTodo("1");
						}
						if(isTODO){
							listMailRequest.setTodo("1");
							listMailRequest.setFid(Integer.parseInt(folderMaps.get("收件箱")));
						}
						listMailResponse = ServerManager.getManager(
								MailBoxActivity.this).listMail(listMailRequest);
					} catch (HttpException e) {
						publishError(1, "获取邮件失败");
						return RESULT_ERROR;
					} catch (Exception e) {
						publishError(0, e.getMessage());
						return RESULT_ERROR;
					}
					return RESULT_SUCCESS;
				}

				protected void onSuccess() {
					refreshView.setRefreshing(false);
					// A non-empty client message is shown as a toast, but the page is still added.
					if (!listMailResponse.getClientShowMessage().equals("")) {
						Toast.makeText(
								MailBoxActivity.this,
								"列举邮件列表失败："
										+ listMailResponse.getClientShowMessage(),
								Toast.LENGTH_LONG).show();
					}

					// The check counts ten mails per page. With 25 in total, pages 0 and 1 each
					// advance pageCount (25 > 10, 25 > 20), and page 2 removes the footer (25 > 30
					// fails), which ends further scroll loads.
					if (listMailResponse.getAllCount() > 10 * (pageCount + 1)) {
						pageCount++;
					} else {
						list.removeFooterView(moreMail);
					}

					List<ListMailInfo> mailList = listMailResponse.getList();
					// An empty page replaces the list with the no-mail text.
					if (mailList.size() == 0) {
						showError("当前无邮件");
					} else {
						showList();
					}					
					// 将maillist加入到上下文中
					mailContext.addListMailInfos(mailList);
					// Appending to both lists keeps their indices equal, which onItemClick relies
					// on when it passes a row position as the current mail index.
					adapter.addMore(mailList);
				}

				// Type 1 errors also show a tip, and every error replaces the list with the
				// message.
				protected void onError(int type, String error) {
					refreshView.setRefreshing(false);
					if (type == 1) {
						showErrorTip(error);
					}
					showError(error);
				}
			};
		}
		// Either flag can lead to getMailList, and each is cleared after its call.
		if (isRefreshList) {
			getMailList();
			isRefreshList = false;
		}
		if (firstInit) {
			getMailList();
			firstInit = false;
		}
	}

	/**
	 * A reload starts only when no list task is running. It resets paging, the checked mails and
	 * their unread count and the context list, and hands the adapter a fresh list object.
	 */
	protected void getMailList() {
		if (!listMailTask.isSubmited() || listMailTask.isFinished()) {
			pageCount = 0;
			mailInfos = new ArrayList<ListMailInfo>();
			checkedMap = new HashMap<Integer, Boolean>();
			checkedMailInfos.clear();
			unreadMail = 0;
			markRead.setVisibility(View.GONE);
			mailContext.cleanListMailInfos();
			if (null == adapter) {
				adapter = new ItemAdapter(mailInfos);
			} else {
				adapter.setMailInfos(mailInfos);
			}
			// The footer is removed after the last page, so it is put back before a fresh load. It
			// is no item, so a tap on it is not passed to onItemClick.
			if (list.getFooterViewsCount() == 0) {
				list.addFooterView(moreMail, null, false);
			}
			list.setAdapter(adapter);
			list.setOnScrollListener(this);
			list.setOnItemClickListener(this);
			list.setOnItemLongClickListener(this);
			if (null != search) {
				showLoadingText("正在搜索邮件...");
			} else {
				showLoadingText("正在加载邮件列表...");
			}
			TaskManager.getManager().submit(listMailTask);
		}
	}

	/**
	 * In edit mode a tap toggles the row's checkbox, whose listener updates the selection.
	 * Otherwise drafts open in compose for editing, and other folders open the viewer at this
	 * position, with folder and search stored in the context.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListMailInfo mailInfo = (ListMailInfo) adapter.getItem(position);
		// Clearing resetPosition makes onActivityResult scroll back to where the list was.
		resetPosition = false;
		if (editMode) {
			MailInfoViewHolder holder = (MailInfoViewHolder) view.getTag();
			holder.checkMailBox.setChecked(holder.checkMailBox.isChecked() ? false
					: true);
		} else {
			if ("草稿箱".equals(foldername)) {
				Intent i = new Intent();
				i = new Intent(this, ComposeMailActivity.class);
				i.putExtra("type", 4);
				i.putExtra("mailID", mailInfo.getMailId());
				i.putExtra("isServerDraft", 1);
				// Request code 1; onActivityResult reloads drafts whatever the result.
				startActivityForResult(i, 1);
			} else {
				mailContext.setCurrentMailIndex(position);
				mailContext.setFolderId(folderId);
				mailContext.setFolderName(foldername);
				mailContext.setSearch(search);
				mailContext.startViewMail(mContext);
			}
		}
	}

	/**
	 * The long press is consumed only in '已发送'. There a one-entry menu asks the server for the
	 * per-recipient status of that mail, using the adapter's item id, which is the mail id.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		if ("已发送".equals(foldername)) {
			try {
				String names[] = { "查看发送状态" };
				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						this);
				ListView listView = new ListView(this);
				listView.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, names));
				builder.setView(listView);
				final AlertDialog dialog = builder.create();

				// The outer position is captured because the menu's handler has its own position
				// parameter.
				final int selectId = position;

				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						getMailStatusRequest = new GetMailStatusRequest();
						getMailStatusRequest.setId((int) adapter
								.getItemId(selectId));
						TaskManager.getManager().submit(new Task() {
							protected void onBegin() {
								startLoading("正在获取邮件状态...");
							}

							protected int doBackground() throws Exception {
								try {
									getMailStatusResponse = ServerManager.getManager(MailBoxActivity.this).GetMailStatus(
											getMailStatusRequest);
								} catch (Exception e) {
									publishError(0,
											e.getMessage());
									return RESULT_ERROR;
								}
								return RESULT_SUCCESS;
							}

							protected void onSuccess() {
								stopLoading();
								showStatus();

							}

							protected void onError(int type, String error) {
								stopLoading();
								showError(error);
							}
						});
						dialog.dismiss();
					}

				});

				ListMailInfo mi = (ListMailInfo) adapter.getItem(selectId);
				// The menu is not shown when the sender text contains this marker string.
				if (mi.getFrom().indexOf("匿名邮件请勿") == -1) {
					dialog.show();
				}
			} catch (Exception ex) {
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();

			}

			return true;
		}

		return false;
	}

	/**
	 * Builds one table per recipient status, each followed by a divider image, inside a scroll
	 * view shown in a dialog. '已读' statuses are drawn in opaque blue.
	 */
	private void showStatus() {
		ScrollView sView = (ScrollView) View.inflate(mContext, R.layout.mail_status,
				null);

		LinearLayout layout = (LinearLayout) sView
				.findViewById(R.id.status_layout);
		for (int i = 0; i < getMailStatusResponse.getStatus().size(); i++) {
			MailStatusInfo info = getMailStatusResponse.getStatus().get(i);

			TableLayout table = (TableLayout) View.inflate(mContext,
					R.layout.mail_status_table, null);

			TextView toText = (TextView) table.findViewById(R.id.toText);
			TextView statusText = (TextView) table.findViewById(R.id.statusText);
			TextView notificationText = (TextView) table
					.findViewById(R.id.notificationText);
			TextView phoneText = (TextView) table.findViewById(R.id.phoneText);
			toText.setText(info.getTo());
			statusText.setText(info.getStatus());
			if ("已读".equals(info.getStatus())) {
				statusText.setTextColor(0xFF0000FF);
			}
			notificationText.setText(info.getNotification());
			phoneText.setText(info.getPhone());
			layout.addView(table);

			ImageView divide = new ImageView(mContext);
			divide.setImageResource(R.drawable.listitem_divide);
			divide.setScaleType(ScaleType.FIT_XY);
			layout.addView(divide);
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(sView);
		dialog.create().show();
	}

	/**
	 * Every return from a started activity lands here. Drafts and the unread view reload fully;
	 * other folders take the context's list only when the context flags it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!resetPosition) {
			// Restores the scroll position saved by onScroll when a mail was opened from the list.
			list.setSelection(backSetPosition);
		}
		if ("草稿箱".equals(foldername) || isNewMail) {
			resetPosition = true;
			isRefreshList = true;
			initMailParams(getIntent());
		} else {
			if (mailContext.isRefreshMailbox()) {
				// From here the adapter shows the context's list object itself, and mailInfos
				// points to it as well.
				mailInfos = mailContext.getListMailInfos();
				adapter.setMailInfos(mailInfos);
				adapter.notifyDataSetChanged();
				mailContext.setRefreshMailbox(false);
			}
		}
	}

	/**
	 * Back closes an open search bar first. With a search active, it reloads from the activity's
	 * intent, which startSearch leaves unchanged because it works on a copy, so the search is
	 * dropped. Otherwise the activity finishes.
	 */
	protected void confirmQuit() {
		if(searchView.getVisibility() == View.VISIBLE){
			searchView.setVisibility(View.GONE);
			searchView.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.push_up_out));
		}else{
			if (null != search) {
				Intent intent = getIntent();
				intent.putExtra("isNewMail",isNewMail);
				isRefreshList = true;
				initMailParams(intent);
			} else {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		}
	}

	/**
	 * Counts the footer as a row: first visible 5 with 6 rows visible gives lastItem 10.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount - 1;
		backSetPosition = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A next page is fetched when scrolling stops with the footer in view (lastItem reaches
		// the loaded count) and the list task has finished. pageCount is not reset here, so the
		// following page is requested.
		if (scrollState == SCROLL_STATE_IDLE && lastItem >= mailInfos.size()
				&& listMailTask.isFinished()) {
			TaskManager.getManager().submit(listMailTask);
		}
	}

	/**
	 * The list, loading text and spinner form three screen states: loading (text and spinner),
	 * list, and error (text only).
	 */
	private void showLoadingText(String text) {
		loadingText.setText(text);
		list.setVisibility(View.GONE);
		loadingText.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.VISIBLE);
	}

	protected void showList() {
		list.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
	}

	protected void showError(String text) {
		loadingText.setText(text);
		loadingText.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
	}

	/**
	 * Toggles edit mode and the bottom bar. Move is offered only in '收件箱', '已发送' and '已删除', the
	 * folders MoveMailTo has targets for, and mark-read only while a checked mail is unread. The
	 * adapter is refreshed so every row shows or hides its checkbox.
	 */
	private void switchButton() {
		editMode = !editMode;
		if (editMode) {
			composeMail.setVisibility(View.GONE);
			editMail.setFocused(true);
			showUnread.setVisibility(View.GONE);
			btn_todo.setVisibility(View.GONE);
			deleteMail.setVisibility(View.VISIBLE);
			if ("收件箱".equals(foldername) || "已发送".equals(foldername) || "已删除".equals(foldername)) {
				moveMail.setVisibility(View.VISIBLE);
			}
			if (unreadMail == 0) {
				markRead.setVisibility(View.GONE);
			} else {
				markRead.setVisibility(View.VISIBLE);
			}
		} else {
			composeMail.setVisibility(View.VISIBLE);
			editMail.setFocused(false);
			showUnread.setVisibility(View.VISIBLE);
			btn_todo.setVisibility(View.VISIBLE);
			deleteMail.setVisibility(View.GONE);
			markRead.setVisibility(View.GONE);
			moveMail.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Targets are shown by display name, and a tap maps the name to an id through folderMaps. A
	 * folderMaps that is still null ends in the NullPointerException toast.
	 */
	public void MoveMailTo() {
		if (null == moveToDialog) {
			List<String> fns = new ArrayList<String>();
			if ("收件箱".equals(foldername)) {
				fns.add("已发送");
				fns.add("已删除");
			} else if ("已删除".equals(foldername)) {
				fns.add("已发送");
			} else if ("已发送".equals(foldername)) {
				fns.add("已删除");
			}

			String folderNames[] = new String[fns.size()];
			fns.toArray(folderNames);
			ListView folderView = new ListView(this);
			folderView.setAdapter(new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_1, folderNames));
			folderView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						String targetFid = folderMaps.get(parent
								.getItemAtPosition(position));
						mailOpRequest = new MailOpRequest();
						mailOpRequest.setType(MailOpRequest.MOVE);
						mailOpRequest.setTargetFid(targetFid);
						TaskManager.getManager().submit(mailOpTask);
						moveToDialog.dismiss();
					} catch (NullPointerException npe) {
						Toast.makeText(mContext, "移动邮件失败：无法获取目标文件夹",
								Toast.LENGTH_LONG).show();
					} catch (Exception ex) {
						Toast.makeText(mContext, ex.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setView(folderView);
			moveToDialog = builder.create();
		}
		moveToDialog.show();
	}

	/**
	 * Searches the current folder by building a copy of the activity's intent with an app_data
	 * bundle, so the activity's own intent stays without the search and back can return to the
	 * plain folder.
	 */
	public void startSearch() {
		resetPosition = true;
		Intent intent = new Intent(getIntent());
		Bundle bundle = new Bundle();
		bundle.putInt("folderId", folderId);
		bundle.putString("folderName", foldername);
		bundle.putBoolean("isNewMail", isNewMail);
		intent.putExtra("search", searchText.getText().toString());
		intent.putExtra("app_data", bundle);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.setVisibility(View.GONE);
		isRefreshList=true;
		initMailParams(intent);
	}

	/**
	 * Shared by delete, deep delete, move and mark read. mailOpRequest must be set before each
	 * submit, since onBegin reads its type and doBackground adds the ids checked at that moment.
	 */
	Task mailOpTask = new Task() {
		protected void onBegin() {
			switch (mailOpRequest.getType()) {
			case MailOpRequest.DELETE: {
				startLoading("正在删除邮件...");
				break;
			}
			case MailOpRequest.DEEP_DELETE: {
				startLoading("正在彻底删除邮件...");
				break;
			}
			case MailOpRequest.MOVE: {
				startLoading("正在移动邮件...");
				break;
			}
			case MailOpRequest.MARK_READ: {
				startLoading("正在将邮件标记为已读...");
				break;
			}
			}
		}

		protected int doBackground() throws Exception {
			try {
				mailOpRequest.setMailIds(getCheckedMailId());
				ServerManager.getManager(MailBoxActivity.this).mailOp(mailOpRequest);
			} catch (Exception e) {
				publishError(0, e.getMessage());
				return RESULT_ERROR;
			}
			return RESULT_SUCCESS;
		}

		// switchButton leaves edit mode, from which these actions run. The selection is then
		// cleared and the list reloaded, and the search intent is rebuilt when a search is active
		// so the results stay filtered.
		protected void onSuccess() {
			stopLoading();
			switchButton();
			checkedMailInfos.clear();
			unreadMail = 0;
			isRefreshList = true;
			if (StringUtil.isNullOrEmpty(search)) {
				initMailParams(getIntent());
			}else{
				// The rebuilt bundle carries no unread flag, so bundle.getBoolean falls back to
				// the intent's isNewMail.
				Intent intent = new Intent(getIntent());
				Bundle bundle = new Bundle();
				bundle.putInt("folderId", folderId);
				bundle.putString("folderName", foldername);
				intent.putExtra("app_data", bundle);
				intent.putExtra("search", search);
				initMailParams(intent);
			}
		}

		// On failure, edit mode is still left and the selection dropped, but no reload runs; the
		// error text replaces the list.
		protected void onError(int type, String error) {
			stopLoading();
			switchButton();
			checkedMailInfos.clear();
			unreadMail = 0;
			showError(error);

		}

	};

	/**
	 * Joins the checked mail ids with commas in check order, so ids 12 then 15 give "12,15". No
	 * selection gives an empty string, which callers treat as nothing chosen.
	 */
	private String getCheckedMailId() {
		StringBuffer sBuffer = new StringBuffer();
		if (null != checkedMailInfos && checkedMailInfos.size() > 0) {
			for (int i = 0; i < checkedMailInfos.size(); i++) {
				sBuffer.append(checkedMailInfos.get(i).getMailId());
				if (i < checkedMailInfos.size() - 1) {
					sBuffer.append(",");
				}
			}
		}
		return sBuffer.toString();
	}

	// 邮件列表的每一个item对象
	static class MailInfoViewHolder {
		/**
		 * Row view references kept in the row's tag so recycled rows skip the lookups; the reply
		 * receiver also reads mailImage from it.
		 */
		TextView todoText;
		CheckBox checkMailBox;
		TextView nameText;
		TextView sizeText;
		ImageView mailImage;
		TextView subjectText;
		TextView addressText;
		ImageView attachmentImage;
		ImageView cryptImage;
		ImageView signImage;
		TextView dateText;
		TextView traceText;
	}

	/**
	 * The adapter does not copy its list. setMailInfos swaps the reference and addMore appends to
	 * it, so the list handed over by getMailList or onActivityResult is changed in place.
	 */
	class ItemAdapter extends BaseAdapter {
		private List<ListMailInfo> showMailInfos;

		public ItemAdapter(List<ListMailInfo> showMailInfo) {
			this.showMailInfos = showMailInfo;
		}

		public int getCount() {
			return showMailInfos.size();
		}

		public Object getItem(int position) {
			return showMailInfos.get(position);
		}

		/**
		 * Returns the mail id, which the long-press status request uses.
		 */
		public long getItemId(int position) {
			return showMailInfos.get(position).getMailId();
		}

		/**
		 * Fills a row from its mail, reusing the holder of a recycled row. Every visual property
		 * is set on each call so a recycled row shows nothing of its previous mail.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MailInfoViewHolder holder;

			// Positions not yet drawn get an unchecked entry, so the lookup below never unboxes
			// null.
			if (null == checkedMap.get(position)) {
				checkedMap.put(position, false);
			}
			final ListMailInfo mailInfo = showMailInfos.get(position);

			if (convertView == null) {
				convertView = getLayoutInflater()
						.inflate(R.layout.mailbox_item, null);
				holder = new MailInfoViewHolder();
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
				holder.traceText = (TextView) convertView
						.findViewById(R.id.tv_trace);
				holder.todoText=(TextView) convertView
						.findViewById(R.id.tv_todo);
				// The trace link shows only in '已发送' and when the user's unit id is non-zero. This
				// is decided at inflation, and a recycled row keeps the setting.
				if("已发送".equals(foldername) && (mApplication.getUserContext().getUnitId() != 0)){
					holder.traceText.setVisibility(View.VISIBLE);
				}
				convertView.setTag(holder);
			} else {
				holder = (MailInfoViewHolder) convertView.getTag();
			}
			if(mailInfo.getTodoState()!=null&&mailInfo.getTodoState()==1){
				holder.todoText.setVisibility(View.VISIBLE);
			}else{
				holder.todoText.setVisibility(View.GONE);
			}
			// The row's current mail rides in the tag, so the click handler opens the trace screen
			// for the mail the row now shows.
			holder.traceText.setTag(mailInfo);
			holder.traceText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ListMailInfo mi = (ListMailInfo) v.getTag();
					Intent intent = new Intent(MailBoxActivity.this,
							MailTraceActivity.class);
					intent.putExtra("mailId", mi.getMailId());
					startActivity(intent);
				}
			});

			// An empty flag shows both unsecured icons; otherwise each icon depends on whether the
			// flag text contains "envelope" or "sign".
			String safeFlag = mailInfo.getSafeFlag();
			if (null == safeFlag || "".equals(safeFlag)) {
				holder.cryptImage.setImageResource(R.drawable.icon_uncrypt);
				holder.signImage.setImageResource(R.drawable.icon_unsign);
			} else {
				if (safeFlag.contains("envelope")) {
					holder.cryptImage.setImageResource(R.drawable.icon_crypted);
				} else {
					holder.cryptImage.setImageResource(R.drawable.icon_uncrypt);
				}
				if (safeFlag.contains("sign")) {
					holder.signImage.setImageResource(R.drawable.icon_signed);
				} else {
					holder.signImage.setImageResource(R.drawable.icon_unsign);
				}
			}

			String person;
			// Sent and draft mails show the recipient, others the sender. A null person or one
			// fixed address shows as '未填写'.
			if ("已发送".equals(foldername) || "草稿箱".equals(foldername)) {
				person = mailInfo.getTo();
			} else {
				person = mailInfo.getFrom();
			}
			if (person == null || "ban@test.com".equals(person)) {
				person = "未填写";
			}
			holder.nameText.setText(person);
			if (mailInfo.isAttachmentFlag()) {
				holder.attachmentImage
						.setImageResource(R.drawable.icon_hasattachment);
			} else {
				holder.attachmentImage
						.setImageResource(R.drawable.icon_noattachment);
			}

			holder.sizeText.setText(mailInfo.getSize());
			holder.dateText.setText(StringUtil.parseMailDate(mailInfo
					.getSendDate()));
			holder.subjectText.setText(mailInfo.getSubject());

			// Unread rows use the unread icon, a blue bold name and bold text. Read rows pick the
			// icon from the mail type and reset every style, which recycled rows need.
			if (mailInfo.isUnread()) {
				holder.mailImage.setImageResource(R.drawable.icon_mail_unread);
				convertView
						.setBackgroundResource(R.drawable.bg_list_selector);
				holder.nameText.setTextColor(getResources().getColor(
						R.color.text_blue));
				holder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
				holder.subjectText.setTypeface(Typeface.DEFAULT_BOLD);
				holder.dateText.setTypeface(Typeface.DEFAULT_BOLD);
				holder.sizeText.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				if(mailInfo.getMailType().equals("2")){
					holder.mailImage.setImageResource(R.drawable.icon_mail_reply);
				} else if(mailInfo.getMailType().equals("3")) {
					holder.mailImage.setImageResource(R.drawable.icon_mail_forward);
				} else if(mailInfo.getMailType().equals("4")) {
					holder.mailImage.setImageResource(R.drawable.icon_mail_reply_forward);
				} else {
					holder.mailImage.setImageResource(R.drawable.icon_mail_readed);
				}
				convertView
				.setBackgroundResource(R.drawable.bg_list_readed_selector);
				holder.nameText.setTextColor(getResources().getColor(
						R.color.text_gray));
				holder.nameText.setTypeface(Typeface.DEFAULT);
				holder.subjectText.setTypeface(Typeface.DEFAULT);
				holder.dateText.setTypeface(Typeface.DEFAULT);
				holder.sizeText.setTypeface(Typeface.DEFAULT);
			}

			if (!editMode) {
				holder.checkMailBox.setVisibility(View.GONE);
			} else {
				holder.checkMailBox.setVisibility(View.VISIBLE);
			}
			// The old listener is detached before the checked state is restored; otherwise
			// setChecked would fire it for the previous mail and change the selection and the
			// unread count.
			holder.checkMailBox.setOnCheckedChangeListener(null);
			if (checkedMap.get(position)) {
				holder.checkMailBox.setChecked(true);
			} else {
				holder.checkMailBox.setChecked(false);
			}
			holder.checkMailBox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Checking adds the mail to the selection and counts it if unread;
							// unchecking removes it. The mark-read button follows the count, so
							// two unread mails checked and one unchecked leave it visible at a
							// count of 1.
							if (isChecked) {
								checkedMap.put(position, true);
								checkedMailInfos.add(mailInfo);
								if (mailInfo.isUnread()) {
									markRead.setVisibility(View.VISIBLE);
									unreadMail++;
								}
							} else {
								checkedMap.put(position, false);
								checkedMailInfos.remove(mailInfo);
								if (mailInfo.isUnread()) {
									unreadMail--;
								}
							}
							if (unreadMail == 0) {
								markRead.setVisibility(View.GONE);
							} else {
								markRead.setVisibility(View.VISIBLE);
							}
						}
					});
			return convertView;
		}

		/**
		 * Takes the given list object as is and redraws.
		 */
		public void setMailInfos(List<ListMailInfo> mailInfos) {
			this.showMailInfos = mailInfos;
			this.notifyDataSetChanged();
		}

		public void addMore(List<ListMailInfo> moreInfo) {
			if (null != showMailInfos) {
				showMailInfos.addAll(moreInfo);
				this.notifyDataSetChanged();
			}
		}

		/**
		 * Removes by index, not by mail.
		 */
		public void remove(int removeId) {
			if (null != showMailInfos) {
				showMailInfos.remove(removeId);
				this.notifyDataSetChanged();
			}
		}
	}

}
