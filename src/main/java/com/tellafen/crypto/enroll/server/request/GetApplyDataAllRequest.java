/*
 * Query parameters for /getApplyDataAll.action, keyed by acceptance number.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

/**
 * /getApplyDataAll.action?acceptno=xxx
 * 根据受理编号返回申请时的表单信息
 */
public class GetApplyDataAllRequest implements UrlParam {

	private String acceptNo;
	
	public String getAcceptNo() {
		return acceptNo;
	}
	
	/**
	 * Example: acceptNo "123" gives "?acceptno=123", while a null value gives "" and sends the
	 * bare path.
	 */
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam urlParam = new BasicUrlParam();
		urlParam.addParam("acceptno", acceptNo);
		return urlParam.getParam(); 
	}
	
	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}
	
}
