/*
 * Builds a PKCS#10 certification request for a subject DN using the public key and signer of a
 * Container, then exposes the encoded bytes raw or as Base64. generate must run first: until it
 * succeeds, pkcs10 stays null. Optional extension OIDs and values become an extensionRequest
 * attribute only when both vectors are supplied.
 */
package com.tellafen.crypto.enroll.server.request;

import android.util.Base64;

import com.tellafen.crypto.Container;

import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

/**
 * PKCS10证书请求
 */
public class PKCS10CertRequest implements CertRequest {

	/**
	 * DER bytes of the last successful generate call; null before that.
	 */
	private byte[] pkcs10;
	
	private String signAlg;

	private X500Principal subject;

	/**
	 * Paired by index with attributeValues when passed to X509Extensions.
	 */
	private Vector attributeOids;

	private Vector attributeValues;

	public PKCS10CertRequest(String signAlg, String dn, Vector attributeOids, Vector attributeValues) {
		this.signAlg = signAlg;
		// X500Principal throws IllegalArgumentException when the DN string cannot be parsed, so a
		// bad DN fails here rather than in generate.
		this.subject = new X500Principal(dn);
		this.attributeOids = attributeOids;
		this.attributeValues = attributeValues;
	}

	public PKCS10CertRequest(String signAlg, X500Principal subject, Vector attributeOids, Vector attributeValues) {
		this.signAlg = signAlg;
		this.subject = subject;
		this.attributeOids = attributeOids;
		this.attributeValues = attributeValues;
	}

	public void generate(Container container) throws CertRequestGenerateException {
		try {
			// The bytes are parsed as a DER SubjectPublicKeyInfo, so the container must return
			// that structure.
			byte[] pubkeyinfo = container.getPubKey(true);
			PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(X500Name.getInstance(subject.getEncoded()),
					SubjectPublicKeyInfo.getInstance(pubkeyinfo));
			// If either vector is null, no extension attribute is added at all.
			if(attributeOids != null && attributeValues != null){
				builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new X509Extensions(attributeOids, attributeValues));
			}
			TellafenContentSignerBuilder signBuilder = new TellafenContentSignerBuilder(signAlg);
			// Assigned only after signing succeeds, so a failed call leaves any earlier result in
			// place.
			pkcs10 = builder.build(signBuilder.build(container)).getEncoded();
		} catch (Exception e) {
			// Every failure, including a parse or signing error, is wrapped so that callers catch
			// one type.
			throw new CertRequestGenerateException(e);
		}
	}

	public byte[] getPKCS10() {
		return pkcs10;
	}

	public String getPKCS10B64() {
		// Base64.DEFAULT output includes line breaks and "=" padding.
		return Base64.encodeToString(pkcs10, Base64.DEFAULT);
	}

}
