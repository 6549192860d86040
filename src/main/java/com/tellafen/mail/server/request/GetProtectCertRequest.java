/*
 * Builds a URL-encoded form from a signature, a signing certificate, a certificate CN, an optional
 * array of certificate IDs and a domain. getForm adds the fields in a fixed order. It URL-encodes
 * only certCN and the joined ID list; the other values go in as set.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetProtectCertRequest implements UrlEncodedForm {

	private String signature;
	private String signCert;
	private String certCN;
	private String[] certIDs;
	private String domain;

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSignCert() {
		return signCert;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public String[] getCertIDs() {
		return certIDs;
	}

	public void setCertIDs(String[] certIDs) {
		this.certIDs = certIDs;
	}

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("signature", signature));
		param.add(new BasicNameValuePair("signCert", signCert));
		// localCerts is added only when certIDs is non-null and has at least one entry; otherwise
		// the field is left out of the form.
		if (certIDs != null && certIDs.length > 0) {
			StringBuffer localCerts = new StringBuffer();
			for (String certID : certIDs) {
				// Every ID is followed by a comma, the last one included. So {"a","b"} becomes
				// "a,b," before encoding and "a%2Cb%2C" after it.
				localCerts.append(certID).append(",");
			}
			param.add(new BasicNameValuePair("localCerts", URLEncoder
					.encode(localCerts.toString())));
		}
		// The one-argument URLEncoder.encode uses the platform default charset. signature,
		// signCert and domain go in unencoded.
		param.add(new BasicNameValuePair("certCN", URLEncoder.encode(certCN)));
		param.add(new BasicNameValuePair("domain", domain));
		return param;
	}

}
