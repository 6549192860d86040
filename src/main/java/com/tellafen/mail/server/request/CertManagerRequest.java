/*
 * Builds a query string for a certificate-management call. op picks the operation, and id and
 * enable qualify it. getParam serialises the current field values through BasicUrlParam.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class CertManagerRequest implements UrlParam {

	/**
	 * These are the values meant for op. op is 0 until setOp runs, and 0 matches none of them.
	 */
	public static final int LIST = 1;
	public static final int ENABLE = 2;
	public static final int DELETE = 3;

	private boolean enable;
	private int op;
	private Long id;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int getOp() {
		return op;
	}

	public void setOp(int op) {
		this.op = op;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("op", op);
		// id is a boxed Long so it can stay null, and then it is left out of the query. enable is
		// always sent and defaults to false.
		if (id != null) {
			param.addParam("id", id);
		}
		param.addParam("enable", enable);
		return param.getParam();
	}

}
