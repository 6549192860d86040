/*
 * Checked exception the database helpers throw when no connection is open or an insert fails.
 */
package com.tellafen.mail.cache.db;

/**
 * 数据库异常类
 * 
 */
public class DBException extends Exception {
	public DBException(String detailMessage) {
		super(detailMessage);
	}

	public DBException(Throwable throwable) {
		super(throwable);
	}
}
