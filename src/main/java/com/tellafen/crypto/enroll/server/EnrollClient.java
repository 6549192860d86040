/*
 * Client for the enrolment server's actions: each public method turns a request object into a URL
 * under the configured base, sends it by GET or POST through one shared HttpTransport, and, where
 * a typed result is returned, parses the response data with that type's static parse method. The
 * class has a single shared instance whose context and base URL are overwritten by every
 * getInstance call, so all callers see the most recent values. The transport is created on first
 * use and then reused for every later request.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.enroll.server.response.ResponseData;
import com.tellafen.mail.server.request.UrlParam;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;

public final class EnrollClient {
	
	/**
	 * Only read when the transport is first created; a context set by a later getInstance call
	 * does not reach a transport that already exists.
	 */
	private Context context;
	
	/**
	 * Prefix for every request URL; set by getInstance, so a method called before any getInstance
	 * call builds URLs starting with the text "null".
	 */
	private String baseUrl;
	
	private HttpTransport transport;
	
	/**
	 * Creates the transport on the first request, using whatever context is stored at that moment,
	 * and returns the same object on every later call.
	 */
	private HttpTransport getTransport() {
		if (transport == null) {
			transport = new HttpTransport(context);
		}
		return transport;
	}
	
	/**
	 * Created eagerly when the class loads; with the private constructor below, this is the only
	 * instance there is.
	 */
	private static EnrollClient instance = new EnrollClient();
	
	private EnrollClient() {
		
	}

	/**
	 * Overwrites both fields on the shared instance and returns it. Example: after getInstance(a,
	 * baseA) and then getInstance(b, baseB), both returned references are the same object, and it
	 * now uses baseB.
	 */
	public static EnrollClient getInstance(Context context, String baseUrl) {
		instance.context = context;
		instance.baseUrl = baseUrl;
		return instance;
	}
	
	/**
	 * Appends the request's query string. For requests built on BasicUrlParam, that string is ""
	 * when no value is set and otherwise starts with "?", e.g. base + "/certStatusQuery.action" +
	 * "?acceptno=42".
	 */
	private String buildUrl(String path, UrlParam param) throws UnsupportedEncodingException {
		return baseUrl + path + param.getParam(); 
	}
	
	/**
	 * Used where no query object is involved: for POST bodies, or where the caller has already
	 * written the query text into path.
	 */
	private String buildPath(String path) {
		return baseUrl + path; 
	}
	
	public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(AcceptNoQueryBySerialRequest request) throws OnlineException, UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException {
		String url = buildUrl("/acceptNoQueryBySerial.action", request);
		ResponseData response = getTransport().get(url);
		return AcceptNoQueryBySerialResponse.parse(response.getData());
	}
	
	public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest request) throws UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException, OnlineException, HttpException {
		String url = buildPath("/acceptNoQuery.action");
		// The form goes out as a multipart POST body rather than as query parameters.
		ResponseData response = getTransport().post(url, request.getForm());
		return AcceptNoQueryResponse.parse(response.getData());
	}
	
	public ApplyDataResponse getApplyDataAll(GetApplyDataAllRequest request) throws UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException, OnlineException {
		String url = buildUrl("/getApplyDataAll.action", request);
		ResponseData response = getTransport().get(url);
		return ApplyDataResponse.parse(response.getData());
	}
	
	public ApplyDataResponse getApplyData(GetApplyDataRequest request) throws UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException, OnlineException {
		String url = buildUrl("/getApplyData.action", request);
		ResponseData response = getTransport().get(url);
		return ApplyDataResponse.parse(response.getData());
	}
	
	public ApplyFormResponse getApplyForm(GetApplyFormRequest request) throws EnrollException, ServerException, ServerCodeException, UnsupportedEncodingException, OnlineException {
		String url = buildUrl("/getApplyForm.action", request);
		ResponseData response = getTransport().get(url);
		return ApplyFormResponse.parse(response.getData());
	}

	/**
	 * The caller supplies the whole multipart body; this method only chooses the URL.
	 */
	public CertApplyResponse certApply(MultipartEntity requestEntity) throws RetryFailedException, EnrollException, ServerException, ServerCodeException, OnlineException {
		String url = buildPath("/certApply.action");
		ResponseData response = getTransport().post(url, requestEntity);
		return CertApplyResponse.parse(response.getData());
	}

	public CertInstallResponse certInstall(CertInstallRequest request) throws UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException, OnlineException {
		String url = buildUrl("/certInstall.action", request);
		ResponseData response = getTransport().get(url);
		return CertInstallResponse.parse(response.getData());
	}
	
	public CertStatusQueryResponse certStatusQuery(CertStatusQueryRequest request) throws UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException, OnlineException {
		String url = buildUrl("/certStatusQuery.action", request);
		ResponseData response = getTransport().get(url);
		return CertStatusQueryResponse.parse(response.getData());
	}
	
	public void chargePlanApply(ApplyChargePlanRequest request) throws OnlineException, UnsupportedEncodingException, ServerException, ServerCodeException, EnrollException {
		String url = buildUrl("/chargeplanApply.action", request);
		// The response data is never read and nothing is returned, so the caller learns of failure
		// only through an exception from the transport.
		getTransport().get(url);
	}
	
	public void certInstallCallBack(CertInstallCallBackRequest request) throws UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException, OnlineException {
		String url = buildUrl("/certInstallCallBack.action", request);
		getTransport().get(url);
	}
	
	public void certInstallCheck(CertInstallCheckRequest request) throws UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException, OnlineException {
		String url = buildUrl("/certInstallCheck.action", request);
		getTransport().get(url);
	}
	
	/**
	 * 获取验证码
	 * @param acceptNo 受理号
	 */
	public void requestCheckCode(String acceptNo) throws OnlineException, ServerException, ServerCodeException, EnrollException, JSONException {
		// acceptNo is concatenated as it is, without the URL encoding that BasicUrlParam applies,
		// and a null value becomes the text "null".
		String url = buildPath("/getCheckCode.action?acceptNo=" + acceptNo);
		getTransport().get(url);
	}

	/**
	 * 获取活起扣费信息
	 * @param acceptno 受理号
	 */
	public ChargePlanResponse getChargePlan(String acceptno) throws UnsupportedEncodingException, EnrollException, ServerException, ServerCodeException, OnlineException {
		// Builds the query the same direct way as requestCheckCode, but parses the response into a
		// ChargePlanResponse.
		String url = buildPath("/getChargePlan.action?acceptNo=" + acceptno);
		ResponseData response = getTransport().get(url);
		return ChargePlanResponse.parse(response.getData());
	}
	
}
