/*
 * Names the unreadMail table and its mailID primary-key column, which DatabaseHelper.onCreate
 * creates.
 */
package com.tellafen.mail.cache.db;

/**
 * 数据库表unreadMail，以mailID作为主键，用来记录未读邮件的id
 * 
 */
public class UnreadMailDB
{
	public final static String TABLE_NAME = "unreadMail";
	public final static String ID="mailID";
}
