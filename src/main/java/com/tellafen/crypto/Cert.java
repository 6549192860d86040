package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * 证书接口。
 */
public interface Cert {
	/**
	 * 获取该证书中内部pubkey的base64编码。
	 *
	 * @return public key of base64
	 */
	String getPubKeyB64();

	/**
	 * 获取该证书中内部pubkey的算法类型。
	 *
	 * @return algorithm type of public key
	 */
	String getPubKeyType();

	/**
	 * 是否为加密证书
	 *
	 * @return true if the cert is encrypt cert
	 */
    boolean isEncryptCert();

	/**
	 * 是否为签名证书
	 *
	 * @return true if the cert is sign cert
	 */
    boolean isSignCert();

	/**
	 * 用该证书中的公钥对一段文本进行非对称加密
	 *
	 * @param data 要加密的数据
	 * @return 加密后的二进制数据
	 * @throws AsymCryptException
	 */
	byte[] extAsymEnCrypt(byte[] data) throws AsymCryptException;

	/**
	 * get ext asym encrypt crypter
	 *
	 * @return asym crypter
	 * @throws AsymCryptException
	 */
	AsymCrypter createExtEnAsymCrypter() throws AsymCryptException;

	/**
	 * use cert to verify signature
	 *
	 * @param alg			signature algorithm
	 * @param data			the data to be verified
	 * @param signature		the signature to be verified
	 * @return verify result
	 * @throws VerifyException
	 */
	boolean verifySignature(String alg, byte[] data, byte[] signature) throws VerifyException;

	/**
	 * get ext verifier
	 *
	 * @param alg			verify algorithm
	 * @return verifier
	 * @throws VerifyException
	 */
	Verifier createExtVerifier(String alg) throws VerifyException;

	/**
	 * get parsed X509Certificate
	 *
	 * @return X509Certificate
	 */
	X509Certificate getX509Certificate();

	/**
	 * 用绑定容器的证书私钥对一段文本进行非对称运算
	 *
	 * @param encrypted		是否为加密运算
	 * @param data			要加密或解密的数据
	 * @return 运算结果的二进制数据
	 */
	byte[] crypt(boolean encrypted, byte[] data) throws AsymCryptException, CertDetachedContainerException, LoginException, ConnectionException;

	/**
	 * get asym crypter
	 *
	 * @param encrypted
	 * @return asym crypter
	 * @throws AsymCryptException
	 */
	AsymCrypter createAsymCrypter(boolean encrypted) throws AsymCryptException, CertDetachedContainerException, LoginException, ConnectionException;

    /**
     * 证书数据对对象的签名,内部使用绑定的密钥对
     *
     * @param signAlg 签名算法
     * @param data				被签名数据
     * @return 签名结果
     */
    byte[] sign(String signAlg, byte[] data) throws SignException, CertDetachedContainerException, LoginException, ConnectionException;

	/**
	 *
	 * @param signAlg
	 * @return signer
	 * @throws SignException
	 */
	Signer createSigner(String signAlg) throws SignException, CertDetachedContainerException, LoginException, ConnectionException;

	/**
	 * Parse the input string as the pem format cert
	 *
	 * @param pemFormatCert the input string who will be parsed
	 */
	void parse(String pemFormatCert) throws CertException;

	/**
	 * Parse the input byte array as the der format cert
	 * @param derFormatCert
	 *
	 */
	void parse(byte[] derFormatCert) throws CertException;

	/**
	 * Parse the input stream as the der format cert;
	 *
	 * @param cert the stream who the cert hide
	 */
	void parse(InputStream cert) throws CertException;

	/**
	 * get the cert sn
	 *
	 * @return cert sn
	 */
	BigInteger getSerialNumber();

	/**
	 * get the cert version
	 *
	 * @return cert version
	 */
	int getVersion();

	/**
	 * get the cert not before time
	 *
	 * @return not before
	 */
	Date getNotBefore();

	/**
	 * get not before time string
	 *
	 * @return not before time string
	 */
	String getNotBeforeDateString();

	/**
	 * get the cert not after time
	 *
	 * @return not after
	 */
	Date getNotAfter();

	/**
	 * get the cert not after time string
	 *
	 * @return not after time string
	 */
	String getNotAfterDateString();

	/**
	 * get the cert subject Name
	 *
	 * @return cert subject Name
	 */
	String getSubject();

	/**
	 * get the cert sign object item in DN
	 *
	 * @param itemName the item name in DN
	 * @param position if itemName has more than one item , determine which one you want
	 * @return cert subject item in DN, "" if the itemName do not exist
	 */
	String getSubjectItem(String itemName, int position);

	/**
	 * get the cert sign object item in DN
	 *
	 * @param id for the specify constant value defined in DN
	 * @param position if id has more than one item , determine which one you want
	 * @return cert subject item in DN, "" if the id do not exist
	 */
	String getSubjectItem(int id, int position);

	/**
	 *
	 * @return dn
	 */
	DN getSubjectDN();

	/**
	 * get the cert sign object issuer
	 *
	 * @return sign object issuer
	 */
	String getIssuer();

	/**
	 * get the cert sign object item in DN
	 *
	 * @param itemName the item name in DN
	 * @param position if itemName has more than one item , determine which one you want
	 * @return cert issuer item in DN, "" if the itemName do not exist
	 */
	String getIssuerItem(String itemName, int position);

	/**
	 * get the cert sign object item in DN
	 *
	 * @param itemID for the specify constant value defined in DN
	 * @param position if itemID has more than one item , determine which one you want
	 * @return cert issuer item in DN, "" if the id do not exist
	 */
	String getIssuerItem(int itemID, int position);

	/**
	 *
	 * @return issuer dn
	 */
	DN getIssuerDN();

	/**
	 *
	 * @return cert base64
	 */
	String getCertB64() throws CertException;

	/**
	 * 获取证书绑定的容器。
	 */
	Container getContainer();

	/**
	 * 是否为国密算法证书
	 *
	 * @return true if the cert is sm2 cert
	 */
	boolean isSM2Cert();

	/**
	 *
	 * @return true if the cert is rsa cert
	 */
	boolean isRSACert();

	/**
	 * compare with otherCert
	 *
	 * @param otherCert the cert to be compare with
	 * @return compare result
	 */
	boolean verify(Cert otherCert);

	/**
	 * get subject same with sign ctrl
	 *
	 * @return subject formated just like signControl
	 */
	String getSubjectSameWithSignCtrl();

	/**
	 * get issuer same with sign ctrl
	 *
	 * @return issuer formated just like signControl
	 */
	String getIssuerSameWithSignCtrl();

	/**
	 * Cert factory methods
	 */
    class Creator {
		/**
		 * Create a cert from the pem format String
		 *
		 * @param pemFormatCert
		 * @return Cert
		 * @throws CertException
		 */
		public static Cert create(Context context, String pemFormatCert) throws CertException {
			try {
                Cert cert = ObjectFactory.getInstance(context).createCert();
				cert.parse(pemFormatCert);
				return cert;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}

		/**
		 * Create a cert from the der format byte[]
		 *
		 * @param context
		 * @param derFormatCert
		 * @return a new Cert
		 * @throws CertException
		 */
		public static Cert create(Context context, byte[] derFormatCert) throws CertException {
			try {
				Cert cert = ObjectFactory.getInstance(context).createCert();
				cert.parse(derFormatCert);
				return cert;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}

		/**
		 * Create a cert from the der format cert hide on stream
		 *
		 * @param context Application level context
		 * @param certStream the stream hold the cert
		 * @return a new Cert
		 * @throws CertException
		 * @see com.tellafen.crypto.Cert
		 */
		public static Cert create(Context context, InputStream certStream) throws CertException {
			try {
				Cert cert = ObjectFactory.getInstance(context).createCert();
				cert.parse(certStream);
				return cert;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}
	}
}
