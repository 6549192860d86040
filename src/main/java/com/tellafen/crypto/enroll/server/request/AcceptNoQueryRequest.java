/*
 * Request for /acceptNoQuery.action that holds five applicant fields and turns them into a
 * multipart form, which EnrollClient.acceptNoQuery posts as the request body. Setters fill the
 * fields, and getForm reads them at call time, so any value set after getForm has been called
 * needs another getForm call.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * /acceptNoQuery.action
 * 根据信息查询受理号
 * 
 */
public class AcceptNoQueryRequest implements MultipartForm {
	
	/**
	 * Every part is encoded as UTF-8, so non-ASCII names reach the server byte-exact rather than
	 * in the platform charset.
	 */
	private final static Charset Encoding = Charset.forName("UTF-8");
	
	private String businessType;
	
	private String identityCard;
	
	private String operatorName;
	
	private String operatorPhone;
	
	private String projectID;
	
	public String getBusinessType() {
		return businessType;
	}

	/**
	 * Builds a new entity on each call with one UTF-8 text part per field, always all five, under
	 * lower-case part names (e.g. projectID goes under "projectid").
	 */
	public MultipartEntity getForm() throws HttpException, UnsupportedEncodingException {
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("projectid", new StringBody(projectID, Encoding));
		entity.addPart("operatorname", new StringBody(operatorName, Encoding));
		entity.addPart("operatorphone", new StringBody(operatorPhone, Encoding));
		entity.addPart("identitycard", new StringBody(identityCard, Encoding));
		entity.addPart("businesstype", new StringBody(businessType, Encoding));
		return entity;
	}
	
	public String getIdentityCard() {
		return identityCard;
	}
	
	public String getOperatorName() {
		return operatorName;
	}

	public String getOperatorPhone() {
		return operatorPhone;
	}
	
	public String getProjectID() {
		return projectID;
	}
	
	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}
	
	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}
	
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public void setOperatorPhone(String operatorPhone) {
		this.operatorPhone = operatorPhone;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}
	
}
