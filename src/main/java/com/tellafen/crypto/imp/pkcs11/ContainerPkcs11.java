/*
 * Represents one key container on a PKCS#11 token, holding a signing RSA key pair and an
 * encryption RSA key pair with their certificates, all tied together by a shared CKA_ID. Every
 * token call goes through the device's session, so a find, sign or decrypt operation started on it
 * must finish before another begins. Certificate objects and public keys are set from outside, and
 * each certificate setter also parses its object into a Cert. Private keys are found on first use
 * and cached. Signing and decryption run on the token after login, while encryption uses the
 * certificate's public key locally.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NotFindObjectException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;
import com.tellafen.crypto.util.LogUtil;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * PKCS#11设备上的容器：签名和加密各一对RSA密钥及其证书，证书、公钥和私钥以相同的CKA_ID关联
 */
public class ContainerPkcs11 extends ContainerBase {
	private String type;
	/**
	 * These are token certificate objects. The setters keep the matching parsed Cert fields below
	 * in step, and those stay null when parsing fails.
	 */
	private X509PublicKeyCertificate signX509Cert;
	private X509PublicKeyCertificate cryptX509Cert;
	private Cert signCert;
	private Cert cryptCert;
	private RSAPublicKey signPubKey;
	private RSAPublicKey cryptPubKey;
	private RSAPrivateKey signPriKey;
	private RSAPrivateKey cryptPriKey;

	public ContainerPkcs11(DevicePkcs11 device, String type) {
		super(device);
		this.type = type;
	}

	private Session getSession() {
		return ((DevicePkcs11) getDevice()).getSession();
	}

	private String getKeyTag() {
		return getDevice().getName();
	}

	/**
	 * 签名证书的主题，没有时取加密证书的主题，都没有时为空串
	 */
	public String getContainerSubjectName() {
		return signCert != null ? signCert.getSubject() : cryptCert != null ? cryptCert.getSubject() : "";
	}

	/**
	 * Returns null after logging on any failure, including a null argument. A bad certificate
	 * therefore leaves the container as if it had none, and getCert then throws
	 * NoCertExistException.
	 */
	private Cert toCert(X509PublicKeyCertificate x509) {
		try {
			return new CertImp(this, x509.getValue().getByteArrayValue());
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "parse cert failed");
			return null;
		}
	}

	public X509PublicKeyCertificate getSignX509Cert() {
		return signX509Cert;
	}

	public void setSignX509Cert(X509PublicKeyCertificate signX509Cert) {
		this.signX509Cert = signX509Cert;
		this.signCert = toCert(signX509Cert);
	}

	public X509PublicKeyCertificate getCryptX509Cert() {
		return cryptX509Cert;
	}

	public void setCryptX509Cert(X509PublicKeyCertificate cryptX509Cert) {
		this.cryptX509Cert = cryptX509Cert;
		this.cryptCert = toCert(cryptX509Cert);
	}

	public RSAPublicKey getSignPubKey() {
		return signPubKey;
	}

	public void setSignPubKey(RSAPublicKey signPubKey) {
		this.signPubKey = signPubKey;
	}

	public RSAPublicKey getCryptPubKey() {
		return cryptPubKey;
	}

	public void setCryptPubKey(RSAPublicKey cryptPubKey) {
		this.cryptPubKey = cryptPubKey;
	}

	/**
	 * 与公钥CKA_ID相同的私钥，找不到时为null
	 */
	private RSAPrivateKey findPriKey(RSAPublicKey pubKey) {
		// A key without a CKA_ID cannot be matched to its private half, so the lookup is skipped.
		if (pubKey == null || !pubKey.getId().isPresent())
			return null;
		Session session = getSession();
		try {
			RSAPrivateKey template = new RSAPrivateKey();
			template.getToken().setBooleanValue(Boolean.TRUE);
			template.getId().setByteArrayValue(pubKey.getId().getByteArrayValue());
			session.findObjectsInit(template);
			Object[] keys;
			try {
				keys = session.findObjects(1);
			} finally {
				// Closing the search in finally matters because the session allows only one active
				// find. A search left open would make the next findObjectsInit on this session
				// fail.
				session.findObjectsFinal();
			}
			return keys.length == 0 ? null : (RSAPrivateKey) keys[0];
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(), e);
			return null;
		}
	}

	public RSAPrivateKey getSignPriKey() {
		// Only a found key is cached. A null result leaves the field null, so the next call
		// searches the token again.
		if (signPriKey == null)
			signPriKey = findPriKey(signPubKey);
		return signPriKey;
	}

	public RSAPrivateKey getCryptPriKey() {
		if (cryptPriKey == null)
			cryptPriKey = findPriKey(cryptPubKey);
		return cryptPriKey;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String[] supportSignAlgs() {
		return new String[]{"SHA1WithRSA"};
	}

	@Override
	public Cert getCert(boolean isSign) throws NoCertExistException {
		Cert cert = isSign ? signCert : cryptCert;
		if (cert == null)
			throw new NoCertExistException();
		return cert;
	}

	@Override
	public byte[] getPubKey(boolean isSign) throws ContainerException {
		Cert cert = isSign ? signCert : cryptCert;
		RSAPublicKey key = isSign ? signPubKey : cryptPubKey;
		try {
			// The certificate's key takes precedence over the raw key object. Either way, the
			// bytes returned are the X.509 SubjectPublicKeyInfo encoding.
			if (cert != null)
				return cert.getX509Certificate().getPublicKey().getEncoded();
			// BigInteger(1, …) reads the modulus and exponent as unsigned, so a leading byte of
			// 0x80 or above is not taken as a negative number.
			if (key != null)
				return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
						new BigInteger(1, key.getModulus().getByteArrayValue()),
						new BigInteger(1, key.getPublicExponent().getByteArrayValue()))).getEncoded();
		} catch (Exception e) {
			throw new ContainerException(e);
		}
		ContainerException ex = new ContainerException();
		ex.setDetailMessage("公钥不存在");
		throw ex;
	}

	@Override
	public Signer createSigner(String signAlg) throws SignException, LoginException, ConnectionException {
		// The check ignores case, so "sha1withrsa" is accepted. Any other name fails before login.
		if (!"SHA1WithRSA".equalsIgnoreCase(signAlg))
			throw new SignException();
		// Login comes before the lookup because private token objects, such as keys generated
		// below, are visible to a session only after login.
		login();
		RSAPrivateKey key = getSignPriKey();
		if (key == null)
			throw new SignException(new NotFindObjectException("签名密钥"));
		try {
			// signInit starts the operation on the shared session, and the signer receives that
			// same session. No other operation should start on it until signing ends.
			getSession().signInit(Mechanism.SHA1_RSA_PKCS, key);
			return new SignerPkcs11(getSession());
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(), e);
			throw new SignException(e);
		}
	}

	/**
	 * 加密用证书公钥在本地完成，解密用设备上的加密私钥
	 */
	@Override
	public AsymCrypter createAsymCrypter(final boolean isEncrypt)
			throws AsymCryptException, LoginException, ConnectionException {
		// Encryption needs only the certificate and no login. Decryption needs login and the
		// private key.
		if (isEncrypt && cryptCert == null)
			throw new AsymCryptException(new NoCertExistException());
		if (!isEncrypt) {
			login();
			// This call also fills the cryptPriKey field, which the decrypt branch below reads
			// directly instead of going through the getter.
			if (getCryptPriKey() == null)
				throw new AsymCryptException(new NotFindObjectException("加密密钥"));
		}
		return new AsymCrypter() {
			@Override
			public byte[] crypt(byte[] data) throws AsymCryptException {
				try {
					if (isEncrypt) {
						// A new Cipher is made per call. PKCS#1 v1.5 padding matches the token's
						// RSA_PKCS decryption and limits input to the modulus size in bytes minus
						// 11. For example, a 2048-bit key allows 245 bytes, and larger input fails
						// in doFinal.
						Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
						cipher.init(Cipher.ENCRYPT_MODE, cryptCert.getX509Certificate().getPublicKey());
						return cipher.doFinal(data);
					}
					getSession().decryptInit(Mechanism.RSA_PKCS, cryptPriKey);
					return getSession().decrypt(data);
				} catch (Exception e) {
					throw new AsymCryptException(e);
				}
			}
		};
	}

	/**
	 * 在设备上生成签名密钥对，公私钥以随机的CKA_ID关联，证书由setCert导入
	 */
	@Override
	public void generateKeyPair(int keyBits) throws GenKeyPairException, LoginException, ConnectionException {
		login();
		try {
			// Twenty random bytes from the token become the CKA_ID of both halves of the pair,
			// which findPriKey and setCert later match on.
			byte[] id = getSession().generateRandom(20);
			RSAPublicKey pub = new RSAPublicKey();
			pub.getToken().setBooleanValue(Boolean.TRUE);
			pub.getPrivate().setBooleanValue(Boolean.FALSE);
			pub.getId().setByteArrayValue(id);
			pub.getModulusBits().setLongValue((long) keyBits);
			RSAPrivateKey pri = new RSAPrivateKey();
			pri.getToken().setBooleanValue(Boolean.TRUE);
			pri.getPrivate().setBooleanValue(Boolean.TRUE);
			pri.getId().setByteArrayValue(id);
			KeyPair pair = getSession().generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, pub, pri);
			// The new pair replaces the signing keys in memory, and the parsed signing certificate
			// is dropped. signX509Cert stays, so the next setCert(true, …) destroys that old token
			// certificate.
			signPubKey = (RSAPublicKey) pair.getPublicKey();
			signPriKey = (RSAPrivateKey) pair.getPrivateKey();
			signCert = null;
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(), e);
			throw new GenKeyPairException(e);
		}
	}

	@Override
	public void importKeyPair(byte[] privateKey, byte[] publicKey) throws ImportKeyPairException, LoginException {
		// Always throws, because key pairs cannot be imported into this container, whether plain
		// or wrapped.
		throw new ImportKeyPairException();
	}

	@Override
	public void importWappedKeyPair(String keyAlg, byte[] wappedSymKey, byte[] encryptedPriKey, byte[] pubKey)
			throws ImportKeyPairException {
		throw new ImportKeyPairException();
	}

	/**
	 * 证书以其密钥对的CKA_ID存入设备，替换原有的证书
	 */
	@Override
	public void setCert(boolean isSign, Cert cert) throws ImportCertException, LoginException, ConnectionException {
		login();
		RSAPublicKey pubKey = isSign ? signPubKey : cryptPubKey;
		// The certificate must attach to an existing key pair's CKA_ID, so a missing key or ID
		// fails before the token is touched.
		if (pubKey == null || !pubKey.getId().isPresent())
			throw new ImportCertException(new NotFindObjectException(isSign ? "签名密钥" : "加密密钥"));
		try {
			X509PublicKeyCertificate template = new X509PublicKeyCertificate();
			template.getToken().setBooleanValue(Boolean.TRUE);
			template.getPrivate().setBooleanValue(Boolean.FALSE);
			template.getId().setByteArrayValue(pubKey.getId().getByteArrayValue());
			template.getValue().setByteArrayValue(cert.getX509Certificate().getEncoded());
			// The new certificate is created before the old one is destroyed, so a failure during
			// creation leaves the previous certificate in place.
			X509PublicKeyCertificate created = (X509PublicKeyCertificate) getSession().createObject(template);
			X509PublicKeyCertificate old = isSign ? signX509Cert : cryptX509Cert;
			if (old != null)
				getSession().destroyObject(old);
			if (isSign)
				setSignX509Cert(created);
			else
				setCryptX509Cert(created);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "import cert failed");
			throw new ImportCertException(e);
		}
	}
}
