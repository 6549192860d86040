/*
 * Sends the enrollment server's actions through one shared HttpHandler. Each public method builds
 * an absolute URL from the stored base URL plus an action path, then issues a GET or a POST. Most
 * of them parse the returned data into a typed response; the void ones only surface failures as
 * exceptions. One static instance serves every caller, and getManager overwrites its context and
 * base URL on each call, so requests use whichever values were set last. The handler is built on
 * first use from the context current at that moment and is then kept.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.AlipayCallBackRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.CertDownloadRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.request.UrlParam;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;

public class ServerManager {

	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance,
	 * reachable through getManager.
	 */
	private static ServerManager manager = new ServerManager();

	private Context context;

	private String baseURL;


	/**
	 * Null until the first request or shutdown call; after that the same handler serves every
	 * later call.
	 */
	private HttpHandler handler;


	private ServerManager() {
	}

	public Context getContext() {
		return context;
	}


	public void setContext(Context context) {
		this.context = context;
	}


	public String getBaseUrl() {
		return this.baseURL;
	}


	public void setBaseUrl(String baseUrl) {
		this.baseURL = baseUrl;
	}

	/**
	 * Builds the handler only once, so a context set after that first call does not reach the
	 * handler.
	 */
	private HttpHandler getHandler() {
		if (handler == null)
			handler = new HttpHandler(getContext());
		return handler;
	}


	/**
	 * String.valueOf turns a null base URL into the text "null" instead of throwing; for example,
	 * base "x" and "/certApply2.action" give "x/certApply2.action".
	 */
	private String getAbsoluteUrl(String url) {
		return new StringBuilder(String.valueOf(getBaseUrl())).append(url)
				.toString();
	}


	/**
	 * Whatever getParam returns is appended directly after the path with no separator added here,
	 * so any query marker must come from the request. Encoding failures from getParam propagate as
	 * UnsupportedEncodingException.
	 */
	private String getAbsoluteUrl(String url, UrlParam param)
			throws UnsupportedEncodingException {
		return new StringBuilder(String.valueOf(getBaseUrl())).append(url)
				.append(param.getParam()).toString();
	}


	private void debug(String msg) {
		Log.d("ServerManager", msg);
	}






	/**
	 * acceptNo is concatenated as-is, with no encoding in this method. The response is not read,
	 * so the caller learns of failure only through the declared exceptions.
	 */
	public void getCkeckCode(String acceptNo) throws OnlineException,
			HttpException, ServerResponseException, ResponseDataException,
			JSONException, OnlineException {
		final String url = getAbsoluteUrl("/getCheckCode.action?acceptNo=" + acceptNo);
		getHandler().doGet(url);
	}


	public ApplyFormResponse getApplyForm(GetApplyFormRequest request)
			throws ResponseDataException, HttpException,
			ServerResponseException, UnsupportedEncodingException,
			OnlineException {

		final String url = getAbsoluteUrl("/getApplyForm.action", request);

		HttpResponse httpResponse = getHandler().doGet(url);

		return ApplyFormResponse.parse(httpResponse.getData());
	}


	public ApplyDataResponse getApplyData(GetApplyDataRequest request)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException,  OnlineException {

		final String url = getAbsoluteUrl("/getApplyData.action", request);

		HttpResponse httpResponse = getHandler().doGet(url);

		return ApplyDataResponse.parse(httpResponse.getData());
	}


	public CertStatusQueryResponse getCertStatus(CertStatusQueryRequest request)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException, OnlineException {

		final String url = getAbsoluteUrl("/certStatusQuery.action", request);

		HttpResponse httpResponse = getHandler().doGet(url);

		return CertStatusQueryResponse.parse(httpResponse.getData());
	}


	/**
	 * Uses POST with the request's form as the body, so the URL carries no query string. This call
	 * also declares the Apache HttpException besides the local one.
	 */
	public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest request)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException, OnlineException,
			org.apache.http.HttpException {

		final String url = getAbsoluteUrl("/acceptNoQuery.action");

		HttpResponse httpResponse = getHandler()
				.doPost(url, request.getForm());

		return AcceptNoQueryResponse.parse(httpResponse.getData());
	}


	public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(
			AcceptNoQueryBySerialRequest request) throws OnlineException,
			UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException {

		// Parameters travel in the query string built by the request object, unlike acceptNoQuery,
		// which posts a form.
		final String url = getAbsoluteUrl("/acceptNoQueryBySerial.action", request);

		HttpResponse httpResponse = getHandler().doGet(url);

		return AcceptNoQueryBySerialResponse.parse(httpResponse.getData());
	}








	/**
	 * Fire-and-report call: the server's reply is discarded once doGet returns without throwing.
	 */
	public void certInstallCallBack(CertInstallCallBackRequest request)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException, OnlineException {

		final String url = getAbsoluteUrl("/certInstallCallBack.action", request);

		getHandler().doGet(url);
	}


	/**
	 * Like certInstallCallBack, the reply is ignored; only a thrown exception tells the caller the
	 * check did not pass at the HTTP or response level.
	 */
	public void certInstallCheck(CertInstallCheckRequest request)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException, OnlineException {

		final String url = getAbsoluteUrl("/certInstallCheck.action", request);

		getHandler().doGet(url);
	}


	/**
	 * Shares ApplyDataResponse with getApplyData, so both actions must return data of the same
	 * shape.
	 */
	public ApplyDataResponse getApplyDataAll(GetApplyDataAllRequest request)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException, OnlineException {

		final String url = getAbsoluteUrl("/getApplyDataAll.action", request);

		HttpResponse httpResponse = getHandler().doGet(url);

		return ApplyDataResponse.parse(httpResponse.getData());
	}


	public ChargePlanResponse getChargePlan(String acceptNo)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException,  OnlineException {


		// Builds the query by hand, like getCkeckCode, rather than through a UrlParam.
		final String url = getAbsoluteUrl("/getChargePlan.action?acceptNo=" + acceptNo);

		HttpResponse httpResponse = getHandler().doGet(url);

		return ChargePlanResponse.parse(httpResponse.getData());
	}



	public CertInstallResponse certInstall(CertInstallRequest request)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException, OnlineException {

		final String url = getAbsoluteUrl("/certInstall.action", request);

		HttpResponse httpResponse = getHandler().doGet(url);

		return CertInstallResponse.parse(httpResponse.getData());
	}


	/**
	 * Parses the download reply with CertInstallResponse, so the download and install actions must
	 * answer in the same format.
	 */
	public CertInstallResponse certDownload(CertDownloadRequest request)
			throws UnsupportedEncodingException, ResponseDataException,
			HttpException, ServerResponseException, OnlineException {

		final String url = getAbsoluteUrl("/certDownLoad.action", request);

		HttpResponse httpResponse = getHandler().doGet(url);

		return CertInstallResponse.parse(httpResponse.getData());
	}


	/**
	 * The caller builds the whole multipart body. This is the only method that also declares
	 * NotRetryHttpException.
	 */
	public CertApplyResponse certApply(MultipartEntity form)
			throws  NotRetryHttpException, ResponseDataException,
			HttpException, ServerResponseException, OnlineException {


		final String url = getAbsoluteUrl("/certApply2.action");

		HttpResponse httpResponse = getHandler().doPost(url, form);

		return CertApplyResponse.parse(httpResponse.getData());
	}



	/**
	 * The server's reply to the charge-plan request is not parsed or returned.
	 */
	public void applyChargePlan(ApplyChargePlanRequest request)
			throws OnlineException, UnsupportedEncodingException, HttpException, ServerResponseException, ResponseDataException {

		final String url = getAbsoluteUrl("/chargeplanApply.action", request);
		getHandler().doGet(url);
	}



	/**
	 * Posts the request's form and ignores the reply, like acceptNoQuery without the parsing step.
	 */
	public void alipayCallBack(AlipayCallBackRequest request)
			throws OnlineException, UnsupportedEncodingException,
			HttpException, ServerResponseException, ResponseDataException, org.apache.http.HttpException {
		final String url = getAbsoluteUrl("/alipayCallBack.action");
		getHandler().doPost(url, request.getForm());
	}


	/**
	 * Goes through getHandler, so calling it before any request first creates a handler and then
	 * shuts it down.
	 */
	public void shutdown() {
		getHandler().shutdownHttp();
	}

	/**
	 * Also goes through getHandler; the handler field is not cleared, so later requests reuse the
	 * same handler object.
	 */
	public void closeClient() {
		getHandler().closeClient();
	}

	/**
	 * Returns the shared instance after replacing its context and base URL, which changes them for
	 * every other holder of this instance.
	 */
	public static ServerManager getManager(Context context, String baseUrl) {
		manager.setContext(context);
		manager.setBaseUrl(baseUrl);
		return manager;
	}

	/**
	 * A generic action that takes a request and yields a response, and may throw any exception.
	 */
	interface AutoLoginAction<Rquest, Response> {
		Response doAction(Rquest request) throws Exception;
	}

}
