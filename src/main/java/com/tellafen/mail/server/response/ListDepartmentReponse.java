/*
 * Holds a list of ListDepartment entries. parse returns a new instance and rethrows any failure as
 * a ResponseDataException carrying the exception's message.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.List;

import org.json.JSONObject;

public class ListDepartmentReponse {
	
	private List<ListDepartment> list;

	public List<ListDepartment> getList() {
		return list;
	}

	public void setList(List<ListDepartment> list) {
		this.list = list;
	}
	
	public static ListDepartmentReponse parse(JSONObject obj) throws ResponseDataException {
		try {
			ListDepartmentReponse r = new ListDepartmentReponse();
			
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
}
