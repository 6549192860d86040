/*
 * Shows a company and a personal contact directory as a browsable tree of groups and contacts,
 * either just for viewing (fromFolderList) or for picking recipients who are returned to the
 * caller. A background task loads both trees, marks contacts passed in through the "emails" extra,
 * and flattens every contact into a set used by search. Each tab keeps its own stack of entered
 * groups; currentGroup and currentItems follow the top of the active stack, or its root when the
 * stack is empty, and the single ItemAdapter is refilled from currentItems after each change.
 * Selection flags live on the shared GroupInfo and UserEmailInfo objects, so group checks, contact
 * checks and the final result all read and write the same trees.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.controler.ContactsControler;
import com.tellafen.mail.mime.UserEmailInfo;
import com.tellafen.mail.server.HttpException;
import com.tellafen.mail.server.response.GroupInfo;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.BottomButton;
import com.tellafen.mail.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * List of Contacts Activity
 */
public class ListContactActivity extends MailBaseActivity {
	/**
	 * Rows shown right now. The adapter is given this same list, so refreshes clear and refill it
	 * in place. Null until the load task's onSuccess runs.
	 */
	private List<Object> currentItems;

	private ItemAdapter itemAdapter;

	/**
	 * Groups entered under the company tab; the top is the group on screen and an empty stack
	 * means its root. Created only in onSuccess when the company tree has subgroups or contacts,
	 * otherwise left null.
	 */
	private Stack<GroupInfo> publicStack;

	/**
	 * Same role for the personal tab; created only when personalGroup is non-null after loading.
	 */
	private Stack<GroupInfo> privateStack;

	private GroupInfo personalGroup;

	private GroupInfo companyGroup;

	private GroupInfo currentGroup;

	private ListView list;

	private BottomButton companyButton;

	private BottomButton personalButton;

	/**
	 * Picks which of the two stacks getCurrentStack returns, and which root is shown when that
	 * stack is empty.
	 */
	private boolean isCompany;

	/**
	 * Every contact of both trees, gathered recursively by initUserEmailSet; the search button
	 * scans only this set.
	 */
	private Set<UserEmailInfo> userEmailSet;

	/**
	 * When true, checkboxes are hidden and finishing goes straight to the base confirmQuit, with
	 * no result returned.
	 */
	private boolean fromFolderList;
	
	/**
	 * Contacts passed in through the "emails" extra. They preselect entries at load, and the
	 * contact checkbox listener adds to or removes from this list. It is created only when the
	 * activity has an intent.
	 */
	private List<UserEmailInfo> users;
	
	private RelativeLayout searchView;

	private ImageButton startSearchButton;

	private EditText searchText;
	
	private TextView emptyText;
	
	/**
	 * True while the list shows search hits instead of a group; the back key and confirmQuit use
	 * it to restore the group view first.
	 */
	private boolean isSearchResult;
	
	private LinearLayout bottomLayout;

	/**
	 * Set in onSaveInstanceState. onRestoreIfLogin reads the saved trees only when it is true, and
	 * otherwise clears both roots.
	 */
	private boolean isRestored;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.list_contact);
		list = (ListView) findViewById(R.id.contacts_list);
		searchView = (RelativeLayout) findViewById(R.id.searchtop);
		startSearchButton = (ImageButton) findViewById(R.id.bt_start_search);
		searchText = (EditText) findViewById(R.id.et_search);
		emptyText = (TextView) findViewById(R.id.tv_empty);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		companyButton = (BottomButton) findViewById(R.id.bt_company);
		personalButton = (BottomButton) findViewById(R.id.bt_personal);

	}

	@Override
	protected void initContent() {
		super.initContent();

		Intent intent = this.getIntent();
		if (intent != null) {
			this.fromFolderList = intent.getBooleanExtra("fromFolderList", false);
			this.users = new ArrayList<UserEmailInfo>();
			
			// Each element is cast to UserEmailInfo, so the caller must put only that type in the
			// array.
			Parcelable[] emails =intent.getParcelableArrayExtra("emails");
			if(emails!=null)
			{
				for(Parcelable e : emails)
				{
					this.users.add((UserEmailInfo)e);
				}
			}
		}
		
		// Tapping a group drills in: it is pushed on the active stack and its subgroups, then its
		// contacts, replace the rows before scrolling to the top. Tapping a contact flips its
		// checkbox, which fires the checkbox listener set in getView. In viewing mode the checkbox
		// is gone, so the tap does nothing.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = currentItems.get(position);

				if (item instanceof GroupInfo) {
					currentGroup = (GroupInfo) item;
					getCurrentStack().push(currentGroup);
					currentItems.clear();
					currentItems.addAll(ListContactActivity.this.getSubItems(currentGroup));
					itemAdapter.setItems(currentItems);
					itemAdapter.notifyDataSetChanged();
					list.setSelection(0);
				} else {
					ContactViewHolder holder = (ContactViewHolder) view.getTag();
					if (holder.checkBox.getVisibility() == View.VISIBLE) {
						
						holder.checkBox.setChecked(holder.checkBox.isChecked()? false:true);
					}
				}	
				
			}
		});
		
		startSearchButton.setOnClickListener(new View.OnClickListener() {
			
			
			// Search is a case-sensitive substring match on the name, or on the email when the
			// name does not match, over userEmailSet. An empty query matches every contact with a
			// non-null name or email. Hits come in HashSet order, groups are never hits, and the
			// search bar and tabs are hidden until back restores them.
			public void onClick(View v) {
				isSearchResult=true;
				currentItems.clear();
			
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				String searchStr =searchText.getText().toString();
				for(UserEmailInfo info:userEmailSet){
					if(info.getName()!=null && info.getName().contains(searchStr)){
						currentItems.add(info);
					}else if(info.getEmail()!=null && info.getEmail().contains(searchStr)){
						currentItems.add(info);
					}
				}
				if(currentItems!=null && currentItems.size()>0){
					emptyText.setVisibility(View.GONE);
				}else{
					emptyText.setVisibility(View.VISIBLE);
				}
				
				itemAdapter.setItems(currentItems);
				itemAdapter.notifyDataSetChanged();
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0); // 强制隐藏键盘
				searchView.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
			}
			
		});

		companyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				switchList(true);
			}

		});

		personalButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				switchList(false);
			}

		});

		// The title and right-button text depend on the mode; the right button opens the search
		// bar.
		if(this.fromFolderList)
			initTitle("通讯录", "返回", R.drawable.btn_search_selector, 0);
		else
			initTitle("选择联系人", "完成", R.drawable.btn_search_selector, 0);
		
		// The list, adapter, stacks and userEmailSet all exist only after this task's onSuccess,
		// so the handlers above depend on it having finished.
		TaskManager.getManager().trySubmitIfNotRunning(loadContactsTask);
	}
	
	@Override
	public void onRightBtnClicked() {
		// Opens the search bar with a slide-down animation; the back key closes it again.
		super.onRightTextClicked();

		searchView.setVisibility(View.VISIBLE);
		searchView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_down_in));


	}

	/**
	 * Fetches both trees off the UI thread, preselects the passed-in contacts, and builds the
	 * search set. An HttpException becomes error code 1, shown through showErrorTip; any other
	 * exception becomes code 0 and is shown as a toast with its message.
	 */
	Task loadContactsTask = new Task() {
		private ContactsControler controller = ContactsControler.getInstance(ListContactActivity.this);

		protected void onBegin() {
			startLoading("正在加载联系人，请稍候...");
		}

		protected int doBackground() throws Exception {
			int ret = RESULT_SUCCESS;
			try {
				companyGroup = controller.getPublicContacts();
				personalGroup = controller.getPrivateContacts();
				companyGroup.initSelection(users);
				personalGroup.initSelection(users);
				userEmailSet = new HashSet<UserEmailInfo>();
				initUserEmailSet(companyGroup);
				initUserEmailSet(personalGroup);
			}

			catch (HttpException e) {
				ret = RESULT_ERROR;
				publishError(1, "网络连接不可用，请检查网络");
			}

			catch (Exception e) {
				ret = RESULT_ERROR;
				publishError(0, e.getMessage());
			}
			return ret;
		}

		protected void onSuccess() {
			currentItems = new ArrayList<Object>();
			companyButton.setFocused(true);
			// The company tab is shown first when its root has any subgroup or contact. Otherwise
			// the personal tree is shown, the tabs are hidden, and publicStack stays null.
			if (companyGroup != null && (companyGroup.getGroups().isEmpty() == false || companyGroup.getContacts().isEmpty() == false)) {
				currentItems.clear();
				currentItems.addAll(ListContactActivity.this.getSubItems(companyGroup));
				publicStack = new Stack<GroupInfo>();
				currentGroup = companyGroup;
				isCompany = true;
			} else {
				currentItems.clear();
				currentItems.addAll(ListContactActivity.this.getSubItems(personalGroup));
				bottomLayout.setVisibility(View.GONE);
				currentGroup = personalGroup;
				isCompany = false;
			}

			// Without a personal tree the tabs are hidden, since switching to it would have no
			// stack.
			if (personalGroup != null) {
				privateStack = new Stack<GroupInfo>();
			}else{
				bottomLayout.setVisibility(View.GONE);
			}

			if (currentItems != null) {
				// The adapter wraps currentItems itself, so later clear/addAll calls on that list
				// are what it displays.
				itemAdapter = new ItemAdapter(currentItems);
				list.setAdapter(itemAdapter);
			} else {
				rightButton.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}
			stopLoading();
		}

		protected void onError(int error, String message) {
			stopLoading();
			switch (error) {
			case 1:
				showErrorTip(message);
				break;

			default:
				Toast.makeText(ListContactActivity.this, message, Toast.LENGTH_LONG).show();
				break;
			}
		}

	};

	/**
	 * Returns the stack of the active tab. This can be null for a tab whose stack was never
	 * created in onSuccess.
	 */
	private Stack<GroupInfo> getCurrentStack() {
		return (isCompany) ? publicStack : privateStack;
	}

	/**
	 * 切换公共通讯录/个人通讯录
	 */
	private void switchList(boolean isCompany) {
		// Each tab resumes where it was left: the top of its own stack, or its root when the stack
		// is empty. The rows are then rebuilt and scrolled to the top.
		this.isCompany = isCompany;
		if (isCompany) {
			companyButton.setFocused(true);
			personalButton.setFocused(false);
		} else {
			companyButton.setFocused(false);
			personalButton.setFocused(true);
		}
		if (getCurrentStack().isEmpty())
		{
			if(isCompany)
				currentGroup = companyGroup;
			else
				currentGroup = personalGroup;
		}
		else
		{
			currentGroup = getCurrentStack().peek();
		}

		currentItems.clear();
		currentItems.addAll(ListContactActivity.this.getSubItems(currentGroup));
		itemAdapter.setItems(currentItems);
		itemAdapter.notifyDataSetChanged();
		list.setSelection(0);
	}

	/**
	 * 返回上层目录
	 */
	public boolean goUpGroup() {
		// Pops the group on screen, then shows the new top, or the tab's root once the stack is
		// empty. Example: stack [A, B] showing B pops B and shows A; stack [A] pops A and shows
		// the root. It returns false at the root so onKeyDown can fall through to confirmQuit.
		if (getCurrentStack() == null || getCurrentStack().isEmpty())
			return false;
		currentGroup = getCurrentStack().pop();
		if (getCurrentStack().isEmpty()) {
			currentItems.clear();
			if (isCompany)
				currentGroup = companyGroup;
			else
				currentGroup = personalGroup;
		} else {
			currentGroup = getCurrentStack().peek();
		}

		currentItems.clear();
		currentItems.addAll(ListContactActivity.this.getSubItems(currentGroup));
		itemAdapter.setItems(currentItems);
		itemAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Recursive: adds this group's contacts, then walks every subgroup. Requires userEmailSet to
	 * be created first and group.getContacts() to be non-null.
	 */
	public void initUserEmailSet(GroupInfo group) {
		userEmailSet.addAll(group.getContacts());
		List<GroupInfo> subGroups = group.getGroups();
		if (subGroups != null && subGroups.size() > 0) {
			for (GroupInfo subGroup : subGroups) {
				initUserEmailSet(subGroup);
			}
		}

	}

	/**
	 * Rows list subgroups before contacts. Null lists are skipped and a null group yields an empty
	 * list.
	 */
	public List<Object> getSubItems(GroupInfo group) {
		List<Object> items = new ArrayList<Object>();
		if (group != null) {
			List<GroupInfo> groups = group.getGroups();
			if (groups != null)
				items.addAll(groups);
			List<UserEmailInfo> contacts = group.getContacts();
			if (contacts != null)
				items.addAll(contacts);

		}

		return items;
	}

	/**
	 * 判断组的 已选/全部
	 */
	private void getGroupCheckStatus(GroupInfo group, GroupCheckStatus status) {
		// Adds into status, walking contacts and then subgroups recursively. Example: two direct
		// contacts with one selected, plus a subgroup of three with none selected, gives 1/5. A
		// group named "个人通讯录" counts only its direct contacts, and group names must be non-null.
		if (group != null) {
			List<UserEmailInfo> users = group.getContacts();
			if (users != null) {
				for (UserEmailInfo user : users) {
					status.allCount++;
					Boolean selected = user.getSelected();
					if (selected != null && selected) {
						status.selectedCount++;
					}
				}
			}
			if(!group.getName().equals("个人通讯录")){
				List<GroupInfo> groups = group.getGroups();
				if (groups != null) {
					for (GroupInfo g : groups) {
						getGroupCheckStatus(g, status);
					}
				}	
			}
		}
	}

	/**
	 * Sets the flag on the group and on every subgroup and contact below it; it runs inside a
	 * background task started by a group checkbox.
	 */
	private void checkGroup(GroupInfo group, boolean checked) {
		if (group != null) {
			group.setSelected(new Boolean(checked));
			List<GroupInfo> gs = group.getGroups();
			if (gs != null) {
				for (GroupInfo g : gs) {
					checkGroup(g, checked);
				}
			}
			List<UserEmailInfo> us = group.getContacts();
			if (us != null) {
				for (UserEmailInfo u : us) {
					checkUser(u, checked);
				}
			}
		}
	}
	
	/**
	 * Sets this contact's flag, and when unchecking also clears equal entries in
	 * personalGroup.getAllUser(). In both cases the flag is copied onto every equal contact in the
	 * company tree, so one person in several groups shows the same state. Unchecking needs
	 * personalGroup to be non-null.
	 */
	private void checkUser(UserEmailInfo user,boolean checked){
		//个人通讯录取消
		user.setSelected(new Boolean(checked));
		if(!checked){
			for(int i=0;i<personalGroup.getAllUser().size();i++){
				if(user.equals(personalGroup.getAllUser().get(i))){
					personalGroup.getAllUser().get(i).setSelected((new Boolean(checked)));
				}
			}
		}
		
		
		//单位通讯录取消
		checkOtherGroup(companyGroup, user, checked);
	}
	/**
	 * Depth-first over the tree, subgroups before the group's own contacts, matching contacts by
	 * equals.
	 */
	private void checkOtherGroup(GroupInfo publicgroup,UserEmailInfo user,boolean checked){
		if(publicgroup!=null && user!=null){
			List<GroupInfo> gs = publicgroup.getGroups();
			if (gs != null) {
				for (GroupInfo g : gs) {
					checkOtherGroup(g, user, checked);
				}
			}
			List<UserEmailInfo> us = publicgroup.getContacts();
			if (us != null) {
				for (UserEmailInfo u : us) {
					if(user.equals(u)){
						u.setSelected(checked);
					}
				}
			}
		}
	}
	
	@Override
	protected void onRestoreIfLogin(Bundle savedInstanceState) {
		if (isRestored == false) {
			companyGroup = null;
			personalGroup = null;
		} else {
			companyGroup = savedInstanceState.getParcelable("publicGroup");
			personalGroup = savedInstanceState.getParcelable("privateGroup");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		isRestored = true;
		// The trees are saved as Parcelables under these keys, which onRestoreIfLogin reads back.
		outState.putParcelable("publicGroup", companyGroup);
		outState.putParcelable("privateGroup", personalGroup);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps out one layer at a time: first it closes an open search bar, then it leaves
		// search results for the current group, then it goes up one group, and at the root it
		// calls confirmQuit. The key is always consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchView.getVisibility() == View.VISIBLE) {
				searchView.setVisibility(View.GONE);
				searchView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));
			}
			else {
				if(isSearchResult){
					isSearchResult=false;
					currentItems.clear();
					currentItems.addAll(ListContactActivity.this.getSubItems(currentGroup));
					emptyText.setVisibility(View.GONE);
					itemAdapter.setItems(currentItems);
					itemAdapter.notifyDataSetChanged();
					// Tabs come back only when both tab stacks were created, matching the rule
					// applied at load.
					if(publicStack!=null && privateStack!=null)
						bottomLayout.setVisibility(View.VISIBLE);
				}else{
					if (goUpGroup() == false) {
						confirmQuit();
					}
				}

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void confirmQuit() {
		// Leaving search results here reshows the tabs only when the company tab is active. In
		// viewing mode the base class handles quitting. In picking mode the selected users are
		// returned under "emails" with RESULT_CANCELED; with nothing selected, a dialog asks
		// first, and confirming returns an intent without that extra.
		if(isSearchResult){
			isSearchResult=false;
			currentItems.clear();
			currentItems.addAll(ListContactActivity.this.getSubItems(currentGroup));
			emptyText.setVisibility(View.GONE);
			itemAdapter.setItems(currentItems);
			itemAdapter.notifyDataSetChanged();
			if(isCompany)
				bottomLayout.setVisibility(View.VISIBLE);
		}else{
			if(this.fromFolderList)
				super.confirmQuit();
			else
			{
				List<UserEmailInfo> selectedUsers = getSelectedUsers();
				if (selectedUsers != null	&& selectedUsers.size() > 0) {
					Intent intent = new Intent();					
					// Passed-in addresses found in neither tree are appended so they survive the
					// round trip, but only when at least one tree contact is selected.
					selectedUsers.addAll(getInputContact());
					intent.putExtra("emails", selectedUsers.toArray(new Parcelable[0]));
					setResult(RESULT_CANCELED, intent);
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("您还没有选择任何联系人，确认完成选择吗?");
					builder.setTitle("提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.removeExtra("emails");
							setResult(RESULT_CANCELED, intent);
							finish();
							overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		}
	}

	/**
	 * Gathers flagged users from both roots into one list through GroupInfo.getSelectedUsers; a
	 * null root is skipped.
	 */
	private List<UserEmailInfo> getSelectedUsers() {

		List<UserEmailInfo> selectedUsers = new ArrayList<UserEmailInfo>();
		if (companyGroup != null) {
			companyGroup.getSelectedUsers(selectedUsers);
		}
		if (personalGroup != null) {
			personalGroup.getSelectedUsers(selectedUsers);
		}
		return selectedUsers;
	}
	
	/**
	 * Keeps entries of users found in neither tree's getAllUser(). Both roots and users must be
	 * non-null.
	 */
	private List<UserEmailInfo> getInputContact(){
		List<UserEmailInfo> usersTemp = new ArrayList<UserEmailInfo>();
		List<UserEmailInfo> publicUser = companyGroup.getAllUser();
		List<UserEmailInfo> privateUser = personalGroup.getAllUser();
		
		for(UserEmailInfo info:users){
			if(!publicUser.contains(info) && !privateUser.contains(info))
				usersTemp.add(info);
		}
		
		return usersTemp;
	}

	/**
	 * Counter pair filled by getGroupCheckStatus and shown as selected/all in a group row.
	 */
	class GroupCheckStatus {

		public int allCount;

		public int selectedCount;
	}

	/**
	 * Row subviews are cached in the row's tag so recycled rows skip findViewById. onItemClick
	 * also reads this tag to reach the checkbox.
	 */
	static class ContactViewHolder {
		CheckBox checkBox;

		TextView name;

		TextView phone;

		TextView email;

		ImageButton callButton;
	}

	class ItemAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<Object> items;

		public ItemAdapter(List<Object> items) {
			this.items = items;
			inflater = getLayoutInflater();
		}

		public int getCount() {
			return this.items.size();
		}

		public Object getItem(int position) {
			return this.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The row is read from currentItems, the same list the adapter is given everywhere in this
		 * class.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_contact_item, null);
				holder = new ContactViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_contact);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
				holder.email = (TextView) convertView.findViewById(R.id.tv_email);
				holder.callButton = (ImageButton) convertView.findViewById(R.id.ib_call);
				convertView.setTag(holder);
			} else
				holder = (ContactViewHolder) convertView.getTag();

			final Object item = currentItems.get(position);

			// group
			if (item instanceof GroupInfo) {
				GroupInfo group = (GroupInfo) item;
				GroupCheckStatus status = new GroupCheckStatus();
				getGroupCheckStatus(group, status);
				holder.name.setTextColor(getResources().getColor(R.color.text_black));
				holder.name.setText(group.getName() + "(" + status.selectedCount + "/" + status.allCount + ")");
				holder.phone.setVisibility(View.GONE);
				holder.email.setVisibility(View.GONE);
				if (fromFolderList) {
					holder.checkBox.setVisibility(View.GONE);
					holder.callButton.setVisibility(View.INVISIBLE);
				}
				else {
					// The old listener is removed before setChecked, so restoring a recycled row's
					// state does not fire the previous row's listener and change its selection.
					holder.checkBox.setOnCheckedChangeListener(null);
					holder.callButton.setVisibility(View.GONE);
					// A group shows as checked when every counted contact is selected. 0/0 also
					// counts as checked, but such a checkbox is made invisible just below.
					if (status.selectedCount == status.allCount)
						holder.checkBox.setChecked(true);
					else
						holder.checkBox.setChecked(false);
					if (group.getName().equals("单位通讯录")||group.getName().equals("个人通讯录")||status.allCount == 0)
						holder.checkBox.setVisibility(View.INVISIBLE);
					else
						holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setTag(group);
					final ContactViewHolder holder1 = holder;
					holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
							final GroupInfo ginfo = (GroupInfo) buttonView.getTag();
							// Checking a group runs checkGroup in a background task behind a
							// loading message, then recounts and rewrites only this row's label.
							// Other rows pick up the change when they are redrawn.
							TaskManager.getManager().submit(new Task() {

								protected void onBegin() {
									startLoading("正在选择联系人");
								}

								protected int doBackground() throws Exception {
									int ret = RESULT_SUCCESS;
									try {
										checkGroup(ginfo, isChecked);
									}

									catch (Exception e) {
										ret = RESULT_ERROR;
										publishError(0,
												e.getMessage());
									}
									return ret;
								}

								protected void onSuccess() {
									GroupCheckStatus status = new GroupCheckStatus();
									getGroupCheckStatus(ginfo, status);
									holder1.name.setText(ginfo.getName() + "(" + status.selectedCount
											+ "/" + status.allCount + ")");
									stopLoading();
								}

								protected void onError(int error, String message) {
									Toast.makeText(ListContactActivity.this, message,
											Toast.LENGTH_LONG).show();
									stopLoading();
								}
							});

						}
					});
				}
			}
			// contact
			else if (item instanceof UserEmailInfo) {
				UserEmailInfo uinfo = (UserEmailInfo) item;
				holder.name.setText(uinfo.getName());
				holder.name.setTextColor(getResources().getColor(R.color.text_blue));
				if (!StringUtil.isNullOrEmpty(uinfo.getEmail())) {
					holder.email.setVisibility(View.VISIBLE);
					holder.email.setText("<" + uinfo.getEmail() + ">");
				} else
					holder.email.setVisibility(View.GONE);
				// The phone text and call button appear only for a non-empty cellphone.
				if (uinfo.getCellphone() == null || "".equals(uinfo.getCellphone())) {
					holder.phone.setVisibility(View.GONE);
					holder.callButton.setVisibility(View.GONE);
				} else {
					holder.phone.setText(uinfo.getCellphone());
					holder.phone.setVisibility(View.VISIBLE);
					holder.callButton.setVisibility(View.VISIBLE);
				}

				if (fromFolderList)
					holder.checkBox.setVisibility(View.GONE);
				else {
					holder.checkBox.setOnCheckedChangeListener(null);
					// In picking mode the call button is hidden even when a phone number exists.
					holder.callButton.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.VISIBLE);
					Boolean selected = uinfo.getSelected();
					if (selected != null && selected)
						holder.checkBox.setChecked(true);
					else
						holder.checkBox.setChecked(false);
					holder.checkBox.setTag(uinfo);
					// Toggling copies the flag through checkUser and keeps users in step, without
					// duplicates.
					holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							UserEmailInfo info = (UserEmailInfo) buttonView.getTag();
							checkUser(info,isChecked);
							if (isChecked) {
								if(!users.contains(info))
									users.add(info);
							} else {
								users.remove(info);
							}
						}
					});
				}
			}
			// The listener captures this binding's item, so a tap acts on the row last bound.
			// Group rows ignore it, and ACTION_DIAL only opens the dialer with the number filled
			// in.
			holder.callButton.setTag(convertView);
			holder.callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (item instanceof UserEmailInfo) {
						final UserEmailInfo uinfo = (UserEmailInfo) item;
						String cellphone = uinfo.getCellphone();
						if (cellphone != null && !"".equals(cellphone)) {
							Uri uri = Uri.parse("tel:" + uinfo.getCellphone());
							Intent intent = new Intent(Intent.ACTION_DIAL, uri);
							startActivity(intent);
						} else {
							Toast.makeText(mContext, "电话号码不存在", Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			return convertView;
		}

		/**
		 * Only swaps the stored reference; getView keeps reading currentItems, so both must be the
		 * same list.
		 */
		public void setItems(List<Object> items) {
			this.items = items;
		}
	}
}
