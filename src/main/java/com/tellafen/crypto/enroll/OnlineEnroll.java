/*
 * Wraps the online certificate enrollment service in one object. Most public methods build a
 * request, send it through the EnrollClient obtained for the stored context and URL, and rethrow
 * the client's checked exceptions as OnlineException carrying only their message. The request*
 * methods tag a caller's RequestForm with a business type and upload it as a multipart form,
 * getting back an accept number. The do* methods then run the matching flow for that accept
 * number: check the code, prepare or verify a key container or device, ask the server to install,
 * apply what it returns, and report success through the install callback. The container field
 * holds whatever container the last doNew, doRegain, doRenew or doPostpone call used.
 */
package com.tellafen.crypto.enroll;

import android.content.Context;
import android.os.Handler;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.alipay.MAliPay;
import com.tellafen.crypto.enroll.alipay.Result;
import com.tellafen.crypto.enroll.alipay.ResultDataParseException;
import com.tellafen.crypto.enroll.server.EnrollClient;
import com.tellafen.crypto.enroll.server.EnrollException;
import com.tellafen.crypto.enroll.server.RetryFailedException;
import com.tellafen.crypto.enroll.server.ServerCodeException;
import com.tellafen.crypto.enroll.server.ServerException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertRequestGenerateException;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertResponseInstallException;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.enroll.server.response.SignCertAndEncryptCertResponse;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

public class OnlineEnroll {
	/**
	 * Value sent as the sign algorithm in every CertInstallRequest built here; all four install
	 * flows use it.
	 */
	private static final String RSA = "0";
	private static final String SM2 = "1";
	/**
	 * Charset for the string parts of the multipart body built in certApply, so non-ASCII form
	 * values are encoded as UTF-8.
	 */
	private static final Charset Encoding = Charset.forName("UTF-8");
	
	/**
	 * Base address; the one-argument constructor appends "/interface" to it, while the
	 * two-argument constructor uses its url exactly as passed, with no suffix.
	 */
	public static final String DEFAULT_ONLINE_URL = "http://enroll-online.example:9001/Enroll";
	
	/**
	 * Result of getStatus: server codes "0" to "3" map in order to UnPay, WaitForCheck, UnInstall
	 * and Completed, and any other code stays Unknown.
	 */
	public static enum OnlineStatus{
		Unknown,
		UnPay,
		WaitForCheck,
		UnInstall,
		Completed,
	};
	
	/**
	 * Shared across calls: doNew, doRegain and doRenew overwrite it with a newly created
	 * container, and doPostpone with the caller's container, so it always reflects the most recent
	 * of those calls.
	 */
	private Container container;
	private Context context;
	/**
	 * Passed with context to EnrollClient.getInstance on every server call, and to MAliPay.pay in
	 * alipay.
	 */
	private String onlineUrl ;
	
	/**
	 * Uses DEFAULT_ONLINE_URL plus "/interface" as the service endpoint.
	 */
	public OnlineEnroll(Context context){
		this.context = context;
		onlineUrl = DEFAULT_ONLINE_URL + "/interface";
	}
	
	/**
	 * The url is stored unchanged; callers must include any path suffix themselves.
	 */
	public OnlineEnroll(Context context, String url){
		this.onlineUrl = url;
		this.context = context;
	}
	
	/**
	 * 内部封装接口
	 * 
	 * @param requestForm 
	 * @return
	 * @throws OnlineException
	 */
	private CertApplyResponse certApply(RequestForm requestForm) throws OnlineException {
		// Placeholder only; it is replaced by the client's response or the method exits by
		// throwing.
		CertApplyResponse certApplyResponse = new CertApplyResponse();
		// Every stream opened for a file part is kept here so the finally block can close it, even
		// when a later file fails to open.
		List<FileInputStream> fileStreams = new ArrayList<FileInputStream>();
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			// Parts are added in the key set's iteration order; each key becomes the part name.
			for (String key : (Set<String>) requestForm.keySet()) {
				// 类型1为字符串项，其余为文件项
				if(requestForm.getItemType(key) == 1){
					reqEntity.addPart(key, new StringBody(requestForm.getStringItem(key), Encoding));
				} else{
					// For non-string items the form supplies a local path; a missing file raises
					// FileNotFoundException, which is wrapped below.
					File file = new File(requestForm.getFilePath(key));
					FileInputStream fileStream = new FileInputStream(file);
					// Registered before addPart so the stream is closed in finally even if adding
					// the part or sending fails.
					fileStreams.add(fileStream);
					reqEntity.addPart(key, new InputStreamBody(fileStream, key));
				}
			}
			// The streams must stay open until this send completes, which is why closing is
			// deferred to finally.
			certApplyResponse = (EnrollClient.getInstance(context,onlineUrl)).certApply(reqEntity);//发送信息
		} catch (OnlineException e) {
			// An OnlineException from the client is passed on unchanged instead of being wrapped
			// again.
			throw e;
		} catch (RetryFailedException e) {
			// The client's exception types are each turned into an OnlineException holding only
			// the original message; the cause itself is not attached.
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (FileNotFoundException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} finally {
			// Runs on success and on every failure path; an IOException while closing one stream
			// is ignored so the remaining streams still get closed.
			for (FileInputStream fileStream : fileStreams) {
				try {
					fileStream.close();
				} catch (IOException e) {
				}
			}
		}
		return certApplyResponse;
	}
	
	/**
	 * 内部封装接口
	 * 
	 * @param certInstallRequest
	 * @return
	 * @throws OnlineException
	 */
	private CertInstallResponse certInstall(CertInstallRequest certInstallRequest) throws OnlineException {
		// Sends a prepared install request and returns the server's response; doNew, doRegain,
		// doRenew and doPostpone all go through here.
		CertInstallResponse certInstallResponse=new CertInstallResponse();
		try {
			
			// Client failures of the four caught types reach callers as OnlineException with the
			// original message only.
			certInstallResponse = (EnrollClient.getInstance(context,onlineUrl)).certInstall(certInstallRequest);
		} catch (UnsupportedEncodingException e) {
			 OnlineException onlineException=new OnlineException();
				onlineException.setDetailMessage(e.getMessage());
				throw onlineException;
		} catch (EnrollException e) {
			 OnlineException onlineException=new OnlineException();
				onlineException.setDetailMessage(e.getMessage());
				throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}

		return certInstallResponse;
	}
	
	/**
	 * 内部封装接口
	 * 
	 * @param acceptNoQueryRequest
	 * @return
	 * @throws OnlineException
	 */
	public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest acceptNoQueryRequest) throws OnlineException {
		// Placeholder, overwritten by the client result or abandoned when an exception is thrown.
		AcceptNoQueryResponse acceptNoQueryResponse=new AcceptNoQueryResponse();
		try {
			acceptNoQueryResponse = (EnrollClient.getInstance(context,onlineUrl)).acceptNoQuery(acceptNoQueryRequest);
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (HttpException e) {
			// Unlike the other wrappers, this query can also raise HttpException, which is mapped
			// the same way.
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
		return acceptNoQueryResponse;
	}

	/**
	 * 内部封装接口
	 * 
	 * @param request
	 * @return
	 * @throws OnlineException
	 */
	public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(AcceptNoQueryBySerialRequest request)throws OnlineException {
		AcceptNoQueryBySerialResponse acceptNoQueryBySerialResponse=new AcceptNoQueryBySerialResponse();
		try {
			// Looks up the accept number by serial through the client; errors are wrapped as in
			// the other wrappers.
			acceptNoQueryBySerialResponse = (EnrollClient.getInstance(context,onlineUrl)).acceptNoQueryBySerial(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
		return acceptNoQueryBySerialResponse;
	}

	/**
	 * 内部封装接口
	 * 
	 * @param handler
	 * @param body
	 * @param price
	 * @param cost
	 * @return
	 * @throws OnlineException
	 */
	public Result alipay(Handler handler, String body, float price, float cost) throws OnlineException{
		try {
			// A new MAliPay is built per call with the caller's handler, so payment results are
			// delivered through that handler.
			MAliPay aliPay = new MAliPay(context, handler);
			return aliPay.pay(onlineUrl , body, price, cost);
		} catch (ResultDataParseException e1) {
			OnlineException onlineException=new OnlineException();
			// The detail message joins getMessage and getLocalizedMessage back to back with no
			// separator.
			onlineException.setDetailMessage(e1.getMessage()+e1.getLocalizedMessage());
			throw onlineException;
		}
	}
	
	/**
	 * 申请收费方案
	 * 
	 * @param acceptNo 受理号
	 * @param planID 收费方案编号
	 * @throws OnlineException
	 */
	public void applyChargePlan(String acceptNo, String planID) throws OnlineException{
		try {
			// Links the accept number to the chosen charge plan on the server; nothing is
			// returned, and success is signalled by the absence of an exception.
			ApplyChargePlanRequest applyChargePlanRequest = new ApplyChargePlanRequest();
			applyChargePlanRequest.setAcceptNo(acceptNo);
			applyChargePlanRequest.setPlanID(planID);
			EnrollClient enrollClient = EnrollClient.getInstance(context, onlineUrl);
			// The client result is not inspected; a rejection must surface as one of the
			// exceptions below.
			enrollClient.chargePlanApply(applyChargePlanRequest);
		} catch (OnlineException e) {
			// OnlineException from the client propagates as is; only the other types are
			// converted.
			throw e;
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e2) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e2.getMessage());
			throw onlineException;
		} catch (ServerCodeException e1) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e1.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
	}

	/**
	 * 下载证书
	 * 
	 * @param acceptNo 受理号
	 * @param checkCode 验证码
	 * @param signPassword 签名密码
	 * @throws OnlineException
	 * @throws CertResponseInstallException	 
	 */
	public void certDownload(String acceptNo, String checkCode, String signPassword) throws OnlineException, CertResponseInstallException{
		
	}
	
	/**
	 * 证书安装结果报告接口
	 * 
	 * @param certInstallCallBackRequest
	 * @throws OnlineException
	 */
	public void certInstallCallBack(CertInstallCallBackRequest certInstallCallBackRequest) throws OnlineException {
		try {
			// Reports an install outcome for an accept number; the do* flows call it last, with
			// isSuccess "1" and an empty error message, only after their local step succeeded.
			EnrollClient.getInstance(context,onlineUrl).certInstallCallBack(certInstallCallBackRequest);
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}

	}
	
	/**
	 * 验证验证码接口
	 * 
	 * @param acceptNo 受理号
	 * @param checkCode 验证码
	 * @throws OnlineException
	 */
	public void certInstallCheck(String acceptNo, String checkCode) throws OnlineException {
		try {
			// Asks the server to validate the check code for the accept number; a wrong code shows
			// up only as an OnlineException, since nothing is returned.
			CertInstallCheckRequest certInstallCheckRequest = new CertInstallCheckRequest();
			certInstallCheckRequest.setAcceptNo(acceptNo);
			certInstallCheckRequest.setCheckCode(checkCode);
			// doNew, doRenew, doPostpone and doUnlock call this first, so a rejected code stops
			// them before any container or password is touched.
			EnrollClient.getInstance(context,onlineUrl).certInstallCheck(certInstallCheckRequest);
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}

	}
	
	/**
	 * 执行新办
	 * 
	 * @param acceptNo 受理号
	 * @param device  Device对象
	 * @param signPassword 验证码
	 * @param commonName 通用名
	 * @throws OnlineException
	 * @throws CertRequestGenerateException
	 * @throws CertResponseInstallException
	 */
	public void doNew(String acceptNo, Device device, String signPassword, String commonName) throws OnlineException, CertRequestGenerateException, CertResponseInstallException {
		try {
			// Runs before createContainer so that a bad code leaves the device unchanged; here the
			// signPassword argument is what is sent as the check code.
			certInstallCheck(acceptNo , signPassword);
			// Creates a fresh container on the device and stores it in the shared field, replacing
			// any container held from an earlier call.
			container = device.createContainer("RSA");			
			// Generates a 2048-bit key pair inside the container; the CSR below is built from this
			// key, so this must come first.
			container.generateKeyPair(2048);
			CertInstallRequest request = new CertInstallRequest();
			request.setAcceptNo(acceptNo);
			request.setCheckCode(signPassword);
			request.setCertType("1");
			request.setKeyType("123");
			// Certificate type, key type and sign algorithm are fixed literals; the same values
			// appear in every install flow here.
			request.setSignAlgorithm(RSA);
			// The subject is built by plain concatenation, so commonName "test" gives
			// "CN=test,C=CN".
			String reqIndex ="CN=" + commonName + ",C=CN";
			PKCS10CertRequest pKCS10CertRequest = new PKCS10CertRequest("SHA1WithRSA" , reqIndex, null, null);
			// Signs the request with the new container's key, then its Base64 form goes into
			// certReq for the server.
			pKCS10CertRequest.generate(container);
			request.setCertReq(pKCS10CertRequest.getPKCS10B64());
			// Server call; any failure surfaces as OnlineException and the callback below is never
			// sent.
			CertInstallResponse response = certInstall(request);
			// The pipe is escaped because split takes a regex; "A|B" yields ["A", "B"]. A value
			// with fewer than two fields throws ArrayIndexOutOfBoundsException, which is not
			// caught here.
			String[] lrainfo = response.getLrainfo().split("\\|");
			// The first and second fields of lrainfo are handed over with a fixed literal as the
			// last argument, the same one used by doRegain and doRenew.
			PKCS7AndPFXCertResponse pKCS7AndPFXCertResponse = new PKCS7AndPFXCertResponse(context, lrainfo[0], lrainfo[1], "123456");
			// Installs the returned certificate material into the container created above; a
			// CertResponseInstallException here skips the callback and reaches the caller
			// unchanged.
			pKCS7AndPFXCertResponse.install(container);
			// Reached only after installation succeeded, so the server is told of success only for
			// completed installs.
			CertInstallCallBackRequest certInstallCallBackRequest = new CertInstallCallBackRequest();
			certInstallCallBackRequest.setAcceptNo(acceptNo);
			certInstallCallBackRequest.setErrorMsg("");
			certInstallCallBackRequest.setIsSuccess("1");
			certInstallCallBack(certInstallCallBackRequest);
		} catch (ContainerException e) {
			// Device, container, login and key generation failures are all reported as
			// CertRequestGenerateException carrying the original message.
			CertRequestGenerateException certRequestGenerateException=new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (DeviceException e) {
			CertRequestGenerateException certRequestGenerateException=new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (LoginException e) {
			CertRequestGenerateException certRequestGenerateException=new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (GenKeyPairException e) {
			CertRequestGenerateException certRequestGenerateException=new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (CertRequestGenerateException e) {
			// These two types are already declared by the method, so they are rethrown unchanged;
			// OnlineException propagates without being caught at all.
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		}

	}
	
	/**
	 * 执行缓办
	 * 
	 * @param acceptNo 受理号
	 * @param checkCode 验证码
	 * @param container Container对象
	 * @param signPassword 签名密码
	 * @throws OnlineException
	 * @throws ImportCertException
	 * @throws LoginException
	 * @throws NoCertExistException
	 */
	public void doPostpone(String acceptNo, String checkCode, Container container, String signPassword) throws OnlineException, ImportCertException, LoginException, NoCertExistException {
		try {
			// Flow for an existing container: no key is generated and no CSR is sent, the server
			// issues certificates for the container the caller picked.
			certInstallCheck(acceptNo, checkCode);
			// Fetches only the "certcn" column of the applicant data for this accept number.
			ApplyDataResponse response = getApplyData(acceptNo, "certcn");
			// Takes the first entry; an empty list raises IndexOutOfBoundsException, which is not
			// caught here.
			ApplyData applyData = (ApplyData) response.getApplyDatas().get(0);
			String name = applyData.getColumnData();
			// Compares the GIVENNAME item of the container's certificate subject, fetched with
			// getCert(true), against the applicant data; a mismatch aborts with an OnlineException
			// before anything is installed.
			if(!container.getCert(true).getSubjectDN().getItem("GIVENNAME", 0).equals(name)) {
				OnlineException onlineException = new OnlineException();
				onlineException.setDetailMessage("证书选择不正确");
				throw onlineException;
			}
			// The caller's container becomes the shared field only after it passed the name check.
			this.container = container;
			// Same fixed fields as the other flows but without certReq, since the existing key
			// pair is reused.
			CertInstallRequest certInstallRequest = new CertInstallRequest();
			certInstallRequest.setAcceptNo(acceptNo);
			certInstallRequest.setCheckCode(checkCode);
			certInstallRequest.setCertType("1");
			certInstallRequest.setKeyType("123");
			certInstallRequest.setSignAlgorithm(RSA);
			CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
			// The server answers with two separate certificates, which are installed together into
			// the chosen container.
			String signCert = certInstallResponse.getSignCert();
			String encryptCert = certInstallResponse.getEncryptCert();
			SignCertAndEncryptCertResponse signCertAndEncryptCertResponse = new SignCertAndEncryptCertResponse(context, signCert, encryptCert);
			signCertAndEncryptCertResponse.install(this.container);
			// Success is reported only after both certificates were installed.
			CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
			callBackRequest.setAcceptNo(acceptNo);
			callBackRequest.setErrorMsg("");
			callBackRequest.setIsSuccess("1");
			certInstallCallBack(callBackRequest);
		} catch (CertResponseInstallException e) {
			// Install failures are re-reported as ImportCertException with the original message;
			// other declared exceptions pass through.
			ImportCertException importCertException = new ImportCertException();
			importCertException.setDetailMessage(e.getMessage());
			throw importCertException;
		}
	}
	
	/**
	 * 执行补办
	 * 
	 * @param acceptNo 受理号
	 * @param device Device对象
	 * @param checkCode 验证码
	 * @param commonName 通用名
	 * @throws OnlineException
	 * @throws CertRequestGenerateException
	 * @throws CertResponseInstallException
	 */
	public void doRegain(String acceptNo, Device device, String checkCode, String commonName) throws OnlineException, CertRequestGenerateException, CertResponseInstallException {
		try {
			// Unlike doNew and doRenew, this flow does not call certInstallCheck first; the check
			// code is only sent inside the install request, so the new container exists before the
			// server has judged the code.
			container = device.createContainer("RSA"); 
			container.generateKeyPair(2048);
			CertInstallRequest certInstallRequest = new CertInstallRequest();
			certInstallRequest.setAcceptNo(acceptNo);
			certInstallRequest.setCheckCode(checkCode);
			certInstallRequest.setCertType("1");
			certInstallRequest.setKeyType("123");
			certInstallRequest.setSignAlgorithm(RSA);
			// Same subject format as doNew: commonName "test" gives "CN=test,C=CN".
			String string = "CN=" + commonName + ",C=CN";
			PKCS10CertRequest pKCS10CertRequest = new PKCS10CertRequest("SHA1WithRSA", string, null, null);
			pKCS10CertRequest.generate(container);
			certInstallRequest.setCertReq(pKCS10CertRequest.getPKCS10B64());
			CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
			// Same "|" split as doNew; fewer than two fields throws ArrayIndexOutOfBoundsException
			// before any install.
			String[] split = certInstallResponse.getLrainfo().split("\\|");
			PKCS7AndPFXCertResponse pKCS7AndPFXCertResponse = new PKCS7AndPFXCertResponse(context, split[0], split[1], "123456");
			pKCS7AndPFXCertResponse.install(container);
			CertInstallCallBackRequest certInstallCallBackRequest = new CertInstallCallBackRequest();
			certInstallCallBackRequest.setAcceptNo(acceptNo);
			certInstallCallBackRequest.setErrorMsg("");
			certInstallCallBackRequest.setIsSuccess("1");
			// Sent only when installation completed without an exception.
			certInstallCallBack(certInstallCallBackRequest);
		} catch (ContainerException e1) {
			CertRequestGenerateException certRequestGenerateException = new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e1.getMessage());
			throw certRequestGenerateException;
		} catch (DeviceException e) {
			CertRequestGenerateException certRequestGenerateException = new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (LoginException e) {
			CertRequestGenerateException certRequestGenerateException = new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (GenKeyPairException e) {
			CertRequestGenerateException certRequestGenerateException = new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (CertRequestGenerateException e) {
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		}
	}
	
	/**
	 * 执行重发
	 * 
	 * @param acceptNo 受理号
	 * @param device Device对象
	 * @param signPassword 验证码
	 * @param commonName 通用名
	 * @throws OnlineException
	 * @throws CertRequestGenerateException
	 * @throws CertResponseInstallException
	 */
	public void doRenew(String acceptNo, Device device, String signPassword, String commonName)
			throws OnlineException, CertRequestGenerateException, CertResponseInstallException {
		try {
			// Same steps as doNew: check code first, then a new 2048-bit container, CSR, install
			// and success callback.
			certInstallCheck(acceptNo, signPassword);
			container = device.createContainer("RSA");
			container.generateKeyPair(2048);
			CertInstallRequest certInstallRequest = new CertInstallRequest();
			certInstallRequest.setAcceptNo(acceptNo);
			certInstallRequest.setCheckCode(signPassword);
			certInstallRequest.setCertType("1");
			certInstallRequest.setKeyType("123");
			certInstallRequest.setSignAlgorithm(RSA);
			String reqIndex = "CN=" + commonName + ",C=CN";
			PKCS10CertRequest pKCS10CertRequest = new PKCS10CertRequest("SHA1WithRSA", reqIndex, null, null);
			pKCS10CertRequest.generate(container);
			certInstallRequest.setCertReq(pKCS10CertRequest.getPKCS10B64());
			CertInstallResponse response = certInstall(certInstallRequest);
			// Split on a literal pipe; the first two pieces are passed on, extra pieces are
			// ignored.
			String[] lrainfo = response.getLrainfo().split("\\|");
			PKCS7AndPFXCertResponse pKCS7AndPFXCertResponse = new PKCS7AndPFXCertResponse(context, lrainfo[0],
					lrainfo[1], "123456");
			pKCS7AndPFXCertResponse.install(container);
			CertInstallCallBackRequest certInstallCallBackRequest = new CertInstallCallBackRequest();
			certInstallCallBackRequest.setAcceptNo(acceptNo);
			certInstallCallBackRequest.setErrorMsg("");
			certInstallCallBackRequest.setIsSuccess("1");
			certInstallCallBack(certInstallCallBackRequest);
		} catch (ContainerException e) {
			// Mapped the same way as in doNew: local device-side failures become
			// CertRequestGenerateException.
			CertRequestGenerateException certRequestGenerateException = new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (DeviceException e) {
			CertRequestGenerateException certRequestGenerateException = new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (LoginException e) {
			CertRequestGenerateException certRequestGenerateException = new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (GenKeyPairException e) {
			CertRequestGenerateException certRequestGenerateException = new CertRequestGenerateException();
			certRequestGenerateException.setDetailMessage(e.getMessage());
			throw certRequestGenerateException;
		} catch (CertRequestGenerateException e) {
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		}
	}
	
	/**
	 * 执行初始化回传
	 * 
	 * @param acceptNo 受理号
	 * @param checkCode 验证码
	 * @param device Device对象
	 * @param key 新密码
	 * @throws OnlineException
	 * @throws SetPasswordException
	 * @throws DeviceException
	 * @throws NoCertExistException
	 */
	public void doUnlock(String acceptNo, String checkCode, Device device, String key) throws OnlineException, SetPasswordException, DeviceException, NoCertExistException {
		// The status query is sent before the business type check, so a wrong accept number still
		// costs one server call.
		OnlineStatus onlineStatus = getStatus(acceptNo);
		// The first two characters of the accept number must match the unlock business type code;
		// a string shorter than two characters throws StringIndexOutOfBoundsException.
		if(!acceptNo.substring(0, 2).equals(BusinessType.doUnlock + "")) {
			OnlineException onlineException = new OnlineException();
			onlineException.setDetailMessage("业务类型不正确");
			throw onlineException;
		}
		// Only UnInstall is accepted, as mapped from status "2" in getStatus; every other status
		// aborts with an OnlineException.
		if(!onlineStatus.equals(OnlineStatus.UnInstall)) {
			OnlineException onlineException = new OnlineException();
			onlineException.setDetailMessage("证书状态异常");
			throw onlineException;
		} else {
			// The check code is verified only after type and status pass, and before the device is
			// touched.
			certInstallCheck(acceptNo, checkCode);
			ApplyDataResponse response = getApplyData(acceptNo, "certcn");
			// First entry of the "certcn" data; an empty list throws IndexOutOfBoundsException.
			ApplyData applyData = (ApplyData) response.getApplyDatas().get(0);
			String name = applyData.getColumnData();
			// The device's sign certificate at index 0 must carry a GIVENNAME equal to the
			// applicant name, otherwise the password is left unchanged.
			if(!device.getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0).equals(name)) {
				OnlineException onlineException = new OnlineException();
				onlineException.setDetailMessage("选择证书不正确");
				throw onlineException;
			}
			// Resets the device password to key, passing a fixed literal as the first argument;
			// SetPasswordException and DeviceException reach the caller directly.
			device.initPassword("123456", key);
			// The success report follows the password change, so the server hears of success only
			// if initPassword returned normally.
			CertInstallCallBackRequest certInstallCallBackRequest = new CertInstallCallBackRequest();
			certInstallCallBackRequest.setAcceptNo(acceptNo);
			certInstallCallBackRequest.setErrorMsg("");
			certInstallCallBackRequest.setIsSuccess("1");
			certInstallCallBack(certInstallCallBackRequest);
		}
	}

	/**
	 * 获取申请资料数据
	 * 
	 * @param acceptNo 受理号
	 * @param columnNames 需获取的信息列名称
	 * @return
	 * @throws OnlineException
	 */
	public ApplyDataResponse getApplyData(String acceptNo, String columnNames) throws OnlineException {
		// Placeholder, replaced by the client result or dropped when an exception is thrown.
		ApplyDataResponse applyDataResponse = new ApplyDataResponse();
		GetApplyDataRequest applyDataRequest = new GetApplyDataRequest();
		try {
			applyDataRequest.setAcceptNo(acceptNo);
			applyDataRequest.setColumnNames(columnNames);
			// columnNames selects which applicant columns come back; doPostpone and doUnlock ask
			// for "certcn" and read the first entry.
			applyDataResponse =  (EnrollClient.getInstance(context,onlineUrl)).getApplyData(applyDataRequest);
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
		return applyDataResponse;
	}

	/**
	 * 获取申请所有资料数据
	 * 
	 * @param acceptNo 受理号
	 * @return
	 * @throws OnlineException
	 */
	public ApplyDataResponse getApplyDataAll(String acceptNo) throws OnlineException {
		// Same contract as getApplyData but without a column filter: every applicant column for
		// the accept number is requested.
		ApplyDataResponse applyDataResponse = new ApplyDataResponse();
		GetApplyDataAllRequest applyDataAllRequest = new GetApplyDataAllRequest();
		applyDataAllRequest.setAcceptNo(acceptNo);
		try {
			// Client failures are wrapped as OnlineException with the original message only.
			applyDataResponse =(EnrollClient.getInstance(context,onlineUrl)).getApplyDataAll(applyDataAllRequest);
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
		return applyDataResponse;
	}

	/**
	 * 获取申请表格
	 * 
	 * @param projectID 项目编号
	 * @param type 数据获取类型
	 * @return
	 * @throws OnlineException
	 */
	public ApplyFormResponse getApplyForm(String projectID, String type) throws OnlineException {
		// Placeholder until the client returns the form for the project and type.
		ApplyFormResponse applyFormResponse = new ApplyFormResponse();
		GetApplyFormRequest applyFormRequest = new GetApplyFormRequest();
		applyFormRequest.setProjectID(projectID);
		applyFormRequest.setType(type);
		try {
			// Errors follow the same wrapping as the other query methods.
			applyFormResponse = (EnrollClient.getInstance(context,onlineUrl)).getApplyForm(applyFormRequest);
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
		return applyFormResponse;
	}

	/**
	 * 获取收费方案
	 * 
	 * @param planID
	 * @return
	 * @throws OnlineException
	 */
	public ChargePlanResponse getChargePlan(String planID) throws OnlineException {
		// Returns the plan details for planID; applyChargePlan is what later binds a plan to an
		// accept number.
		ChargePlanResponse chargePlanResponse = new ChargePlanResponse();
		try {
			// The plan ID is passed straight to the client, with no request object in between.
			chargePlanResponse = (EnrollClient.getInstance(context,onlineUrl)).getChargePlan(planID);
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
		return chargePlanResponse;
	}

	/**
	 * 获取验证码
	 * 
	 * @param acceptNo 接受号
	 * @throws OnlineException
	 */
	public void getCkeckCode(String acceptNo) throws OnlineException {
		try {
			// Asks the server to issue a check code for the accept number; the code itself is not
			// returned here and is later checked through certInstallCheck.
			EnrollClient.getInstance(context,onlineUrl).requestCheckCode(acceptNo);
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (JSONException e) {
			// This call can also fail on JSON parsing, which is wrapped like the others.
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
	}

	
	/**
	 * 获取请求表格内容
	 * 
	 * @param AcceptNo 受理号
	 * @return
	 * @throws OnlineException
	 */
	public RequestForm getRequestForm(String AcceptNo) throws OnlineException {	
		return null;
	}
	
	/**
	 * 获取在线证书状态
	 * 
	 * @param acceptNo 受理号
	 * @return
	 * @throws OnlineException
	 */
	public OnlineStatus getStatus(String acceptNo) throws OnlineException{
		// Starts as Unknown so that an unrecognised status code falls through unchanged.
		OnlineStatus os=OnlineStatus.Unknown;
		CertStatusQueryResponse response = new CertStatusQueryResponse();
		CertStatusQueryRequest statusQueryRequest = new CertStatusQueryRequest();
		statusQueryRequest.setAcceptNo(acceptNo);
		try {
			response = (EnrollClient.getInstance(context,onlineUrl)).certStatusQuery(statusQueryRequest);
			// Exact string comparison: "2" becomes UnInstall, while " 2" or "4" stays Unknown.
			if(response.getCertStatus().equals("0")){
				os=OnlineStatus.UnPay;
			}else if (response.getCertStatus().equals("1")) {
				os=OnlineStatus.WaitForCheck;
			}else if (response.getCertStatus().equals("2")) {
				os=OnlineStatus.UnInstall;
			}else if (response.getCertStatus().equals("3")) {
				os=OnlineStatus.Completed;
			}
		} catch (UnsupportedEncodingException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (EnrollException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		} catch (ServerCodeException e) {
			OnlineException onlineException=new OnlineException();
			onlineException.setDetailMessage(e.getMessage());
			throw onlineException;
		}
		// Returned only when the query succeeded; on any failure an OnlineException is thrown
		// instead.
		return os;
	}
	
	/**
	 * 新办申请
	 * 
	 * @param requestForm
	 * @return
	 * @throws OnlineException
	 */
	public String requestNew(RequestForm requestForm) throws OnlineException {	
		// Sets the "businesstype" item on the caller's form, so the form keeps this value after
		// the call.
		requestForm.SetStringItem("businesstype", BusinessType.doNew);
		// Uploads the form through certApply and returns only the accept number the server
		// assigned, which is what the do* methods take as acceptNo.
		return certApply(requestForm).getAcceptNo();
	}
	
	/**
	 * 缓办申请
	 * 
	 * @param requestForm
	 * @return
	 * @throws OnlineException
	 * @throws SignException
	 * @throws LoginException
	 */
	public String requestPostpone(RequestForm requestForm) throws OnlineException,
			SignException, LoginException {
		// Tags the form with the postpone business type before upload; the result's accept number
		// feeds doPostpone.
		requestForm.SetStringItem("businesstype", BusinessType.doPostpone);
		return certApply(requestForm).getAcceptNo();
	}
	
	/**
	 * 补办申请
	 * 
	 * @param requestForm
	 * @return
	 * @throws OnlineException
	 */
	public String requestRegain(RequestForm requestForm) throws OnlineException {
		// Tags the form with the regain business type; the returned accept number is later used by
		// doRegain.
		requestForm.SetStringItem("businesstype", BusinessType.doRegain);
		return certApply(requestForm).getAcceptNo();
	}	
	
	/**
	 * 重发申请
	 * 
	 * @param requestForm
	 * @return
	 * @throws OnlineException
	 */
	public String requestRenew(RequestForm requestForm) throws OnlineException {
		// Uses BusinessType.doReNew as the business type; the returned accept number is what
		// doRenew expects.
		requestForm.SetStringItem("businesstype", BusinessType.doReNew);
		return certApply(requestForm).getAcceptNo();
	}	
	
	/**
	 * 解锁申请
	 * 
	 * @param requestForm
	 * @return
	 * @throws OnlineException
	 * @throws SignException
	 * @throws LoginException
	 */
	public String requestUnlock(RequestForm requestForm) throws OnlineException,SignException, LoginException {
		// Tags the form with the unlock type; doUnlock later checks that the accept number it is
		// given starts with this same code.
		requestForm.SetStringItem("businesstype", BusinessType.doUnlock);
		return certApply(requestForm).getAcceptNo();

	}
}
