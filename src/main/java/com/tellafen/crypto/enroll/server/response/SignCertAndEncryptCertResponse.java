package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;

/**
 * Re-issued certificates for the keys the container already holds (Base64 X.509): the sign
 * certificate and, when given, the encryption certificate.
 */
public class SignCertAndEncryptCertResponse implements CertResponse {

	private Context context;
	private String signCert;
	private String encryptCert;

	public SignCertAndEncryptCertResponse(Context context, String signCert, String encryptCert) {
		this.context = context;
		this.signCert = signCert;
		this.encryptCert = encryptCert;
	}

	@Override
	public void install(Container container) throws CertResponseInstallException {
		try {
			container.setCert(true, Cert.Creator.create(context, signCert));
			if (encryptCert != null && encryptCert.length() != 0) {
				container.setCert(false, Cert.Creator.create(context, encryptCert));
			}
		} catch (Exception e) {
			throw new CertResponseInstallException(e);
		}
	}

}
