/*
 * Wraps an X.509 certificate, optionally paired with the Container that holds its private key, and
 * implements Cert on top of it. The parse methods decode DER bytes, Base64 text or a stream with
 * the X.509 CertificateFactory of the provider registered in the static block, and replace the
 * held certificate. Verification, encryption and issuer checks run locally on the certificate's
 * public key. Signing and decryption go to the container and throw CertDetachedContainerException
 * when there is none. A certificate must be set before any getter is used.
 */
package com.tellafen.crypto.imp;

import android.util.Base64;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.Verifier;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;

/**
 * 证书操作接口Cert的实现类
 * 
 * */
public class CertImp implements Cert {
	static {
        // Runs once when the class loads, so the provider named by
        // BouncyCastleProvider.PROVIDER_NAME is present for the CertificateFactory lookups below.
        Security.addProvider(new BouncyCastleProvider());
    }
	
	/**
	 * Null when built without a container; createSigner, createAsymCrypter, sign and decrypting
	 * crypt then throw CertDetachedContainerException.
	 */
	private Container container;
	private X509Certificate cert;
	
	
	@Override
	public X509Certificate getX509Certificate() {
		return cert;
	}
	
	public void setX509Certificate(X509Certificate x509cert) {
		cert=x509cert;
	}
	
	@Override
	public Container getContainer() {
		return container;
	}
	
	public CertImp() {
		container=null;
		cert=null;
	}
	
	public CertImp(Container container, X509Certificate cert){
		this.container=container;
		this.cert=cert;
	}
	
	/**
	 * Expects Base64 text, which parse(String) decodes.
	 */
	public CertImp(String certStr) throws CertException {
		container = null;
		parse(certStr);
	}
	
	public CertImp(byte[] certEnBytes) throws CertException {
		container = null;
		parse(certEnBytes);
	}
	
	public CertImp(Container container, byte[] certEnBytes) throws CertException {		
		this.container = container;
		parse(certEnBytes);
	}
	
	public CertImp(InputStream iSReader) throws CertException {
		container = null;
		parse(iSReader);
	}
	
	/**
	 * 解码证书流
	 * 
	 * @param iSReader 输入流
	 */
	@Override
	public void parse(InputStream iSReader) throws CertException {
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			this.cert = (X509Certificate) cf.generateCertificate(iSReader);
		}
		catch (Exception e) {
			// Any decoding or provider failure is wrapped, so callers of parse see only
			// CertException.
			throw new CertException(e);
		}		
	}
	
	/**
	 * 解码二进制数字证书并获得以证书实体的引用。
	 * 
	 * @param certEnBytes 需要解码的证书字节数组
	 * @see Cert
	 */
	@Override
	public void parse(byte[] certEnBytes) throws CertException{
		try{
			ByteArrayInputStream bará = new ByteArrayInputStream(certEnBytes);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			this.cert = (X509Certificate)cf.generateCertificate(bará);
			bará.close();
		}
		catch (Exception e) {
			throw new CertException(e);
		}
	}
	
	@Override
	public void parse(String certB64) throws CertException {
		try{
			ByteArrayInputStream bará = new ByteArrayInputStream(Base64.decode(certB64.getBytes(),Base64.DEFAULT));
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			this.cert = (X509Certificate)cf.generateCertificate(bará);
			bará.close();
		}
		catch(Exception e){
			throw new CertException(e);
		}
	}
	
	@Override
	public String getCertB64() throws CertException {
		try
		{
			// Base64.DEFAULT wraps the output into lines.
			return new String(Base64.encode(this.cert.getEncoded(), Base64.DEFAULT));
		}
		catch (Exception e) {
			throw new CertException(e);
		}		
	}
	
	/**
	 * 返回证书的签名用途密钥bit
	 * 
	 * @return true：有用途，false：不具备
	 */
	@Override
	public boolean isSignCert() {
		// getKeyUsage returns null when there is no key usage extension, which counts as not a
		// signing certificate; index 0 is the digitalSignature bit.
		boolean[] keyUsage = this.cert.getKeyUsage();
		return keyUsage != null && keyUsage[0];
	}
	
	/**
	 * 返回证书的加密用途密钥bit
	 * 
	 * @return true：有用途，false：不具备
	 */
	@Override
	public boolean isEncryptCert() {
		boolean[] keyUsage = this.cert.getKeyUsage();
		// Index 3 is the dataEncipherment bit of the key usage extension.
		return keyUsage != null && keyUsage[3];
	}
	
	/**
	 * 返回证书的拥有者主题信息
	 * 
	 * @return 证书主题
	 */
	@Override
	public DN getSubjectDN() {
		return new DN(this.cert.getSubjectDN().toString());
	}
	
	/**
	 * 返回证书的颁发者信息
	 * 
	 * @return 证书颁发者
	 */
	@Override
	public DN getIssuerDN() {
		return new DN(this.cert.getIssuerDN().toString());
	}
	
	@Override
	public String getNotBeforeDateString(){
		Date notBeforeDate;
		notBeforeDate = this.cert.getNotBefore();
		// Date counts years from 1900 and months from 0, hence the +1900 and +1. Parts are not
		// zero-padded, so the third month prints as "3", not "03". The date is read in the default
		// time zone.
		return (new StringBuilder()).append(notBeforeDate.getYear()+1900)
    							.append("-").append((notBeforeDate.getMonth()+1))
    							.append("-").append(notBeforeDate.getDate()).toString();
	}
	
	@Override
	public String getNotAfterDateString(){
		Date notAfterDate;
		notAfterDate = this.cert.getNotAfter();
		return (new StringBuilder()).append(notAfterDate.getYear()+1900)
    							.append("-").append((notAfterDate.getMonth()+1))
    							.append("-").append(notAfterDate.getDate()).toString();
	}
	
	/**
	 * 获得证书版本号
	 * @return 证书版本号
	 */
	@Override
	public int getVersion(){
		return this.cert.getVersion();
	}
	
	/**
	 * 获得证书生效日期
	 * @return 证书生效日期，java.util.Date格式
	 */
	@Override
	public Date getNotBefore() {
		return this.cert.getNotBefore();
	}
	
	/**
	 * 获得证书失效日期
	 * @return 证书失效日期，java.util.Date格式
	 */
	@Override
	public Date getNotAfter() {
		return this.cert.getNotAfter();
	}
	
	/**
	 * 获得证书序列号
	 * @return 证书序列号
	 */
	@Override
	public BigInteger getSerialNumber() {
		return this.cert.getSerialNumber();
	}
	
	/**
	 * 获得证书主题名称
	 * @return 证书主题
	 */
	@Override
	public String getSubject() {
		return this.cert.getSubjectDN().toString();
	}
	
	/**
	 * 获得证书主题名称中名称-值对的值
	 * @param item 名称-值对的序号
	 * @param index 在名称-值对中的位置写入索引
	 * @return 查询的名称-值对的值
	 */
	@Override
	public String getSubjectItem(int item, int index) {
		return getSubjectDN().getItem(item, index);
	}
	
	/**
	 * 获得证书主题名称中名称-值对的值
	 * @param name 名称-值对的名称
	 * @param index 在名称-值对中的位置写入索引
	 * @return 查询的名称-值对的值
	 */
	@Override
	public String getSubjectItem(String name, int index) {
		return getSubjectDN().getItem(name, index);
	}
	
	/**
	 * 获得证书颁发者名称
	 * @return 证书颁发者名称
	 */
	@Override
	public String getIssuer() {
		return this.cert.getIssuerDN().toString();
	}
	
	/**
	 * 获得证书颁发者名称中名称-值对的值
	 * @param item 名称-值对的序号
	 * @param index 在名称-值对中的位置写入索引
	 * @return 查询的名称-值对的值
	 */
	@Override
	public String getIssuerItem(int item, int index) {
		return getIssuerDN().getItem(item, index);
	}
	
	/**
	 * 获得证书颁发者名称中名称-值对的值
	 * @param name 名称-值对的名称
	 * @param index 在名称-值对中的位置写入索引
	 * @return 查询的名称-值对的值
	 */
	@Override
	public String getIssuerItem(String name, int index) {
		return getIssuerDN().getItem(name, index);
	}
	
	/**
	 * 获得证书主题名称,并使其和SignCtrl控件返回的格式一样
	 * @return 证书主题名称
	 */
	@Override
	public String getSubjectSameWithSignCtrl() {
		return getSubjectDN().toStringSameWithSignCtrl();
	}
	
	/**
	 * 获得证书颁发者名称,并使其和SignCtrl控件返回的格式一样
	 * @return 证书颁发者名称
	 */
	@Override
	public String getIssuerSameWithSignCtrl() {
		return getIssuerDN().toStringSameWithSignCtrl();
	}
	
	@Override
	public String getPubKeyB64() {
		return new String(Base64.encode(cert.getPublicKey().getEncoded(),Base64.DEFAULT));
	}

	
	@Override
	public String getPubKeyType() {
		PublicKey publicKey = cert.getPublicKey();
		String keyType = "";
		
		if( publicKey instanceof JCERSAPublicKey ){
			// The bit length is the length of the modulus written in binary, so a 2048-bit modulus
			// gives "RSA 2048位"; any other key class yields an empty string.
			keyType = "RSA " + ((JCERSAPublicKey)publicKey).getModulus().toString(2).length() + "位";
		}
		else if( publicKey instanceof JCEECPublicKey ){
			// Any JCEECPublicKey is reported as SM2, whatever its curve.
			keyType = "SM2 ";
		}
		
		return keyType;
		
	}

	@Override
	public boolean verify(Cert issuerCert) {
		// Any failure gives false instead of an exception, whether it is a wrong issuer key, a bad
		// signature or a null issuerCert.
		boolean result = false;
		try { 
			cert.verify(issuerCert.getX509Certificate().getPublicKey()); 
			result = true; 
		} 
		catch (Exception e) { 
			result = false; 
		} 
		return result;
	}
	
	@Override
	public Verifier createExtVerifier(String algorithm) throws VerifyException {
		Verifier verifier;
		String sigAlg = algorithm;
		
		try{
			// SM3WithSM2 comes from the provider named "BC2"; other names use the default provider
			// search. initVerify with a certificate throws if a critical key usage extension
			// excludes signing, and that becomes a VerifyException.
			if( "SM3WithSM2".equals(sigAlg) ){
				Signature signature = Signature.getInstance("SM3WithSM2", "BC2");
				signature.initVerify(this.cert);
				verifier = new JceVerifier(signature);
			}
			else{
				Signature signature = Signature.getInstance(sigAlg);
				signature.initVerify(this.cert);
				verifier = new JceVerifier(signature);
			}
		}
		catch(Exception e){
			throw new VerifyException(e);
		}
		
		return verifier;
	}

	@Override
	public Signer createSigner(String algorithm) throws SignException,CertDetachedContainerException,LoginException,ConnectionException {
		if(this.container == null)
			throw new CertDetachedContainerException();
		return this.container.createSigner(algorithm);
	}

	@Override
	public AsymCrypter createAsymCrypter(boolean encrypt) throws AsymCryptException,CertDetachedContainerException,LoginException,ConnectionException {
		if(this.container == null)
			throw new CertDetachedContainerException();
		return this.container.createAsymCrypter(encrypt);
	}
	
	@Override
	public AsymCrypter createExtEnAsymCrypter()throws AsymCryptException {
		AsymCrypter asymCrypter;
		
		try{
			// Certificates that isSM2Cert accepts use the "SM2" cipher from "BC2"; all others are
			// treated as RSA with PKCS#1 v1.5 padding.
			if(this.isSM2Cert()){
				Cipher cipher = Cipher.getInstance("SM2","BC2");
				cipher.init(Cipher.ENCRYPT_MODE,this.cert.getPublicKey());
				asymCrypter = new JceAsymCrypter(cipher);
			}
			else{
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
				cipher.init(Cipher.ENCRYPT_MODE,this.cert.getPublicKey());
				asymCrypter = new JceAsymCrypter(cipher);
			}
		}
		catch(Exception e){
			throw new AsymCryptException(e);
		}
		
		return asymCrypter;
	}

	@Override
	public byte[] extAsymEnCrypt(byte[] in) throws AsymCryptException {
		// A one-shot form of createExtEnAsymCrypter with the same choice of cipher. For RSA the
		// input must fit one block: at most 256 − 11 = 245 bytes for a 2048-bit key.
		byte[] out;
		
		try{
			if(this.isSM2Cert()){
				Cipher cipher = Cipher.getInstance("SM2","BC2");
				cipher.init(Cipher.ENCRYPT_MODE,this.cert.getPublicKey());
				out = cipher.doFinal(in);
			}
			else{
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
				cipher.init(Cipher.ENCRYPT_MODE,this.cert.getPublicKey());
				out = cipher.doFinal(in);
			}
		}
		catch(Exception e){
			throw new AsymCryptException(e);
		}

		
		return out;
	}
	

	@Override
	public boolean verifySignature(String algorithm ,byte[] source, byte[] signature) throws VerifyException {
		// A new verifier is built on every call, so a failure to create it surfaces here as
		// VerifyException.
		Verifier verifier = this.createExtVerifier(algorithm );
		
		return verifier.verify(source, signature);
	}

	@Override
	public byte[] sign(String algorithm,byte[] source) throws SignException, CertDetachedContainerException,LoginException,ConnectionException {
		Signer sign = this.createSigner(algorithm);
		
		return sign.sign(source);		
	}

	@Override
	public byte[] crypt(boolean encrypt,byte[] data) throws AsymCryptException, CertDetachedContainerException,LoginException,ConnectionException {
		byte[] result;
		
		// Encryption needs only the public key and works without a container. Decryption needs the
		// private key, so it goes through the container.
		if(encrypt){
			AsymCrypter crypt = this.createExtEnAsymCrypter();
			result = crypt.crypt(data);
		}
		else{
			AsymCrypter crypt = this.createAsymCrypter(false);
			result = crypt.crypt(data);
		}
		
		return result;
		
	}

	@Override
	public boolean isRSACert() {
		boolean isRSACert = false;
		// The algorithm name must equal "RSA" exactly.
		String algorithm = cert.getPublicKey().getAlgorithm();
		if(algorithm.equals("RSA"))
			isRSACert = true;
		return isRSACert;
	}



	@Override
	public boolean isSM2Cert() {
		boolean isSM2Cert = false;
		String algorithm = cert.getPublicKey().getAlgorithm();
		// Either the dotted OID string or the name "EC" counts, so any EC key is classed as SM2
		// here.
		if(algorithm.equals("1.2.840.10045.2.1") || algorithm.equals("EC"))
			isSM2Cert = true;
		return isSM2Cert;
	}
}
