/*
 * Query parameters for /getApplyData.action, made up of an acceptance number plus a columnNames
 * value.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

public class GetApplyDataRequest implements UrlParam {

	private String acceptNo;
	
	private String columnNames;

	public String getAcceptNo() {
		return acceptNo;
	}
	
	public String getColumnNames() {
		return columnNames;
	}

	/**
	 * columnNames goes out as one encoded value; any separators inside it are percent-encoded like
	 * other text, e.g. a space becomes %20.
	 */
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("acceptno", acceptNo);
		urlParam.addParam("columnnames", columnNames);
		return urlParam.getParam();
	}
	
	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setColumnNames(String columnNames) {
		this.columnNames = columnNames;
	}

}
