/*
 * Feeds contact suggestions to a MultiAutoCompleteTextView and highlights the typed prefix in each
 * row. The filter runs performFiltering on a copy of the full contact list, keeping entries whose
 * name or address starts with the current token, ignoring case. publishResults then swaps the
 * visible list and records the lower-cased token, which getView uses to wrap the matching leading
 * characters in red HTML font tags.
 */
package com.tellafen.mail.controler;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.tellafen.mail.R;
import com.tellafen.mail.mime.UserEmailInfo;

import java.util.ArrayList;
import java.util.List;

public class MailArrayAdapter extends BaseAdapter implements Filterable{
	private Activity context;
	private MultiAutoCompleteTextView mainText;
	private List<UserEmailInfo> emails;
	/**
	 * Complete contact list kept for filtering; emails holds the currently shown subset and starts
	 * as the same list.
	 */
	private List<UserEmailInfo> allEmails;
	
	public MailArrayAdapter(Activity context, List<UserEmailInfo> emails,MultiAutoCompleteTextView m){
		super();
		this.context = context;
		this.emails = emails;
		this.allEmails = emails;
		this.mainText = m;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if(row == null)
			row = context.getLayoutInflater().inflate(R.layout.email_complete_list_item, null);
		
		UserEmailInfo info = emails.get(position);
		
		TextView v = (TextView)row.findViewById(R.id.emailText);
		
		// The prefix is the current token last passed to the filter. The substring calls are
		// guarded by startsWith, so pre.length() never exceeds the string length.
		String pre = mPrefix;
		String name = info.getName();
		String t = name;
		// The comparison ignores case, but the highlighted text keeps the original case: prefix
		// "li" and name "Lin" give "<font color='red'>Li</font>n".
		if(name.toLowerCase().startsWith(pre))
			t = "<font color='red'>"+name.substring(0,pre.length())+"</font>"+
			name.substring(pre.length());
			
		// Escaped angle brackets so Html.fromHtml shows them literally around the address, as in
		// "Lin <lin@x>".
		t = t+" &lt;";
		String email = info.getEmail();
		if(email.toLowerCase().startsWith(pre))
			t += "<font color='red'>"+email.substring(0,pre.length())+"</font>"+
			email.substring(pre.length());
		else
			t += email;
		
		t += "&gt;";
		
		v.setText(Html.fromHtml(t));

		return row;
	}

	@Override
	public int getCount() {
		return this.emails.size();
	}

	@Override
	public Object getItem(int position) {
		return emails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private Filter mFilter;
	private String mPrefix = "";
    private final Object mLock = new Object();
    
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }
    
	private class ArrayFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (prefix == null || prefix.length() == 0) {
            	List<UserEmailInfo> list;
            	synchronized (mLock) {
            		list = new ArrayList<UserEmailInfo>(allEmails);
            	}
            	results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                List<UserEmailInfo> values;
                synchronized (mLock) {
                    values = new ArrayList<UserEmailInfo>(allEmails);
                }

                final int count = values.size();
                final ArrayList<UserEmailInfo> newValues = new ArrayList<UserEmailInfo>();

                for (int i = 0; i < count; i++) {
                	UserEmailInfo value = values.get(i);
                	
                	String name = value.getName().toLowerCase();
                	String email = value.getEmail().toLowerCase();
                	
                    // A contact is added once even when both name and address match.
                    if (name.startsWith(prefixString)) {
                        newValues.add(value);
                    } else if(email.startsWith(prefixString)){
                        newValues.add(value);
                    }
                    
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			emails = (List<UserEmailInfo>) results.values;
			// A null constraint stores "" so getView's startsWith checks still work and every name
			// matches with no highlighted characters.
			mPrefix = constraint == null ? "" : constraint.toString().toLowerCase();
			// An empty result invalidates the list instead of only refreshing it.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

}
