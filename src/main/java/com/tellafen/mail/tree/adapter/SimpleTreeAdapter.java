/*
 * Binds one Node to a row: the parent adapter builds, orders and indents the nodes, and
 * getConvertView only fills a new or recycled view.
 */
package com.tellafen.mail.tree.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.mail.R;
import com.tellafen.mail.tree.bean.Node;

import java.util.List;

/**
 * Rows of R.layout.tree_item: the open/closed mark of a node with children, its label, and
 * whether it is still unread (a data count above 0).
 */
public class SimpleTreeAdapter<T> extends TreeListViewAdapter<T> {

	public SimpleTreeAdapter(ListView tree, Context context, List<T> datas,
			int defaultExpandLevel) throws IllegalAccessException {
		super(tree, context, datas, defaultExpandLevel);
	}

	@Override
	public View getConvertView(Node node, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated once and its three views are cached in a ViewHolder tag, so
		// recycled rows skip the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.tree_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.id_treenode_icon);
			holder.label = (TextView) convertView.findViewById(R.id.id_treenode_label);
			holder.state = (ImageView) convertView.findViewById(R.id.id_treenode_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (node.isLeaf()) {
			// INVISIBLE rather than GONE keeps the icon's space, so leaf labels line up with the
			// labels of nodes that have children.
			holder.icon.setVisibility(View.INVISIBLE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(node.isExpanded() ? R.drawable.tree_ex : R.drawable.tree_ec);
		}
		holder.label.setText(node.getLabel());
		// Data that is not an Integer, null included, counts as read; for example 3 shows the
		// unread mark and 0 the read one.
		boolean unread = node.getData() instanceof Integer && (Integer) node.getData() > 0;
		holder.state.setImageResource(unread ? R.drawable.icon_track_unread : R.drawable.icon_track_read);
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView label;
		ImageView state;
	}
}
