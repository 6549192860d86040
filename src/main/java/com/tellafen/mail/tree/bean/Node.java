package com.tellafen.mail.tree.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the tree: one annotated bean's id, parent id, label and data, with its place in the
 * tree.
 */
public class Node {
	private String id;
	private String pId;
	private String label;
	private Object data;
	private boolean expanded;
	private Node parent;
	private List<Node> children = new ArrayList<Node>();

	public Node(String id, String pId, String label, Object data) {
		this.id = id;
		this.pId = pId;
		this.label = label;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public String getpId() {
		return pId;
	}

	public String getLabel() {
		return label;
	}

	public Object getData() {
		return data;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public Node getParent() {
		return parent;
	}

	public List<Node> getChildren() {
		return children;
	}

	public void addChild(Node child) {
		child.parent = this;
		children.add(child);
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	/** 0 for a root */
	public int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	/** Shown when every node above it is expanded. */
	public boolean isVisible() {
		return parent == null || (parent.isExpanded() && parent.isVisible());
	}
}
