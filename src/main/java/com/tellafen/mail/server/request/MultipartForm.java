package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 需要已multipart/form-data 提交表单的数据类的接口。
 */
public interface MultipartForm {

	/**
	 * 获取Multipart格式的表单数据。
	 * 
	 * @return Multipart格式的表单数据。
	 */
	MultipartEntity getForm() throws HttpException;
}
