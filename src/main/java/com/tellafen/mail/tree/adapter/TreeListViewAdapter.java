/*
 * Turns annotated beans into Nodes, links each to its parent by id, and lays the tree out
 * depth-first in mAllNodes; mVisibleNodes is the part whose ancestors are all expanded and is all
 * the ListView sees. A tap on a row with children flips its flag, rebuilds mVisibleNodes and
 * redraws, and getView indents each subclass-made row by its depth.
 */
package com.tellafen.mail.tree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.tellafen.mail.tree.bean.Node;
import com.tellafen.mail.tree.bean.TreeNodeData;
import com.tellafen.mail.tree.bean.TreeNodeId;
import com.tellafen.mail.tree.bean.TreeNodeLabel;
import com.tellafen.mail.tree.bean.TreeNodePid;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list that shows beans as an expandable tree. Each bean gives its id, parent id, label and data
 * through fields annotated with TreeNodeId, TreeNodePid, TreeNodeLabel and TreeNodeData; a bean
 * whose parent id names no other bean is a root. Tapping a row with children opens or closes it.
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {

	/** indent of one level, in pixels */
	private static final int INDENT = 30;

	protected Context mContext;
	protected LayoutInflater mInflater;
	/** every node, parents before their children */
	private List<Node> mAllNodes = new ArrayList<Node>();
	/**
	 * Positions from getView and from clicks index into this list, so it must be rebuilt whenever
	 * an expanded flag changes.
	 */
	private List<Node> mVisibleNodes = new ArrayList<Node>();

	public TreeListViewAdapter(ListView tree, Context context, List<T> datas,
			int defaultExpandLevel) throws IllegalAccessException {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		// Every bean is keyed by id before any linking, so a child finds a parent listed after it;
		// with duplicate ids the later bean holds the key.
		Map<String, Node> byId = new HashMap<String, Node>();
		List<Node> nodes = new ArrayList<Node>();
		for (T data : datas) {
			Node node = toNode(data);
			nodes.add(node);
			byId.put(node.getId(), node);
		}
		List<Node> roots = new ArrayList<Node>();
		for (Node node : nodes) {
			Node parent = byId.get(node.getpId());
			// A parent id that matches no bean, or matches the node's own id, makes the node a
			// root.
			if (parent != null && parent != node) {
				parent.addChild(node);
			} else {
				roots.add(node);
			}
		}
		// Depth-first, so parents precede children; a node below defaultExpandLevel starts
		// expanded, so with 1 only roots are open and their children show.
		for (Node root : roots) {
			addInTreeOrder(root, defaultExpandLevel);
		}
		refreshVisibleNodes();

		tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Node node = mVisibleNodes.get(position);
				if (!node.isLeaf()) {
					node.setExpanded(!node.isExpanded());
					refreshVisibleNodes();
					notifyDataSetChanged();
				}
			}
		});
	}

	private Node toNode(T data) throws IllegalAccessException {
		String id = null;
		String pId = null;
		String label = null;
		Object value = null;
		for (Field field : data.getClass().getDeclaredFields()) {
			// setAccessible lets private fields be read; only the bean class's own declared fields
			// are scanned, and a missing annotation leaves that value null.
			field.setAccessible(true);
			if (field.getAnnotation(TreeNodeId.class) != null) {
				id = String.valueOf(field.get(data));
			} else if (field.getAnnotation(TreeNodePid.class) != null) {
				pId = String.valueOf(field.get(data));
			} else if (field.getAnnotation(TreeNodeLabel.class) != null) {
				label = (String) field.get(data);
			} else if (field.getAnnotation(TreeNodeData.class) != null) {
				value = field.get(data);
			}
		}
		return new Node(id, pId, label, value);
	}

	private void addInTreeOrder(Node node, int defaultExpandLevel) {
		mAllNodes.add(node);
		node.setExpanded(node.getLevel() < defaultExpandLevel);
		for (Node child : node.getChildren()) {
			addInTreeOrder(child, defaultExpandLevel);
		}
	}

	private void refreshVisibleNodes() {
		mVisibleNodes.clear();
		for (Node node : mAllNodes) {
			if (node.isVisible()) {
				mVisibleNodes.add(node);
			}
		}
	}

	@Override
	public int getCount() {
		return mVisibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Node node = mVisibleNodes.get(position);
		convertView = getConvertView(node, position, convertView, parent);
		// Padding is reset on every bind so recycled views get the right indent, for example 60
		// pixels at level 2.
		convertView.setPadding(node.getLevel() * INDENT, 3, 3, 3);
		return convertView;
	}

	public abstract View getConvertView(Node node, int position, View convertView, ViewGroup parent);
}
