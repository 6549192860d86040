/*
 * Builds a multipart form about a certificate. Its common name, a phone id and an upload flag are
 * always sent, and when the flag is the string "1" the certificate password and the certificate
 * file named by userCertFile are added too. All text parts are encoded as UTF-8.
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

public class ProtectCertRequest implements MultipartForm {
	
	private static final Charset Encoding = Charset.forName("UTF-8");
	
	private String certCN;
	private String phoneID;
	private String isUploadCert;
	private String certPassword;
	private String userCertFile;
	
	public String getUserCertFile() {
		return userCertFile;
	}
	public void setUserCertFile(String userCertFile) {
		this.userCertFile = userCertFile;
	}
	public String getCertPassword() {
		return certPassword;
	}
	public void setCertPassword(String certPassword) {
		this.certPassword = certPassword;
	}
	public String getCertCN() {
		return certCN;
	}
	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}
	public String getPhoneID() {
		return phoneID;
	}
	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}
	public String getIsUploadCert() {
		return isUploadCert;
	}
	public void setIsUploadCert(String isUploadCert) {
		this.isUploadCert = isUploadCert;
	}
	
	public MultipartEntity getForm() throws HttpException {
		MultipartEntity form = new MultipartEntity() ;
		try {
			form.addPart("certCN", new StringBody(certCN, Encoding));
			form.addPart("phoneID", new StringBody(phoneID, Encoding));
			form.addPart("isUploadCert", new StringBody(isUploadCert, Encoding));
			// A null flag or any value other than exactly "1" leaves out both the password and the
			// file parts.
			if( "1".equals(isUploadCert)){
				form.addPart("certPassword", new StringBody(certPassword, Encoding));
				
				File certFile = new File(userCertFile);
				// This stream is not closed in this method; it is handed to the entity and read
				// when the form is written out, under the file's own name.
				InputStream in = new FileInputStream(certFile);
				form.addPart("cert", new InputStreamBody(in, certFile.getName()) );
			}	
			return form ;
		} catch (Exception e) {
			throw new HttpException(e.getMessage());
		}	
	}
}
