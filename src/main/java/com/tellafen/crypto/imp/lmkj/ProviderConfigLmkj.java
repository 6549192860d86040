/*
 * Holds the vendor settings for this driver: the name, device name and version that go to
 * ProviderConfig, plus an authorization code, an application name and a communication type.
 * Instances come from the constructor or from create, which reads them from a provider XML
 * element. ProviderLmkj reads communicateType to choose the transport and hands the authorization
 * code and application name to each device it lists.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

/**
 * 代表龙脉科技版本驱动的厂商配置
 *
 */
public class ProviderConfigLmkj extends ProviderConfig{
	private String authCode;//授权码
	private String appName;//授权的应用程序名称
	/**
	 * ProviderLmkj.initialize compares this with the exact strings "bluetooth" and "otg". Any
	 * other value skips transport setup, and a null value makes initialize fail through its
	 * exception handler.
	 */
	private String communicateType;//通信模式，手机和设备通信的方式，bluetooth：蓝牙通信 , otg：OTG通信
	
	/**
	 * SDK调用初始化函数时所用的授权码
	 * */
	public String getAuthCode() {
		return authCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	
	/**
	 * SDK调用初始化函数时所应用的程序名称
	 */
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	/**
	 * 手机设备和key通信的方式:bluetooth:蓝牙通信;otg:otg通信
	 */
	public String getCommunicateType() {
		return communicateType;
	}
	public void setCommunicateType(String communicateType) {
		this.communicateType = communicateType;
	}
	/**
	 * 获取厂商配置信息
	 * @param providerName
	 * @param usbVendorId
	 * @param authCode
	 * @param appName 
	 * @param communicateType 
	 */
	public ProviderConfigLmkj(String providerName,String usbVendorId,Version version,
			String authCode,String appName,String communicateType){
		super(providerName, usbVendorId, version);
		this.authCode = authCode;
		this.appName = appName ;
		this.communicateType = communicateType;
	}
	/**
	 * 从指定的xml节点上初始化本对象
	 * @param eProvider
	 * @throws CryptoConfigException
	 */
	public static ProviderConfigLmkj create(Element eProvider) throws CryptoConfigException{
		String providerName = ConfigUtil.getAttribute(eProvider, "name");
		// The deviceName attribute is what the parent constructor receives as usbVendorId.
		String usbVendorId = ConfigUtil.getAttribute(eProvider, "deviceName");
		Version version=Version.parse(ConfigUtil.getAttribute(eProvider, "version"));
		// The three SDK settings are read from the child element named default, not from the
		// provider element itself.
		Element e = ConfigUtil.childElement(eProvider, "default");
		String authCode=ConfigUtil.getAttribute(e, "authCode");
		String appName=ConfigUtil.getAttribute(e, "appName");
		String communicateType=ConfigUtil.getAttribute(e, "communicateType");
		return new ProviderConfigLmkj(providerName, usbVendorId,version,authCode,appName,communicateType);
	}
}
