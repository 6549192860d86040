package com.tellafen.mail.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 用于支持 HTTP 请求URL中带参数的数据类的接口。
 */
public interface UrlParam {

	/**
	 * 获取HTTP 请求URL中的参数字串。
	 * 
	 * @return HTTP 请求URL中的参数字串。
	 */
	String getParam() throws UnsupportedEncodingException;
}
