/*
 * Reads the new-mail and unread-mail counts from a JSON object into two ints.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import org.json.JSONObject;

public class NewMailResponse {
	
	
	private int newMailNum;

	private int unreadMailNum;
	
	public int getNewMailNum() {
		return newMailNum;
	}

	public void setNewMailNum(int newMailNum) {
		this.newMailNum = newMailNum;
	}

	public int getUnreadMailNum() {
		return unreadMailNum;
	}

	public void setUnreadMailNum(int unreadMailNum) {
		this.unreadMailNum = unreadMailNum;
	}

	public static NewMailResponse parse(JSONObject obj) throws ResponseDataException {
		try {
			NewMailResponse r = new NewMailResponse();
			// optInt falls back to 0 when a count is missing or not a number, so a sparse reply
			// gives zero counts instead of an exception.
			r.setNewMailNum(obj.optInt("newMailNum", 0));
			r.setUnreadMailNum(obj.optInt("unreadMailNum", 0));
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}

}
