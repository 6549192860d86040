package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class ListMailRequest implements UrlParam {

	/**
	 * With no setters called, the query carries page=0, pageSize=10 and fid=0.
	 */
	private int page = 0;
	private int pageSize = 10;
	private String search = null;
	private int fid = 0;
	private boolean checkMail;
	private boolean isAdvSearch = false;
	private String searchPosition;
	private int timeSpan;
	private String todo = null;

	public String getTodo() {
		return todo;
	}

	public void setTodo(String todo) {
		this.todo = todo;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	/**
	 * unread is a boxed Boolean declared further down. It stays null until setUnread runs, and
	 * this getter reports null as false.
	 */
	public boolean isUnread() {
		return Boolean.TRUE.equals(unread);
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	/**
	 * Null means the filter was never set and keeps it out of the query. After a setter call the
	 * value is TRUE or FALSE, and it is sent either way.
	 */
	private Boolean unread;
	private Boolean attachment;

	public boolean isCheckMail() {
		return checkMail;
	}

	public void setCheckMail(boolean checkMail) {
		this.checkMail = checkMail;
	}

	public boolean isAdvSearch() {
		return isAdvSearch;
	}

	public void setAdvSearch(boolean isAdvSearch) {
		this.isAdvSearch = isAdvSearch;
	}

	public String getSearchPosition() {
		return searchPosition;
	}

	public void setSearchPosition(String searchPosition) {
		this.searchPosition = searchPosition;
	}

	public int getTimeSpan() {
		return timeSpan;
	}

	public void setTimeSpan(int timeSpan) {
		this.timeSpan = timeSpan;
	}

	public boolean isAttachment() {
		return Boolean.TRUE.equals(attachment);
	}

	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("page", page);
		param.addParam("pageSize", pageSize);
		if (search != null) {
			param.addParam("search", search);
		}
		param.addParam("fid", fid);
		param.addParam("checkMail", checkMail);
		param.addParam("isAdvSearch", isAdvSearch);
		if (searchPosition != null) {
			param.addParam("searchPosition", searchPosition);
		}
		// A timeSpan of 0 counts as unset and is left out, so a span of 0 is never sent.
		if (timeSpan != 0) {
			param.addParam("timeSpan", timeSpan);
		}
		if (unread != null) {
			param.addParam("unread", unread);
		}
		if (attachment != null) {
			param.addParam("attachment", attachment);
		}
		if (todo != null) {
			param.addParam("todo", todo);
		}
		return param.getParam();
	}

}
