/*
 * Holds the fields of a login submission and turns them into a URL-encoded form through getForm.
 * Callers fill the fields with setters, then getForm copies each one into a name/value pair named
 * after the field, in a fixed order, so the server gets nine pairs on every call. Only keyType is
 * passed through URLEncoder.encode before it is added; every other value goes in as set.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 登录
 */
public class LoginRequest implements UrlEncodedForm {

	
	/**
	 * Apart from keyType, these values are copied into the form unchanged and are not checked
	 * here.
	 */
	private String signCert;
	private String signature;
	private String cryptCert;
	private String deviceType;
	private String keyType;
	private String platform;
	private String apkVersion;
	//签名密钥版本
	private String keystoreVersion;
	
	//域名
	private String domain;
	
	public String getKeystoreVersion() {
		return keystoreVersion;
	}

	public void setKeystoreVersion(String keystoreVersion) {
		this.keystoreVersion = keystoreVersion;
	}

	public String getSignCert() {
		return signCert;
	}
	
	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	public String getCryptCert() {
		return cryptCert;
	}
	
	public void setCryptCert(String cryptCert) {
		this.cryptCert = cryptCert;
	}
	
	public String getDeviceType() {
		return deviceType;
	}
	
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	public String getKeyType() {
		return keyType;
	}
	
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	public String getApkVersion() {
		return apkVersion;
	}
	public void setApkVersion(String apkVersion) {
		this.apkVersion = apkVersion;
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public List<NameValuePair> getForm() throws HttpException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("signCert", signCert));
		param.add(new BasicNameValuePair("signature", signature));
		param.add(new BasicNameValuePair("cryptCert", cryptCert));
		param.add(new BasicNameValuePair("deviceType", deviceType));
		// The one-argument URLEncoder.encode uses the platform default charset and fails on null,
		// so keyType has to be set before getForm is called; a value such as "a b" is added as
		// "a+b".
		param.add(new BasicNameValuePair("keyType", URLEncoder.encode(keyType)));
		param.add(new BasicNameValuePair("platform", platform));
		param.add(new BasicNameValuePair("apkVersion", apkVersion));
		param.add(new BasicNameValuePair("keystoreVersion", keystoreVersion));
		param.add(new BasicNameValuePair("domain", domain));
		return param;
	}

}
