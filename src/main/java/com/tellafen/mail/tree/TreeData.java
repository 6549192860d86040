package com.tellafen.mail.tree;

import com.tellafen.mail.tree.bean.TreeNodeData;
import com.tellafen.mail.tree.bean.TreeNodeId;
import com.tellafen.mail.tree.bean.TreeNodeLabel;
import com.tellafen.mail.tree.bean.TreeNodePid;

/**
 * One entry of a mail's trace: the tree adapters read its fields by their annotations.
 */
public class TreeData {
	@TreeNodeId
	private String id;
	@TreeNodePid
	private String pId;
	@TreeNodeLabel
	private String label;
	/** the unread count */
	@TreeNodeData
	private int data;

	public TreeData(String id, String pId, String label) {
		this.id = id;
		this.pId = pId;
		this.label = label;
	}

	public void setData(int data) {
		this.data = data;
	}
}
