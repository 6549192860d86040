/*
 * Describes one field of an application form: its two names, type, width, the isNULL flag and a
 * list of column values. Every field is set through plain setters and stays null until then.
 */
package com.tellafen.crypto.enroll.server.response;

import java.util.List;

/**
 * One field of the project's application form.
 */
public class ApplyForm {

	private String columnName;

	private String columnNameCN;

	private String columnType;

	private String columnWidth;

	/**
	 * isNULL is kept as a string in whatever form it was set.
	 */
	private String isNULL;

	/**
	 * This is a raw List, so the element type is not checked at compile time and readers must cast
	 * each entry.
	 */
	private List columnValues;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnNameCN() {
		return columnNameCN;
	}

	public void setColumnNameCN(String columnNameCN) {
		this.columnNameCN = columnNameCN;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(String columnWidth) {
		this.columnWidth = columnWidth;
	}

	public String getIsNULL() {
		return isNULL;
	}

	public void setIsNULL(String isNULL) {
		this.isNULL = isNULL;
	}

	public List getColumnValues() {
		return columnValues;
	}

	public void setColumnValues(List columnValues) {
		this.columnValues = columnValues;
	}
}
