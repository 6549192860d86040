/*
 * Holds named form items in two append-only lists, one of text values and one of file paths, and
 * answers lookups by key. Adding does not check for duplicates. Lookups scan in insertion order
 * and fall back to "" or 0 when the key is absent. keySet merges the keys of both lists.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestForm {

	public static final int STRINGITEM = 1;
	public static final int FILEITEM = 2;

	private List stringitems = new ArrayList();
	private List fileitems = new ArrayList();

	/**
	 * Appends a new item every time; a repeated key leaves both entries, and getFilePath returns
	 * the first one.
	 */
	public void SetFileItem(String itemKey, String filePath) throws FileNotFoundException {
		CertApplyFileItem item = new CertApplyFileItem();
		item.setItemKey(itemKey);
		item.setFilePath(filePath);
		fileitems.add(item);
	}

	public void SetStringItem(String itemKey, String itemVlaue) {
		CertApplyStringItem item = new CertApplyStringItem();
		item.setItemKey(itemKey);
		item.setItemValue(itemVlaue);
		stringitems.add(item);
	}

	/**
	 * Returns "" rather than null when no file item has the key.
	 */
	public String getFilePath(String key) {
		String strfilePath = "";
		for (int i = 0; i < fileitems.size(); i++) {
			CertApplyFileItem item = (CertApplyFileItem) fileitems.get(i);
			if (item.getItemKey().equals(key)) {
				strfilePath = item.getFilePath();
				break;
			}
		}
		return strfilePath;
	}

	/**
	 * Returns 0 when the key is absent. The file list is checked last, so a key present in both
	 * lists reports FILEITEM.
	 */
	public int getItemType(String key) {
		int type = 0;
		for (int i = 0; i < stringitems.size(); i++) {
			CertApplyStringItem item = (CertApplyStringItem) stringitems.get(i);
			if (item.getItemKey().equals(key)) {
				type = STRINGITEM;
			}
		}

		for (int i = 0; i < fileitems.size(); i++) {
			CertApplyFileItem item = (CertApplyFileItem) fileitems.get(i);
			if (item.getItemKey().equals(key)) {
				type = FILEITEM;
			}
		}
		return type;
	}

	/**
	 * Example: SetStringItem("a","1") then SetStringItem("a","2") makes this return "1", the first
	 * match.
	 */
	public String getStringItem(String key) {
		String str = "";
		for (int i = 0; i < stringitems.size(); i++) {
			CertApplyStringItem item = (CertApplyStringItem) stringitems.get(i);
			if (item.getItemKey().equals(key)) {
				str = item.getItemValue();
				break;
			}
		}
		return str;
	}

	/**
	 * The HashSet drops duplicates, so a key used in both lists, or used twice, appears once.
	 */
	public Set keySet() {
		Set keySet = new HashSet();
		for (int i = 0; i < stringitems.size(); i++) {
			CertApplyStringItem item = (CertApplyStringItem) stringitems.get(i);
			keySet.add(item.getItemKey());
		}
		for (int i = 0; i < fileitems.size(); i++) {
			CertApplyFileItem item = (CertApplyFileItem) fileitems.get(i);
			keySet.add(item.getItemKey());
		}
		return keySet;
	}

}
