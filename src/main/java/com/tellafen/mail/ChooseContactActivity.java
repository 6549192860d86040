/*
 * Screen that shows and edits the recipients of one address field, named by the target extra, and
 * hands the list back to its caller. Addresses arrive as UserEmailInfo parcelables, and picking
 * more is delegated to ListContactActivity, whose result replaces the whole list. The users list
 * is the single store and the ArrayAdapter is built over it. For that reason removeDuplicate,
 * clear and remove edit it in place rather than replacing it. Leaving through confirmQuit returns
 * the list and target with result code 3.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.mail.mime.UserEmailInfo;
import com.tellafen.mail.ui.BottomButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChooseContactActivity extends MailBaseActivity {
	
	private List<UserEmailInfo> users;
	private ItemAdapter itemAdapter;
	private ListView list;
	
	private BottomButton confirmButton;
	private BottomButton clearButton;
	
	private String target;
	/**
	 * True when the screen was opened with no addresses. In that case the picker opens at once and
	 * this screen closes as soon as the picker returns.
	 */
	boolean fromEmpty;
	
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.choose_contact);
		initTitle("\u8054\u7cfb\u4eba\u5217\u8868", "\u5b8c\u6210", R.drawable.btn_add_selector, 0);
		
		list = (ListView) findViewById(R.id.contacts_list);
		
		confirmButton = (BottomButton) findViewById(R.id.bt_confirm);
		clearButton = (BottomButton) findViewById(R.id.bt_clear);
	}
	
	@Override
	protected void initContent() {
		super.initContent();
		Intent intent = this.getIntent();
		if(intent != null){
			target = intent.getStringExtra("target");
			// A missing or empty target defaults to to.
			if(target == null || "".equals(target)){
				target = "to";
			}
			Parcelable[] emails = intent.getParcelableArrayExtra("emails");
			users = new ArrayList<UserEmailInfo>();
			if((emails != null) && (emails.length > 0)){
				fromEmpty = false;
				for(Parcelable e : emails) {
					users.add((UserEmailInfo) e);
				}
				users = removeDuplicate(users);
			}else{
				fromEmpty = true;
				Intent listIntent = new Intent(mContext, ListContactActivity.class);
				// users is still empty here, so the picker starts with nothing preselected.
				listIntent.putExtra("emails", users.toArray(new Parcelable[]{}));
				startActivityForResult(listIntent, 0);
			}
		}
		itemAdapter = new ItemAdapter();
		list.setAdapter(itemAdapter);
		
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmQuit();
			}
		});
		
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears through the adapter, which empties the shared users list and refreshes
				// the rows.
				itemAdapter.clear();
			}
		});
	}
	
	@Override
	public void onRightBtnClicked() {
		Intent intent = new Intent(mContext, ListContactActivity.class);
		intent.putExtra("emails", users.toArray(new Parcelable[]{}));
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			// A null result means the picker returned no data. The screen closes then only if it
			// has no recipients; otherwise the current list stays.
			if ((users == null) || (users.size() <= 0)) {
				confirmQuit();
			}
		} else {
			Parcelable[] emails = data.getParcelableArrayExtra("emails");
			// The picker's selection replaces the current list rather than adding to it. Clearing
			// users in place keeps the adapter bound to the same list.
			users.clear();
			if (emails != null) {
				for(Parcelable e : emails) {
					UserEmailInfo user = (UserEmailInfo)e;
					users.add(user);
				}
				users = removeDuplicate(users);
				itemAdapter.notifyDataSetChanged();
			}
			// When opened empty, the screen only wraps the picker, so it returns right away. It
			// also returns if the picked list ended up empty.
			if (fromEmpty || (users == null) || (users.size() <= 0)) {
				confirmQuit();
			}
		}
	}
	
	protected void onRestoreIfLogin(Bundle savedInstanceState){
		// Refills users from the array that onSaveInstanceState stored under the key users.
		Parcelable[] savedUsers = savedInstanceState.getParcelableArray("users");
		for(Parcelable user : savedUsers){
			users.add((UserEmailInfo)user);
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArray("users", users.toArray(new Parcelable[]{}));
	}
	
	@Override
	protected void confirmQuit() {
		Intent intent = new Intent();
		intent.putExtra("emails", users.toArray(new Parcelable[]{}));
		intent.putExtra("target", target);
		// Result code 3 carries the list under emails and the field name under target.
		this.setResult(3, intent);
		this.finish();
	}
	
	class ItemAdapter extends ArrayAdapter<UserEmailInfo> {
		public ItemAdapter() {
			super(ChooseContactActivity.this, R.layout.choose_contact_item, users);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			View row;
			if (convertView == null) {
				row = getLayoutInflater().inflate(R.layout.choose_contact_item, null);
				holder = new ContactViewHolder();
				holder.user = (TextView)row.findViewById(R.id.tv_name);
				holder.email = (TextView)row.findViewById(R.id.tv_email);
				holder.deleteButton = (ImageButton)row.findViewById(R.id.ib_delete);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ContactViewHolder) row.getTag();
			}
			UserEmailInfo info = users.get(position);
			holder.user.setText(info.getName());
			holder.email.setText("<" + info.getEmail() + ">");
			// Rows are recycled, so the position tag is rewritten on every bind and read back at
			// click time, keeping it matched to the item the row now shows.
			holder.deleteButton.setTag(new Integer(position));
			holder.deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer position = (Integer) view.getTag();
					ItemAdapter.this.remove(users.get(position));
					// the adapter shares the users list; this is remove(Object)
					users.remove(position);
				}
			});
			return row;
		}
	}
	
	static class ContactViewHolder {
		public TextView user;
		public TextView email;
		public ImageButton deleteButton;
	}
	
	private List<UserEmailInfo> removeDuplicate(List<UserEmailInfo> list){
		// Removes duplicates by UserEmailInfo's equals and hashCode through a HashSet, so the
		// resulting order follows the set's iteration order rather than the input order. It
		// refills and returns the same list object, which keeps the adapter bound to it.
		HashSet<UserEmailInfo> set = new HashSet<UserEmailInfo>(list);
		list.clear();
		list.addAll(set);
		return list;
	}
	
}
