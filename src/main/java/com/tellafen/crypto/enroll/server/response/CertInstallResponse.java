/*
 * Holds the certificates returned when the enrollment server answers a certificate install
 * request. parse reads the encryption certificate, the signing certificate and lrainfo from the
 * reply. msg and success are not read by parse and stay null unless a caller sets them.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.EnrollException;

import org.json.JSONObject;

public class CertInstallResponse {
	private String encryptCert;
	private String lrainfo;
	private String msg;
	private String signCert;
	private String success;
	
	/**
	 * 分析EnrollServer返回的证书安装结果
	 */
	public static CertInstallResponse parse(JSONObject json) throws EnrollException {
		CertInstallResponse response = new CertInstallResponse();
		// All three keys are required. If any is missing, getString throws and the error becomes
		// an EnrollException with only its message, so no partly filled response is returned.
		try {
			
			response.setEncryptCert(json.getString("encryptCert"));
			response.setSignCert(json.getString("signCert"));
			response.setLrainfo(json.getString("lrainfo"));
			
		} catch (Exception e) {
			throw new EnrollException(e.getMessage());
		}
		
		return response;
	}

	/**
	 * 加密证书
	 */
	public String getEncryptCert() {
		return encryptCert;
	}

	public String getLrainfo() {
		return lrainfo;
	}

	/**
	 * 错误信息
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * 签名证书
	 */
	public String getSignCert() {
		return signCert;
	}

	/**
	 * 是否成功
	 */
	public String getSuccess() {
		return success;
	}

	public void setEncryptCert(String encryptCert) {
		this.encryptCert = encryptCert;
	}

	public void setLrainfo(String lrainfo) {
		this.lrainfo = lrainfo;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	
}
