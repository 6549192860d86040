package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;

/**
 * 需要已 application/x-www-form-urlencoded 提交表单的数据类的接口。
 */
public interface UrlEncodedForm {

	/**
	 * 获取application/x-www-form-urlencoded格式的表单数据。
	 * 
	 * @return application/x-www-form-urlencoded格式的表单数据。
	 */
	List<NameValuePair> getForm() throws HttpException, JSONException ;
}
