/*
 * Keeps one signing slot and one encryption slot of a container in the KeyStore of a DeviceFile,
 * the device type this container requires. generateKeyPair creates the signing pair and
 * importKeyPair the encryption pair, each stored with a short-lived self-signed certificate from
 * makeCert. setCert later swaps that placeholder for an issued certificate and re-stores the entry
 * under the certificate's serial number. Private-key entries are looked up lazily by alias and
 * cached. createSigner and createAsymCrypter build JCA Signature and Cipher objects from these
 * entries.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NotFindObjectException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;
import com.tellafen.crypto.util.LogUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.jce.X509KeyUsage;
import org.bouncycastle.jce.X509Principal;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class ContainerFile extends ContainerBase {

	/**
	 * Reported by getType; the one-argument constructor sets RSA, and importKeyPair stores nothing
	 * unless it equals "RSA".
	 */
	private String type;

	/**
	 * Keystore aliases of the two private-key entries, set by generateKeyPair and importKeyPair
	 * and used by the lazy entry lookups.
	 */
	private String signAlias;
	private String cryptAlias;

	private X509Certificate signCert;
	private X509Certificate cryptCert;

	/**
	 * Cached private-key entries, null until loaded or built. setCert replaces them with entries
	 * carrying the new chain.
	 */
	private KeyStore.PrivateKeyEntry signEntry;
	private KeyStore.PrivateKeyEntry cryptEntry;

	/**
	 * Held only in memory, never read back from the keystore. getPubKey, decryptWappedSymKey and
	 * the first-issue path of setCert therefore work only after generating or importing in this
	 * same instance.
	 */
	private KeyPair signKeyPair;
	private KeyPair cryptKeyPair;
	// 用于生成临时证书
	private X509Certificate rootCert;
	// BC
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

	// 用于生成临时证书
	private X509Certificate makeCert(KeyPair pair) throws Exception {
		// Builds a self-signed certificate: issuer and subject are the same name, the serial is 1,
		// and the pair's own private key signs it. The two vectors are parallel, so each attribute
		// in ord takes the value at the same position in values.
		try {
			Vector ord = new Vector();
			Vector<String> values = new Vector<String>();
			// 对证书持有者信息进行设置
			ord.addElement(X509Principal.CN);
			ord.addElement(X509Principal.C);
			ord.addElement(X509Principal.O);
			ord.addElement(X509Principal.L);
			ord.addElement(X509Principal.ST);
			values.addElement("root");
			values.addElement("CN");
			values.addElement("tellafen");
			values.addElement("shijiazhuang");
			values.addElement("hebei");

			X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
			gen.setSerialNumber(BigInteger.valueOf(1));
			gen.setIssuerDN(new X509Principal(ord, values));
			// Valid from 50000 ms before to 50000 ms after creation, a 100-second window that the
			// checkValidity call right after generation falls inside.
			gen.setNotBefore(new Date(System.currentTimeMillis() - 50000));
			gen.setNotAfter(new Date(System.currentTimeMillis() + 50000));
			gen.setSubjectDN(new X509Principal(ord, values));
			gen.setPublicKey(pair.getPublic());
			// 设置签名算法名称，在 OID 映射中有定义
			gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
			// 添加密钥用途扩展
			gen.addExtension("2.5.29.15", true,
					new X509KeyUsage(X509KeyUsage.digitalSignature
							| X509KeyUsage.nonRepudiation
							| X509KeyUsage.keyCertSign
							| X509KeyUsage.cRLSign));

			// 扩展密钥用途，设置任意用途
			gen.addExtension("2.5.29.37", true,
					new DERSequence(KeyPurposeId.anyExtendedKeyUsage));
			// 添加使用者别名扩展
			gen.addExtension("2.5.29.17", true,
					new GeneralNames(new GeneralName(GeneralName.rfc822Name,
							"root@test.test")));
			// 通过BC接口生成cert
			rootCert = gen.generate(pair.getPrivate());
			// 验证合法性
			rootCert.checkValidity(new Date());
			rootCert.verify(pair.getPublic());
			return rootCert;
		} catch (Exception e) {
			LogUtil.error("RSACertSigner", "Generate CA cert failed:" + e.getMessage());
			throw e;
		}

	}

	static {
		// Registers BouncyCastle once when the class loads, since key generation, key parsing and
		// the unwrap cipher all request it by the BC name.
		Security.addProvider(new BouncyCastleProvider());
	}

	public ContainerFile(Device device) {
		super(device);

		this.type = "RSA";
	}

	public ContainerFile(Device device, String type) {
		super(device);

		this.type = type;
	}

	public String getSignAlias() {
		return signAlias;
	}

	public void setSignAlias(String signAlias) {
		this.signAlias = signAlias;
	}

	public String getCryptAlias() {
		return cryptAlias;
	}

	public void setCryptAlias(String cryptAlias) {
		this.cryptAlias = cryptAlias;
	}

	public X509Certificate getSignCert() {
		return signCert;
	}

	public void setSignCert(X509Certificate signCert) {
		this.signCert = signCert;
	}

	public X509Certificate getCryptCert() {
		return cryptCert;
	}

	public void setCryptCert(X509Certificate cryptCert) {
		this.cryptCert = cryptCert;
	}

	public String getContainerSubjectName() {
		return signCert != null ? signCert.getSubjectDN().toString()
				: cryptCert != null ? cryptCert.getSubjectDN().toString() : "";
	}

	public boolean hasCert(boolean isSign) {
		return isSign ? (signCert != null) : (cryptCert != null);
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public Cert getCert(boolean isSign) throws NoCertExistException {
		CertImp cert;
		// Each call wraps the stored certificate in a new CertImp. A missing certificate raises
		// NoCertExistException rather than returning null.
		if (isSign) {
			if (signCert == null) {
				throw new NoCertExistException();
			}
			cert = new CertImp(this, signCert);
		} else {
			if (cryptCert == null) {
				throw new NoCertExistException();
			}
			cert = new CertImp(this, cryptCert);
		}

		return cert;
	}

	public KeyStore.PrivateKeyEntry getSignEntry() {
		// Loads the entry on first need when an alias is known, using the device password. Any
		// lookup failure is swallowed, so null comes back and the next call tries again; a
		// successful result stays cached.
		if (signEntry == null && signAlias != null) {
			DeviceFile d = (DeviceFile) getDevice();
			try {
				signEntry = (KeyStore.PrivateKeyEntry) d.getKeyStore().getEntry(
						signAlias,
						new KeyStore.PasswordProtection(d.getPassword()
								.toCharArray()));
			} catch (Exception ex) {
				// 获取不到，已经设置为null
			}
		}

		return signEntry;
	}

	public KeyStore.PrivateKeyEntry getCryptEntry() {
		if (cryptEntry == null && cryptAlias != null) {
			DeviceFile d = (DeviceFile) getDevice();
			try {
				cryptEntry = (KeyStore.PrivateKeyEntry) d.getKeyStore().getEntry(
						cryptAlias,
						new KeyStore.PasswordProtection(d.getPassword()
								.toCharArray()));
			} catch (Exception ex) {
				// 获取不到，已经设置为null
			}
		}

		return cryptEntry;
	}

	@Override
	public String[] supportSignAlgs() {
		// Only SHA1WithRSA is listed, but createSigner passes whatever name it gets to
		// Signature.getInstance.
		return new String[]{"SHA1WithRSA"};
	}

	@Override
	public Signer createSigner(String signAlg) throws SignException,
			LoginException, ConnectionException {
		login();

		KeyStore.Entry entry = getSignEntry();
		if (entry == null) {
			throw new SignException(new NotFindObjectException("签名密钥"));
		}

		PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
		try {
			Signature s = Signature.getInstance(signAlg);
			s.initSign(privateKey);

			return new SignerFile(s);
		} catch (NoSuchAlgorithmException e) {
			throw new SignException(e);
		} catch (InvalidKeyException e) {
			throw new SignException(e);
		}
	}

	@Override
	public AsymCrypter createAsymCrypter(boolean isEncrypt)
			throws AsymCryptException, LoginException, ConnectionException {
		// Encryption uses only the public key of the entry's certificate, so login is skipped;
		// after setCert that is the issued certificate's key. Decryption needs the private key and
		// logs in first.
		if (!isEncrypt) {
			login();
		}

		KeyStore.PrivateKeyEntry entry = getCryptEntry();
		if (entry == null) {
			throw new AsymCryptException(new NotFindObjectException("加密密钥"));
		}

		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");

			if (isEncrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, entry.getCertificate()
						.getPublicKey());
			} else {
				cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
			}

			return new AsymCrypterFile(cipher);
		} catch (Exception ex) {
			throw new AsymCryptException(ex);
		}
	}

	@Override
	public void setCert(boolean isSign, Cert cert) throws ImportCertException, LoginException {
		// Stores the entry under the decimal serial number of the given certificate, so serial
		// 4660 ends up under alias "4660". If the fixed alias from generation or import still
		// exists, the private key comes from the in-memory pair. Otherwise it is read from the
		// current entry. The alias fields are not changed, but the cached entry is replaced, so
		// later lookups return it directly.
		try {
			if (!getDevice().isLogined()) {
				login();
			}

			DeviceFile d = (DeviceFile) getDevice();
			X509Certificate[] chains = new X509Certificate[]{cert.getX509Certificate()};
			if (isSign) {
				if (d.getKeyStore().containsAlias("signPriKey")) {
					d.getKeyStore().deleteEntry("signPriKey");
					signEntry = new KeyStore.PrivateKeyEntry(signKeyPair
							.getPrivate(), chains);
					d.getKeyStore().setEntry(
							cert.getSerialNumber().toString(),
							signEntry,
							new KeyStore.PasswordProtection(d.getPassword()
									.toCharArray()));
				} else {
					// The private key is read through getSignEntry before the old alias is
					// deleted; deleting first could leave the lookup nothing to find.
					signEntry = new KeyStore.PrivateKeyEntry(getSignEntry()
							.getPrivateKey(), chains);
					// the re-issued certificate replaces the one it renews
					d.getKeyStore().deleteEntry(getSignAlias());
					d.getKeyStore().setEntry(
							cert.getSerialNumber().toString(),
							signEntry,
							new KeyStore.PasswordProtection(d.getPassword()
									.toCharArray()));
				}
			} else {
				if (d.getKeyStore().containsAlias("cryptPriKey")) {
					d.getKeyStore().deleteEntry("cryptPriKey");
					cryptEntry = new KeyStore.PrivateKeyEntry(cryptKeyPair
							.getPrivate(), chains);
					d.getKeyStore().setEntry(
							cert.getSerialNumber().toString(),
							cryptEntry,
							new KeyStore.PasswordProtection(d.getPassword()
									.toCharArray()));
				} else {
					cryptEntry = new KeyStore.PrivateKeyEntry(getCryptEntry()
							.getPrivateKey(), chains);
					// the re-issued certificate replaces the one it renews
					d.getKeyStore().deleteEntry(getCryptAlias());
					d.getKeyStore().setEntry(
							cert.getSerialNumber().toString(),
							cryptEntry,
							new KeyStore.PasswordProtection(d.getPassword()
									.toCharArray()));
				}
			}

			d.storeKeyStore("123456".toCharArray());
			//更新软密状态
			d.writeSoConfig(d.readSoConfig().getString("soPassword"), d.getPassword(), true, 6);
		} catch (LoginException e) {
			// A LoginException is rethrown wrapped in a new LoginException. Every other failure,
			// such as a null entry or key pair, becomes an ImportCertException.
			e.printStackTrace();
			throw new LoginException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ImportCertException(e);
		}
	}

	@Override
	public void generateKeyPair(int modulusBit) throws GenKeyPairException,
			LoginException {
		try {
			if (!getDevice().isLogined()) {
				login();
			}

			DeviceFile d = (DeviceFile) getDevice();
			// Always generates RSA through BouncyCastle, whatever the container type, at the given
			// modulus size, for example 2048 bits.
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA", BC);
			keyPairGen.initialize(modulusBit);
			signKeyPair = keyPairGen.generateKeyPair();
			rootCert = makeCert(signKeyPair);
			// A key entry must carry a certificate chain, so the self-signed placeholder serves as
			// a one-element chain until setCert installs the issued one.
			X509Certificate[] chain = new X509Certificate[]{rootCert};
			d.getKeyStore().setKeyEntry("signPriKey", signKeyPair.getPrivate(),
					"123456".toCharArray(), chain);
			d.storeKeyStore("123456".toCharArray());

			this.signAlias = "signPriKey";
		} catch (LoginException e) {
			e.printStackTrace();
			throw new LoginException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenKeyPairException(e);
		}
	}

	// 解密包封过的对称密钥
	private byte[] decryptWappedSymKey(byte[] wappedSymKey)
			throws AsymCryptException {
		// Unwraps with the signing pair's private key held in memory. If generateKeyPair has not
		// run on this instance, the missing pair surfaces as an AsymCryptException.
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING", BC);
			cipher.init(Cipher.DECRYPT_MODE, signKeyPair.getPrivate());

			AsymCrypter crypter = new AsymCrypterFile(cipher);

			return crypter.crypt(wappedSymKey);
		} catch (Exception ex) {
			throw new AsymCryptException(ex);
		}
	}

	@Override
	public void importWappedKeyPair(String symAlg, byte[] wappedSymKey,
									byte[] encryptedPriKey, byte[] cryptPubKey)
			throws ImportKeyPairException, AsymCryptException,
			SymCryptException, LoginException, ConnectionException {
		if (!getDevice().isLogined()) {
			login();
		}

		Device d = getDevice();

		// The steps run in order: unwrap the symmetric key, import it to the device as a temporary
		// key, decrypt the private key with it, then store the pair through importKeyPair.
		byte[] symKey = decryptWappedSymKey(wappedSymKey);

		SKey key = null;
		try {
			// 导入解密后的对称密钥
			key = d.importKey("_tmp_importCert", symAlg, symKey);
			SymCrypter sc = d.createSymCrypter(symAlg, false, key);
			byte[] priKey = sc.symCrypt(encryptedPriKey);
			importKeyPair(priKey, cryptPubKey);
		} catch (DeviceException e) {
			e.printStackTrace();
			throw new ImportKeyPairException(e);
		} catch (KeyException e) {
			e.printStackTrace();
			throw new ImportKeyPairException(e);
		} finally {
			// The temporary key is deleted whether or not the import succeeded; errors while
			// deleting are ignored.
			if (key != null) {
				try {
					d.deleteKey(key);
				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public void importKeyPair(byte[] privateKey, byte[] publicKey)
			throws ImportKeyPairException, LoginException {
		String type = getType();
		DeviceFile d = (DeviceFile) getDevice();

		try {
			// The private key must be PKCS#8 DER and the public key X.509 SubjectPublicKeyInfo
			// DER, matching the key spec classes used.
			if (type.equals("RSA")) {
				KeyFactory keyFactory = KeyFactory.getInstance("RSA", BC);

				PKCS8EncodedKeySpec prikeySpec = new PKCS8EncodedKeySpec(
						privateKey);
				PrivateKey priKey = keyFactory.generatePrivate(prikeySpec);

				X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(
						publicKey);
				PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

				cryptKeyPair = new KeyPair(pubKey, priKey);
				rootCert = makeCert(cryptKeyPair);
				X509Certificate[] chain = new X509Certificate[]{rootCert};
				d.getKeyStore().setKeyEntry("cryptPriKey", priKey,
						"123456".toCharArray(), chain);
				d.storeKeyStore("123456".toCharArray());
				this.cryptAlias = "cryptPriKey";
			}
		} catch (Exception e) {
			throw new ImportKeyPairException(e);
		}
	}

	@Override
	public byte[] getPubKey(boolean isSign) throws ContainerException {
		// Returns the encoded in-memory public key, which is the X.509 SubjectPublicKeyInfo form
		// for RSA keys.
		if (isSign) {
			if (signKeyPair == null) {
				ContainerException e = new ContainerException();
				e.setDetailMessage("公钥不存在");
				throw e;
			}
			PublicKey signPub = signKeyPair.getPublic();
			return signPub.getEncoded();

		} else {
			if (cryptKeyPair == null) {
				ContainerException e = new ContainerException();
				e.setDetailMessage("公钥不存在");
				throw e;
			}
			PublicKey cryptPub = cryptKeyPair.getPublic();
			return cryptPub.getEncoded();
		}
	}
}
