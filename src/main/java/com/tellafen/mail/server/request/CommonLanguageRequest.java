/*
 * Models one of three operations: list all entries, save a text, or delete by id. Static factories
 * pick the operation, and the private constructor fixes the Type. getForm then maps that Type to
 * an op field plus the argument that operation needs.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class CommonLanguageRequest implements UrlEncodedForm {

	private CommonLanguageRequest(Type type) {
		this.type = type;
	}

	private Type type;
	/**
	 * ids is a list, but getForm reads only its first entry, and delete adds exactly one id.
	 */
	private List<Long> ids = new ArrayList<Long>();
	private String content = null;

	@Override
	public List<NameValuePair> getForm() throws HttpException, JSONException {

		List<NameValuePair> param = new ArrayList<NameValuePair>();

		// Example: delete(42L) yields op=delete and ids=42, add("hi") yields op=save and cont=hi,
		// and list() yields just op=all.
		switch (type) {
		case list:
			param.add(new BasicNameValuePair("op", "all"));
			break;
		case add:
			param.add(new BasicNameValuePair("op", "save"));
			param.add(new BasicNameValuePair("cont", content));
			break;
		case delete:
			param.add(new BasicNameValuePair("op", "delete"));
			param.add(new BasicNameValuePair("ids", String.valueOf(ids.get(0))));
			break;
		// Every Type constant has its own case, so this branch adds nothing.
		default:
			break;
		}

		return param;
	}

	public static CommonLanguageRequest list() {
		CommonLanguageRequest r = new CommonLanguageRequest(Type.list);
		return r;
	}

	public static CommonLanguageRequest delete(Long id) {
		CommonLanguageRequest r = new CommonLanguageRequest(Type.delete);
		r.ids.add(id);
		return r;
	}

	public static CommonLanguageRequest add(String content) {
		CommonLanguageRequest r = new CommonLanguageRequest(Type.add);
		r.content = content;
		return r;
	}

	public enum Type {
		list, add, delete
	}

}
