/*
 * Drives online certificate enrollment for a device. createCertRequest makes an RSA key pair in a
 * new container on the given device and returns a Base64 PKCS#10 request. installCertResponse
 * later installs the issued certificate, and an optional PFX, into that same container. The two
 * calls share currentDevice and currentContainer, so a request must be created before a response
 * is installed. These two methods do not throw; they record failures through the device manager's
 * setError and return null or do nothing. The other methods pass straight through to OnlineEnroll,
 * which throws OnlineException.
 */
package com.tellafen.crypto.enroll.webkit;

import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.webkit.WKCert;
import com.tellafen.crypto.webkit.WKDevice;

/***
 * WebKit 网络申请数字证书操作类
 *
 */
public class WKCertEnroll{
		
	private Context context;
	private WKDevice currentDevice;
	/**
	 * Set by createCertRequest and read by installCertResponse; while it is still null,
	 * installCertResponse treats the call as coming before any request.
	 */
	private Container currentContainer;
	private OnlineEnroll enroll;
	
	/** WebKit|证书申请：PKCS10 格式证书请求 */
	private final static String REQUEST_PKCS10 = "PKCS10";
	/** WebKit|证书申请：PKCS7及PFX 格式证书回应 */
	private final static String RESPONSE_PKCS7_A_PFX = "PKCS7_A_PFX";

	/**
	 * 构造函数
	 */
	public WKCertEnroll(Context context){
		this.context = context;
		this.enroll = new OnlineEnroll(this.context);
		this.currentContainer = null;		
	}
	
	/**
	 * 设置申请流程中的支付方式
	 * @param userName 客户申请证书的用户名
	 * @param planID 支付方式
	 * @throws OnlineException
	 */
	public void applyChargePlan(String userName, String planID) throws OnlineException{
		this.enroll.applyChargePlan(userName,planID);
	}
	
	/**
	 * 生成证书申请
	 * @param device 数字证书设备
	 * @param containerType 容器类型
	 * @param keyBits 密钥长度
	 * @param requestFormat 申请格式
	 * @param subjectDN 申请的主题信息
	 * @return 证书申请的Base64编码字符串
	 */
	public String createCertRequest(WKDevice device,String containerType,int keyBits,String requestFormat,String subjectDN){
		String request = null;
		
		// Stored before the try block so the catch can report errors through this device's
		// manager.
		this.currentDevice = device;		
		try{
			// A request is produced only for container type "RSA" with format "PKCS10"; every
			// other combination records an error and returns null.
			if(containerType.equals("RSA")){
				if(requestFormat.equals(REQUEST_PKCS10)){
					// The new container replaces any earlier one, so a later installCertResponse
					// targets the key pair from the most recent request.
					this.currentContainer = device.getDevice().createContainer(containerType);
					this.currentContainer.generateKeyPair(keyBits);
					PKCS10CertRequest req = new PKCS10CertRequest("SHA1WithRSA",subjectDN, null,null);
					req.generate(this.currentContainer);
					request = req.getPKCS10B64();
				}
				else{
					this.currentDevice.getManager().setError("不支持的证书请求格式："+requestFormat);
				}
			}
			else{
				this.currentDevice.getManager().setError("不支持的容器类型："+containerType);
			}
		}
		catch (Exception e) {
			this.currentDevice.getManager().setError(e.getMessage());
		}
		
		return request;
	}
	
	/**
	 * 将证书回应安装到WebKit设备
	 * @param responseFormat 证书回应格式
	 * @param response 证书回应,由证书的Base64字符串和PFX字符串组成，以|分隔
	 */
	public void installCertResponse(String responseFormat,String response){
		// Needs both the device and the container from createCertRequest; with no device there is
		// nowhere to report the error, so it just returns.
		if(this.currentContainer == null || this.currentDevice == null){
			if(this.currentDevice != null)
				this.currentDevice.getManager().setError("还没有生成证书请求");
			return;
		}
		try{
			if(responseFormat.equals(RESPONSE_PKCS7_A_PFX)){
				String certB64 = null;
				String pfxB64 = null;
				// The pipe is escaped because split takes a regex. "CERT|PFX" gives certB64 "CERT"
				// and pfxB64 "PFX". "CERT" alone leaves pfxB64 null, and three or more parts also
				// leave it null.
				String[] tmp = response.split("\\|");
				certB64 = tmp[0];
				if(tmp.length == 2)
					pfxB64 = tmp[1];
				PKCS7AndPFXCertResponse pkcsResponse = new PKCS7AndPFXCertResponse(this.currentDevice.getManager().getContext(),certB64,pfxB64,"123456");
				pkcsResponse.install(this.currentContainer);
			}
			else{
				this.currentDevice.getManager().setError("不支持的证书回应格式:"+responseFormat);
			}
		}
		catch (Exception e) {
			this.currentDevice.getManager().setError(e.getMessage());
		}
	}
	
	public void updateCert(WKCert cert, String key){
		
	}
	
	/**
	 * 获取对应userID的申请
	 * @param userId 客户申请证书的用户名
	 * @return 证书的申请列表
	 * @throws OnlineException
	 */
	public ApplyFormResponse getApplyForm(String userId, String start)throws OnlineException{
		ApplyFormResponse applyInfo = new ApplyFormResponse();
		applyInfo = this.enroll.getApplyForm(userId, start);
		return applyInfo;
	}
	
	/**
	 * 获取Apply的数据
	 * @param userId 客户申请证书的用户名
	 * @param start  对应ApplyID
	 * @return 证书请求模板中客户填写的信息名称 和 对应的信息值
	 */
	public ApplyDataResponse getApplyData(String userId, String start) throws OnlineException{
		ApplyDataResponse applyData = new ApplyDataResponse();
		applyData = this.enroll.getApplyData(userId,start);
		return applyData;
	}
	
	/***
	 * 新建本地RequestForm对象
	 * @param info 用户申请证书的信息
	 * @return 返回申请的ApplyID
	 */
	public String requestNew(RequestForm info) throws OnlineException{
		return this.enroll.requestNew(info);
	}
	
	/**
	 * 给指定mobile的手机获取验证码的接口
	 * @param mobile 手机号码
	 */
	public void getCheckCode(String mobile) throws OnlineException{
		this.enroll.getCkeckCode(mobile);
	}	
}
