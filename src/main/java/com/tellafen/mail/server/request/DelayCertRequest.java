/*
 * Collects personal and certificate details plus the path of a certificate file, then packs them
 * into a multipart body. The body holds eight UTF-8 text parts followed by one file part named
 * userCerts. getForm reads every field at call time, so all setters must run first,
 * setUserCertFile above all. Any exception while building the parts is rethrown as an
 * HttpException that carries only the original message.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

public class DelayCertRequest implements MultipartForm {

	/**
	 * This single UTF-8 charset is shared by every StringBody built in getForm.
	 */
	private static final Charset Encoding = Charset.forName("UTF-8");
	private String fullName;

	private String certCN;

	private String identityCard;

	private String phoneNumber;

	private String unitName;

	/**
	 * Holds a filesystem path, not file contents; getForm opens the file at this path.
	 */
	private String userCertFile;

	private String userCertPassword;

	private String phoneID;

	private String userCertRandom;

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getIdentityCard() {
		return identityCard;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getUserCertFile() {
		return userCertFile;
	}

	public void setUserCertFile(String userCertFile) {
		this.userCertFile = userCertFile;
	}

	public String getUserCertPassword() {
		return userCertPassword;
	}

	public void setUserCertPassword(String userCertPassword) {
		this.userCertPassword = userCertPassword;
	}

	public String getPhoneID() {
		return phoneID;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	public String getUserCertRandom() {
		return userCertRandom;
	}

	public void setUserCertRandom(String userCertRandom) {
		this.userCertRandom = userCertRandom;
	}

	@Override
	public MultipartEntity getForm() throws HttpException {
		MultipartEntity form = new MultipartEntity();
		try {

			// Text parts are written as UTF-8 so non-ASCII names keep their characters.
			// userCertPassword is written as UTF-8 as well.
			form.addPart("fullName", new StringBody(fullName, Encoding));
			// Part names are exactly these literal strings, and the parts follow the order of the
			// addPart calls.
			form.addPart("certCN", new StringBody(certCN, Encoding));
			form.addPart("identityCard", new StringBody(identityCard, Encoding));
			form.addPart("phoneNumber", new StringBody(phoneNumber, Encoding));
			form.addPart("unitName", new StringBody(unitName, Encoding));
			form.addPart("userCertPassword", new StringBody(userCertPassword, Encoding));
			form.addPart("phoneID", new StringBody(phoneID, Encoding));
			form.addPart("userCertRandom", new StringBody(userCertRandom,
					Encoding));

			// The file is opened here, and InputStreamBody reads from the stream when the entity
			// is written out. The part's file name is the base name from File.getName, so
			// "/data/certs/user.pfx" is sent as "user.pfx".
			File certFile = new File(userCertFile);
			InputStream in = new FileInputStream(certFile);
			form.addPart("userCerts",
					new InputStreamBody(in, certFile.getName()));
		} catch (Exception e) {
			// A bad path, such as one raising FileNotFoundException, also ends up here. Only
			// e.getMessage() is passed on, not the exception itself.
			throw new HttpException(e.getMessage());
		}
		return form;
	}

}
