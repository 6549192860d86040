package com.tellafen.mail.server;

/**
 * A multipart upload that the client could not send again by itself; the caller may repeat it.
 */
public class NotRetryHttpException extends HttpException {

	public NotRetryHttpException() {
		super("请求无法重复发送");
	}
}
