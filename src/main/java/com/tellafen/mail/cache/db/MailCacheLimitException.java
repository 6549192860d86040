/*
 * Checked exception, built from a message or a cause, named for exceeding the mail cache size
 * limit.
 */
package com.tellafen.mail.cache.db;

/**
 * 用户可用的邮件缓存总大小限制超出的异常类
 * 
 */
public class MailCacheLimitException extends Exception {
	public MailCacheLimitException(String detailMessage) {
		super(detailMessage);
	}

	public MailCacheLimitException(Throwable throwable) {
		super(throwable);
	}
}
