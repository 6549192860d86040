package com.tellafen.crypto.enroll.server.request;

/** 
 * 服务类型
 */ 
public class BusinessType {

	/**
	 * 申请新证书
	 */
	public static String doNew = "04";

	/**
	 * 解锁
	 */
	public static String doUnlock = "00";

	/**
	 * 挂失
	 */ 
	public static String doLoss = "01";

	/**
	 * 解挂
	 */ 
	public static String doUnloss = "02";
	
	/**
	 * 吊销
	 */ 
	public static String doRevoke = "03";
	
	/**
	 * 延期
	 */ 
	public static String doPostpone = "05";

	/**
	 * 更新密钥
	 */ 
	public static String doReNew = "06";
	
	/**
	 * 补办
	 */ 
	public static String doRegain = "07";

}
