/*
 * Exposes one PKCS#11 token, through the IAIK wrapper, as a device that every operation reaches
 * through a single shared session and a local logged-in flag. open() creates the session and
 * login() opens it on demand before logging the user in. logout() and then close() undo these
 * steps in that order. Certificates, public keys, secret keys and data objects are all found by
 * template searches, and each search must be ended with findObjectsFinal before the session can
 * start another. Container listing pairs each certificate with the public key of the same ID and
 * groups them by subject. Symmetric algorithm names map to mechanisms and key templates through
 * built-in cases first, then through the provider's PKCS#11 configuration.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.LogUtil;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class DevicePkcs11 extends DeviceBase{
	/**
	 * Upper bound passed to every findObjects call here, so each search returns at most 128
	 * objects; any beyond that are not seen by listing, enumeration or lookup.
	 */
	final static int MaxObjectCount = 128;
	
	/**
	 * The one session used by every token call of this device; null means closed, and close()
	 * resets it so a later open() creates a fresh one.
	 */
	private Session session;
	
	/**
	 * Local record of whether the user PIN was accepted; it is never read back from the token, so
	 * login(), logout() and close() must keep it in step.
	 */
	private boolean isLogined = false;
	
	private Token token;
	
	public DevicePkcs11(Provider p,Token token){
		super(p);
		this.token = token;
	}
	
	/**
	 * Gives other classes of this package the shared session; it is null while the device is
	 * closed.
	 */
	Session getSession(){
		return session;
	}
	
	/**
	 * Tag for every log line of this device; it is the device name from DeviceBase.
	 */
	private String getKeyTag(){
		return this.getName();
	}

	/**
	 * Fills names and type from the provider configuration, and versions, memory figures, label,
	 * PIN limits and serial from the token's TokenInfo. The token is queried directly, so no open
	 * session is needed; a TokenException is logged and rethrown as DeviceException.
	 */
	@Override
	public Device.DeviceInfo getDeviceInfo() throws DeviceException {
		Device.DeviceInfo info = new Device.DeviceInfo();
		info.setDeviceName(this.getProvider().getConfig().getDeviceName());
		info.setType("pkcs11");
		info.setSubType(this.getProvider().getConfig().getName());
		try {
			TokenInfo tinfo = token.getTokenInfo();
			info.setFirmwareVersion(tinfo.getFirmwareVersion().toString());
			info.setHardwareVersion(tinfo.getHardwareVersion().toString());
			info.setFreePrivateMemory(tinfo.getFreePrivateMemory());
			info.setFreePublicMemory(tinfo.getFreePublicMemory());
			info.setLabel(tinfo.getLabel());
			info.setManufacturerID(tinfo.getManufacturerID());
			info.setMaxPinLen(tinfo.getMaxPinLen());
			info.setMinPinLen(tinfo.getMinPinLen());
			info.setSerialNumber(tinfo.getSerialNumber());
			info.setTotalPrivateMemory(tinfo.getTotalPrivateMemory());
			info.setTotalPublicMemory(tinfo.getTotalPublicMemory());
			return info;
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			throw new DeviceException(e);
		}
	}

	@Override
	public int getKeystoreVersion() {
		return 0;
	}
	
	/**
	 * Opens a serial read-write session with no callback; write access is needed because key, data
	 * and PIN operations here create, change or destroy token objects.
	 */
	@Override
	public void open() throws DeviceOpenException{
		try {
			session = this.token.openSession(true, true, null, null);
			LogUtil.debug(this.getKeyTag(), "openSession success, sessionHandle="+this.session.getSessionHandle()+",tokenID="+this.token.getTokenID());
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "openSession failed, tokenID="+this.token.getTokenID());
			throw new DeviceOpenException(e);
		}
	}
	
	@Override
	public boolean isOpened(){
		return session!=null;
	}
	
	/**
	 * The field is set to null even when closing fails, so isOpened() reports false afterward and
	 * open() can start over.
	 */
	@Override
	public void close(){
		// Logout has to run first because it uses the session that is closed below.
		this.logout();
		if (this.session!=null) {
			try {
				this.session.closeSession();
				LogUtil.debug(this.getKeyTag(), "closeSession success,sessionHandle="+this.session.getSessionHandle());
			} catch (TokenException e) {
				Pkcs11Util.logError(this.getKeyTag(), e);
				LogUtil.error(this.getKeyTag(), "closeSession failed,sessionHandle"+this.session.getSessionHandle());
			}
			session = null;
		}
	}

	/**
	 * Logs in as the normal user (the true argument), and only when the flag says not yet logged
	 * in. The session is opened first if needed, and a failure to open is wrapped as
	 * LoginException.
	 */
	@Override
	public void login(String password) throws LoginException {
		try {
			if (!this.isLogined()) {
				if(!this.isOpened()){
					try {
						open();
					} catch (Exception e) {
						throw new LoginException(e);
					}
				}
				this.session.login(true, password.toCharArray());
				this.isLogined = true;
				LogUtil.debug(this.getKeyTag(), "login session success,sessionHandle="+this.session.getSessionHandle());
			}	
		}catch (TokenException e) {
			// 0x100 is CKR_USER_ALREADY_LOGGED_IN: the token already holds a user login for this
			// application, so the flag is set and the call counts as success.
			if (e instanceof PKCS11Exception && ((PKCS11Exception)e).getErrorCode()==0x100) {
				this.isLogined = true;
				LogUtil.debug(this.getKeyTag(), "login session success(already login),sessionHandle="+this.session.getSessionHandle());
				return;
			}
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "login session failed,sessionHandle="+this.session.getSessionHandle());
			// Any other error becomes a PasswordException. For 0xA0 the message carries a count
			// read from getDeviceInfo().getFreePrivateMemory(); for 0xA4 it reports the device
			// locked; if that info lookup fails, its DeviceException is wrapped in a plain
			// PasswordException instead.
			try {
				String errorCode = e.getMessage();
				PasswordException px = new PasswordException(e);
				// The wrapper's message is the error code in hex: CKR_PIN_INCORRECT (0xA0) or
				// CKR_PIN_LOCKED (0xA4).
				if ("0x000000A0".equals(errorCode)) {
					long retrey = getDeviceInfo().getFreePrivateMemory();
					px.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！",retrey));
				} else if ("0x000000A4".equals(errorCode)) {//UKey被锁死
					px.setDetailMessage("设备已锁定！");
				}
				throw px;
			} catch (DeviceException e1) {
				throw new PasswordException(e1);
			}
		} 
	}
	
	/**
	 * Checks the new PIN length against the token's limits before any token call: with minimum 6
	 * and maximum 16, a 5-character PIN throws IllegalArgumentException. The change then runs on
	 * the current session, which must already be open.
	 */
	@Override
	public void setPassword(String oldPassword, String newPassword) throws SetPasswordException, DeviceException {
		Device.DeviceInfo info = this.getDeviceInfo();
		if (newPassword.length()<info.getMinPinLen()||newPassword.length()>info.getMaxPinLen()) {
			throw new IllegalArgumentException("密码长度不合法");
		}
		try {
			this.session.setPIN(oldPassword.toCharArray(), newPassword.toCharArray());
			LogUtil.debug(this.getKeyTag(), "setPIN sucess");
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "setPIN failed");
			// The exception is built without the TokenException as cause; only its detail message
			// reflects 0xA0, with the same count as in login(), or 0xA4.
			SetPasswordException ex = new SetPasswordException();
			String errorCode = e.getMessage();
			if ("0x000000A0".equals(errorCode)) {
				long retrey = getDeviceInfo().getFreePrivateMemory();
				ex.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！",retrey));
			} else if ("0x000000A4".equals(errorCode)) {//UKey被锁死
				ex.setDetailMessage("设备已锁定！");
			}
			throw ex;
		} 
	}
	
	/**
	 * Logs in as security officer (the false argument), sets the user PIN with initPIN, then logs
	 * out. The new user PIN must meet the same length rule as in setPassword, and the isLogined
	 * flag is left unchanged.
	 */
	@Override
	public void initPassword(String soPassword, String initUserPassword) throws SetPasswordException, DeviceException {
		Device.DeviceInfo info = this.getDeviceInfo();
		if (initUserPassword.length()<info.getMinPinLen()||initUserPassword.length()>info.getMaxPinLen()) {
			throw new IllegalArgumentException("密码长度不合法");
		}
		try {
			this.session.login(false, soPassword.toCharArray());
			LogUtil.debug(this.getKeyTag(), "login SO success");
			this.session.initPIN(initUserPassword.toCharArray());
			LogUtil.debug(this.getKeyTag(), "initPIN success");
			this.session.logout();
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "initPIN failed");
			throw new SetPasswordException(e);
		} 
	}
	

	@Override
	public boolean isLogined() {
		return this.isLogined;
	}

	/**
	 * The token is called only when the flag is set. The flag is cleared even if that call fails,
	 * so a later login() tries again.
	 */
	@Override
	public void logout() {
		if (this.isLogined()) {
			try {
				this.session.logout();
				LogUtil.debug(this.getKeyTag(), "logout session success");
			} catch (TokenException e) {
				Pkcs11Util.logError(getKeyTag(),e);
				LogUtil.error(this.getKeyTag(), "logout session failed");

			}
			this.isLogined = false;
		}
	}

	/**
	 * Searches for X.509 certificate objects stored on the token (CKA_TOKEN true) and casts each
	 * result. findObjectsFinal runs in finally, so the search ends on both success and failure; a
	 * failure there also becomes DeviceException.
	 */
	private X509PublicKeyCertificate[] findCerts() throws DeviceException{
		X509PublicKeyCertificate[] certs;
		try {
			X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
			certTemplate.getToken().setBooleanValue(Boolean.TRUE);
			session.findObjectsInit(certTemplate);
			Object[] objs = session.findObjects(MaxObjectCount);
			certs = new X509PublicKeyCertificate[objs.length];
			for (int i = 0; i < objs.length; i++) {
				certs[i] = (X509PublicKeyCertificate)objs[i];
			}
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			throw new DeviceException(e);
		} finally {
			try {
				session.findObjectsFinal();
			} catch (TokenException e) {
				Pkcs11Util.logError(getKeyTag(),e);
				throw new DeviceException(e);
			}
		}
		return certs;
	}
	
	/**
	 * Returns the first RSA public key whose CKA_ID equals the certificate's ID, or null when the
	 * certificate has no ID or no key matches. The shared ID is the only link this code uses
	 * between a certificate and its key.
	 */
	private RSAPublicKey findPublicKeyByCert(X509PublicKeyCertificate cert) throws DeviceException{
		RSAPublicKey key = null;
		try {
			RSAPublicKey pubKeyTemplate = new RSAPublicKey();
			ByteArrayAttribute id = cert.getId();
			if (id==null) {
				return null;
			}
			pubKeyTemplate.getId().setByteArrayValue(id.getByteArrayValue());
			session.findObjectsInit(pubKeyTemplate);
			Object[] objs = session.findObjects(MaxObjectCount);
			if(objs==null||objs.length<1){
				return null;
			}
			key = (RSAPublicKey) objs[0];

		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			throw new DeviceException(e);
		} finally {
			try {
				session.findObjectsFinal();
			} catch (TokenException e) {
				Pkcs11Util.logError(getKeyTag(),e);
				throw new DeviceException(e);
			}
		}
		return key;
	}

    /**
     * Linear search for the first container whose subject name equals the given one; a null result
     * tells putCert to make a new container.
     */
    private ContainerPkcs11 getContainer(List<ContainerPkcs11> containers,String subjectName) {
        ContainerPkcs11 container = null;
        for (ContainerPkcs11 c : containers) {
            String containerName = c.getContainerSubjectName();
            if (containerName.equals(subjectName)) {
                container = c;
                break;
            }
        }
        return container;
    }
    
    /**
     * Groups certificates by subject, so a sign certificate and an encrypt certificate with the
     * same subject share one container. A new container is typed SM2 or RSA from the certificate
     * and is kept only if the certificate is a sign or encrypt certificate. In an existing
     * container, a later certificate of the same role replaces the earlier one.
     */
    private void putCert(List<ContainerPkcs11> containers,X509PublicKeyCertificate cert,RSAPublicKey pubKey){
    	if (cert==null) {
			return;
		}
    	//如果找不到对应的PublicKey不加入Container
    	if (pubKey==null) {
    		return;
		}
    	try {
			Cert c = new CertImp(cert.getValue().getByteArrayValue());
			ContainerPkcs11 cf = getContainer(containers,c.getSubject());
			if(cf==null){
				//新的容器
				ContainerPkcs11 cf1 = new ContainerPkcs11(this, c.isSM2Cert()?"SM2":"RSA");
				if(c.isSignCert()){
					cf1.setSignX509Cert(cert);
					cf1.setSignPubKey(pubKey);
					containers.add(cf1);
				}
				else if(c.isEncryptCert()){
					cf1.setCryptX509Cert(cert);
					cf1.setCryptPubKey(pubKey);
					containers.add(cf1);
				}
			}
			else{
				//已经存在的容器
				if(c.isSignCert()){
					cf.setSignX509Cert(cert);
					cf.setSignPubKey(pubKey);
				}
				else if(c.isEncryptCert()){
					cf.setCryptX509Cert(cert);
					cf.setCryptPubKey(pubKey);
				}
			}
    	} catch (Exception e1) {
			//扎到非法证书
			LogUtil.error(this.getKeyTag(), "put cert to container failed");
		}
    }
	
	/**
	 * Each certificate and its public key go to putCert. A certificate with no key, no sign or
	 * encrypt role, or unparsable content leaves no container. For example, a sign and an encrypt
	 * certificate for one subject, each with a matching key, give one container with both halves
	 * set.
	 */
	@Override
	public List<? extends Container> listContainer() throws DeviceException {
		this.checkDeviceOpened();
		List<ContainerPkcs11> containers = new ArrayList<ContainerPkcs11>();
		X509PublicKeyCertificate[] certs = this.findCerts();
		if(certs!=null){
			//publicKey and certificate matching by ID
			for (X509PublicKeyCertificate cert : certs) {
				RSAPublicKey pubKey = this.findPublicKeyByCert(cert);
				putCert(containers, cert, pubKey);
			}
		}
		return containers;
	}
	
	
	/**
	 * Turns the token's mechanism list into transformation names. Nine DES, DESede and AES
	 * mechanisms map to fixed names, for example AES_CBC_PAD to "AES/CBC/PKCS5Padding". Any other
	 * mechanism is added once for each configured name with the same code. Any failure, including
	 * a closed device, yields an empty array instead of an exception.
	 */
	@Override
	public String[] supportSymCryptAlgs() {
		try {
			this.checkDeviceOpened();
			Token token = this.session.getToken();
			Mechanism[] mechanisms = token.getMechanismList();
			List<String> ret = new ArrayList<String>();
			ProviderConfigPkcs11 config = (ProviderConfigPkcs11)this.getProvider().getConfig();
			MechanismConfig[] mc = config.getSymCryptMechanism();
			for (Mechanism m : mechanisms) {
				long code = m.getMechanismCode();
				if(code==Mechanism.DES_ECB.getMechanismCode()){
					ret.add("DES/ECB/NoPadding");
				}else if(code==Mechanism.DES_CBC.getMechanismCode()){
					ret.add("DES/CBC/NoPadding");
				}else if(code==Mechanism.DES_CBC_PAD.getMechanismCode()){
					ret.add("DES/CBC/PKCS5Padding");
				}
				else if(code==Mechanism.DES3_ECB.getMechanismCode()){
					ret.add("DESede/ECB/NoPadding");
				}else if(code==Mechanism.DES3_CBC.getMechanismCode()){
					ret.add("DESede/CBC/NoPadding");
				}else if(code==Mechanism.DES3_CBC_PAD.getMechanismCode()){
					ret.add("DESede/CBC/PKCS5Padding");
				}
				else if(code==Mechanism.AES_ECB.getMechanismCode()){
					ret.add("AES/ECB/NoPadding");
				}else if(code==Mechanism.AES_CBC.getMechanismCode()){
					ret.add("AES/CBC/NoPadding");
				}else if(code==Mechanism.AES_CBC_PAD.getMechanismCode()){
					ret.add("AES/CBC/PKCS5Padding");
				}else if (mc!=null) {
					for (int i = 0; i < mc.length; i++) {
						if(m.getMechanismCode()==mc[i].getMechanism()){
							ret.add(mc[i].getAlg());
						}
					}
				}
			}
			return ret.toArray(new String[]{});
		} catch (Exception e) {
			return new String[]{};
		} 
	}

	/**
	 * Chooses by the prefix of the transformation: "AES/CBC/PKCS5Padding" starts with "AES/" and
	 * gives AES_KEY_GEN. Other names take the first configured key-generation entry whose
	 * algorithm name is a prefix of alg; no match throws NoSuchAlgorithmException.
	 */
	Mechanism getSymCryptKeyGenMechanism(String alg) throws NoSuchAlgorithmException{
		if(alg.startsWith("DES/")){
			return Mechanism.DES_KEY_GEN;
		} else if(alg.startsWith("DESede/")){
			return Mechanism.DES3_KEY_GEN;
		} else if(alg.startsWith("AES/")){
			return Mechanism.AES_KEY_GEN;
		}
		else{
			ProviderConfigPkcs11 config = (ProviderConfigPkcs11)this.getProvider().getConfig();
			MechanismConfig[] mc = config.getSymKeyGenMechanism();
			if (mc!=null) {
				for (int i = 0; i < mc.length; i++) {
					if(alg.startsWith(mc[i].getAlg())){
						return new Mechanism(mc[i].getMechanism());
					}
				}
			}
		}
		throw new NoSuchAlgorithmException("算法"+alg+"不支持");
	}
	
	/**
	 * Maps an exact transformation name to a mechanism through the built-in names and the
	 * configured symmetric mechanisms; m still null at the end means the name is unsupported.
	 */
	Mechanism getSymCryptMechanism(String alg,byte[] iv) throws NoSuchAlgorithmException{
		Mechanism m = null;
		if(alg.equals("DES/ECB/NoPadding")){
			m = Mechanism.DES_ECB;
		}else if(alg.equals("DES/CBC/NoPadding")){
			m = Mechanism.DES_CBC;
		}else if(alg.equals("DES/CBC/PKCS5Padding")){
			m = Mechanism.DES_CBC_PAD;
		}
		if(alg.equals("DESede/ECB/NoPadding")){
			m = Mechanism.DES3_ECB;
		}else if(alg.equals("DESede/CBC/NoPadding")){
			m = Mechanism.DES3_CBC;
		}else if(alg.equals("DESede/CBC/PKCS5Padding")){
			m = Mechanism.DES3_CBC_PAD;
		}
		if(alg.equals("AES/ECB/NoPadding")){
			m = Mechanism.AES_ECB;
		}else if(alg.equals("AES/CBC/NoPadding")){
			m = Mechanism.AES_CBC;
		}else if(alg.equals("AES/CBC/PKCS5Padding")){
			m = Mechanism.AES_CBC_PAD;
		}
		else{
			ProviderConfigPkcs11 config = (ProviderConfigPkcs11)this.getProvider().getConfig();
			MechanismConfig[] mc = config.getSymCryptMechanism();
			if (mc!=null) {
				for (int i = 0; i < mc.length; i++) {
					if(alg.equals(mc[i].getAlg())){
						m = new Mechanism(mc[i].getMechanism());
						break;
					}
				}
			}
		}
		if (m==null) {
			throw new NoSuchAlgorithmException("算法"+alg+"不支持");
		}
		// For modes that need an IV, the IV goes on a new Mechanism with the same code, never on
		// shared static constants such as Mechanism.AES_CBC, which later calls reuse.
		if(SymCrypterBase.isNeedIv(alg)){
			m = new Mechanism(m.getMechanismCode());
			m.setParameters(new InitializationVectorParameters(iv));
		}
		return m;
	}
	
	/**
	 * Builds a key template whose type follows the transformation prefix, and fills CKA_VALUE only
	 * when value is non-null. Null gives a template for generateKey; bytes give an object for
	 * importKey. Unknown prefixes use the first configured key type whose algorithm name is a
	 * prefix of alg.
	 */
	SecretKey createSymCryptKey(String alg,byte[] value) throws NoSuchAlgorithmException{
		if(alg.startsWith("DES/")){
			DESSecretKey key = new DESSecretKey();
			if(value!=null){
				key.getValue().setByteArrayValue(value);
			}
			return key;
		} else if(alg.startsWith("DESede/")){
			DES3SecretKey key = new DES3SecretKey();
			if(value!=null){
				key.getValue().setByteArrayValue(value);
			}
			return key;
		} else if(alg.startsWith("AES/")){
			AESSecretKey key = new AESSecretKey();
			if(value!=null){
				key.getValue().setByteArrayValue(value);
			}
			return key;
		}
		else{
			ProviderConfigPkcs11 config = (ProviderConfigPkcs11)this.getProvider().getConfig();
			KeyTypeConfig[] kc = config.getSymKeyType();
			if (kc!=null) {
				for (int i = 0; i < kc.length; i++) {
					if(alg.startsWith(kc[i].getAlg())){
						DefinedSecretKey key = new DefinedSecretKey(kc[i].getKeyType());
						if(value!=null){
							key.getValue().setByteArrayValue(value);
						}
						return key;
					}
				}
			}
		}
		throw new NoSuchAlgorithmException("算法"+alg+"不支持");
	}
	
	/**
	 * Value-less form, used when the token generates the key itself.
	 */
	SecretKey createSymCryptKey(String alg) throws NoSuchAlgorithmException{
		return createSymCryptKey(alg, null);
	}
	
	
	/**
	 * Refuses to start when the license check result is 0, and puts the license message on the
	 * DeviceException. Otherwise it starts an encrypt or decrypt operation on the shared session;
	 * the returned crypter continues that operation on the same session, and PKCS#11 allows one
	 * active encryption and one active decryption per session at a time.
	 */
	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key,byte[] iv) throws SymCryptException,DeviceException {
		this.checkDeviceOpened();
		LICENSE.CheckLicenseResult result = LICENSE.getInstance().checkLicense();
		if (result.getResult()==0) {
			DeviceException de = new DeviceException();
			de.setDetailMessage(result.getMessage());
			throw de;
		} 
		try {
			Mechanism cryptMechanism = this.getSymCryptMechanism(alg,iv);
			if(encrypt){
				// The cast requires an SKeyPkcs11; any other SKey type fails here and surfaces as
				// SymCryptException.
				session.encryptInit(cryptMechanism, ((SKeyPkcs11)key).getP11Key());
				LogUtil.debug(this.getKeyTag(), "encryptInit success");
			}
			else{
				session.decryptInit(cryptMechanism, ((SKeyPkcs11)key).getP11Key());
				LogUtil.debug(this.getKeyTag(), "decryptInit success");
			}
			return new SymCrypterPkcs11(session, encrypt,alg);
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(e);
		}
	}

	/**
	 * Reads the key's CKA_VALUE from the token through the session; a token that marks the key
	 * sensitive can refuse this, which surfaces as TokenException.
	 */
	byte[] getSecretKeyValue(SecretKey key) throws TokenException{
		return DefinedSecretKey.getInstance(session, key).getValue().getByteArrayValue();
	}
	
	/**
	 * Keeps a label unique by removing any key already stored under it. A KeyException from the
	 * lookup (no such key) or from the deletion is swallowed, while a DeviceException still
	 * propagates.
	 */
	void deleteKeyIfExist(String name) throws DeviceException,KeyException{
		try {
			SKey key = this.getKey(name);
			this.deleteKey(key);
		} catch (KeyException e) {
			//do nothing
		}
	}
	
	/**
	 * Replaces any key with the same label. The token then generates a persistent, non-private key
	 * that may encrypt and decrypt, and the key is returned with its value read back from the
	 * token.
	 */
	@Override
	public SKey generateKey(String name, String alg) throws KeyException,DeviceException {
		this.checkDeviceOpened();
		this.deleteKeyIfExist(name);
		try {
			Mechanism mechanism = this.getSymCryptKeyGenMechanism(alg);
			SecretKey skey = this.createSymCryptKey(alg);
			skey.getToken().setBooleanValue(Boolean.TRUE);
			skey.getLabel().setCharArrayValue(name.toCharArray());
			// CKA_PRIVATE false lets getKey find the key without a user login.
			skey.getPrivate().setBooleanValue(Boolean.FALSE);
			skey.getEncrypt().setBooleanValue(Boolean.TRUE);
			skey.getDecrypt().setBooleanValue(Boolean.TRUE);
			SecretKey key = (SecretKey)session.generateKey(mechanism, skey);
			LogUtil.debug(this.getKeyTag(), "generateKey success");
			return new SKeyPkcs11(name, getSecretKeyValue(key), key);
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "generateKey failed");
			throw new KeyException(e);
		} 
	}
	
	/**
	 * Uses the same template settings as generateKey, but the caller's bytes become CKA_VALUE and
	 * the object is created directly; the returned SKey keeps the caller's array rather than a
	 * value read back.
	 */
	@Override
	public SKey importKey(String name, String alg, byte[] key)throws KeyException,DeviceException {
		this.checkDeviceOpened();
		this.deleteKeyIfExist(name);
		try {
			SecretKey skey = this.createSymCryptKey(alg,key);
			skey.getToken().setBooleanValue(Boolean.TRUE);
			skey.getLabel().setCharArrayValue(name.toCharArray());
			skey.getPrivate().setBooleanValue(Boolean.FALSE);
			skey.getEncrypt().setBooleanValue(Boolean.TRUE);
			skey.getDecrypt().setBooleanValue(Boolean.TRUE);
			SecretKey rkey = (SecretKey)this.session.createObject(skey);
			LogUtil.debug(this.getKeyTag(), "createObject skey success");
			return new SKeyPkcs11(name, key, rkey);
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "createObject skey failed");
			throw new KeyException(e);
		} 
	}
	
	/**
	 * Looks up a token secret key by exact label and returns the first match with its value. No
	 * match throws a KeyException without cause, which deleteKeyIfExist treats as a free name.
	 * Errors while ending the search are only logged.
	 */
	@Override
	public SKey getKey(String name) throws KeyException,DeviceException {
		this.checkDeviceOpened();
		SecretKey skey = new SecretKey();
		skey.getLabel().setCharArrayValue(name.toCharArray());
		skey.getToken().setBooleanValue(Boolean.TRUE);
		try {
			this.session.findObjectsInit(skey);
			Object[] keys = this.session.findObjects(MaxObjectCount);
			if (keys==null||keys.length==0) {
				LogUtil.debug(this.getKeyTag(), "can not find skey "+name);
				throw new KeyException();
			}
			SecretKey key = (SecretKey) keys[0];
			return new SKeyPkcs11(name,getSecretKeyValue(key),key);
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "find key "+name+" failed");
			throw new KeyException(e);
		} finally{
			try {
				this.session.findObjectsFinal();
			} catch (Exception e) {
				//ignore
				Pkcs11Util.logError(getKeyTag(),e);
			}
		}
	}
	
	/**
	 * The cast accepts only keys made by this device type; others fail and are rethrown as
	 * KeyException.
	 */
	@Override
	public void deleteKey(SKey key) throws KeyException,DeviceException {
		this.checkDeviceOpened();
		try {
			this.session.destroyObject(((SKeyPkcs11)key).getP11Key());
			LogUtil.debug(this.getKeyTag(), "delete key "+key.getName()+" success");
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "delete key "+key.getName()+" failed");
			throw new KeyException(e);
		} 
	}
	
	/**
	 * A closed device fails in checkDeviceOpened, and that failure is wrapped in a DeviceException
	 * like a token error.
	 */
	@Override
	public byte[] getRandom(int byteLen) throws DeviceException {
		try {
			this.checkDeviceOpened();
			return session.generateRandom(byteLen);
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "generateRandom failed");
			throw new DeviceException(e);
		}
	}
	
	/**
	 * Finds a token data object by label and returns the value of the first match. A search that
	 * comes back empty before login is repeated once after login().
	 */
	@Override
	public byte[] readData(String name) throws DataException, DeviceException,LoginException {
		this.checkDeviceOpened();
		Data data = new Data();
		data.getLabel().setCharArrayValue(name.toCharArray());
		data.getToken().setBooleanValue(Boolean.TRUE);
		try {
			this.session.findObjectsInit(data);
			Object[] datas = this.session.findObjects(MaxObjectCount);
			// A private object is hidden from the search until the user logs in.
			if ((datas==null||datas.length==0) && !this.isLogined()) {
				// The open search has to be ended before findObjectsInit can start a new one on
				// the same session; the finally ends the second search, and any error there is
				// only logged.
				this.session.findObjectsFinal();
				this.login();
				this.session.findObjectsInit(data);
				datas = this.session.findObjects(MaxObjectCount);
			}
			if (datas==null||datas.length==0) {
				LogUtil.debug(this.getKeyTag(), "can not find data "+name);
				throw new DataException();
			}
			Data d = (Data)datas[0];
			BooleanAttribute isPrivate = d.getPrivate();
			if (isPrivate!=null&&isPrivate.getBooleanValue()) {
				this.login();
			}
			return d.getValue().getByteArrayValue();
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "find data "+name+" failed");
			throw new DataException(e);
		} finally{
			try {
				this.session.findObjectsFinal();
			} catch (Exception e) {
				//ignore
				Pkcs11Util.logError(getKeyTag(),e);
			}
		}
	}

	/**
	 * Logs in and deletes any object with the same label, then creates a persistent data object
	 * whose CKA_PRIVATE equals needLogin. True therefore hides the object from searches until a
	 * user login; the login here runs whatever needLogin is.
	 */
	@Override
	public void writeData(String name, byte[] data,boolean needLogin) throws DataException, DeviceException,LoginException {
		this.checkDeviceOpened();
		this.login();
		this.deleteData(name);
		try {
			Data d = new Data();
			d.getToken().setBooleanValue(Boolean.TRUE);
			d.getLabel().setCharArrayValue(name.toCharArray());
			d.getValue().setByteArrayValue(data);
			d.getPrivate().setBooleanValue(new Boolean(needLogin));
			this.session.createObject(d);
			LogUtil.debug(this.getKeyTag(), "createObject data success");
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "createObject data failed");
			throw new DataException(e);
		} 
	}
	
	/**
	 * Destroys only the first object with the label; other objects with the same label stay. An
	 * empty search returns without error, which lets writeData call this for new names.
	 */
	@Override
	public void deleteData(String name) throws DataException, DeviceException,LoginException {
		this.checkDeviceOpened();
		this.login();
		Data data = new Data();
		data.getLabel().setCharArrayValue(name.toCharArray());
		data.getToken().setBooleanValue(Boolean.TRUE);
		iaik.pkcs.pkcs11.objects.Object[] datas;
		try {
			this.session.findObjectsInit(data);
			datas = this.session.findObjects(MaxObjectCount);
			if (datas==null) {
				return;
			}
			if (datas.length==0) {
				return;
			}
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "find data "+name+" failed");
			throw new DataException(e);
		} finally{
			try {
				this.session.findObjectsFinal();
			} catch (Exception e) {
				//ignore
				Pkcs11Util.logError(getKeyTag(),e);
			}
		}
		// Runs after the search has been ended in finally, using the object found by it.
		try {
			this.session.destroyObject(datas[0]);
			LogUtil.debug(this.getKeyTag(), "delete key "+name+" success");
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "delete key "+name+" failed");
			throw new DataException(e);
		}
	}
	
	/**
	 * Lists the labels of the token data objects visible to the session, at most 128. Private
	 * objects appear only while the user is logged in.
	 */
	@Override
	public String[] enumData() throws DataException, DeviceException {
		Data data = new Data();
		data.getToken().setBooleanValue(Boolean.TRUE);
		try {
			this.session.findObjectsInit(data);
			Object[] datas = this.session.findObjects(MaxObjectCount);
			if (datas==null||datas.length==0) {
				return new String[]{};
			}
			String[] ret = new String[datas.length];
			for (int i = 0; i < datas.length; i++) {
				ret[i] = new String(((Data)datas[i]).getLabel().getCharArrayValue());
			}
			return ret;
		} catch (TokenException e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "enum data failed");
			throw new DataException(e);
		} finally{
			try {
				this.session.findObjectsFinal();
			} catch (Exception e) {
				//ignore
				Pkcs11Util.logError(getKeyTag(),e);
			}
		}
	}

	@Override
	public void format(String soPassword, String label) throws FormatDeviceException, DeviceException {
		try {
			// The token refuses initialization while a session is open, so this device's own
			// session is closed first and opened again below.
			this.close();
			this.token.initToken(soPassword.toCharArray(), label);
			if (!this.isOpened()) {
				this.open();
			} 
			// After initToken the user PIN is set again: initPassword logs in as SO with the same
			// SO password and sets the user PIN to the fixed "123456", which must fit the token's
			// PIN length limits or format fails.
			this.initPassword(soPassword, "123456");
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "format key"+label+" failed");
			throw new FormatDeviceException(e);
		}
	}

	/**
	 * Requires an open device and a user login, then returns a new container of the given type;
	 * nothing is written to the token here.
	 */
	@Override
	public Container createContainer(String type) throws ContainerException,DeviceException,LoginException {
		this.checkDeviceOpened();
		this.login();
		return new ContainerPkcs11(this,type);
	}

	/**
	 * Destroys each of the six objects the container holds, if present, in this order: public
	 * keys, then private keys, then certificates. The first failure stops the rest, leaving later
	 * objects on the token, and becomes a ContainerException.
	 */
	@Override
	public void deleteContainer(Container container)throws ContainerException, DeviceException,LoginException {
		ContainerPkcs11 containerPkcs11 = (ContainerPkcs11)container;
		this.checkDeviceOpened();
		this.login();
		try {
			if (containerPkcs11.getSignPubKey()!=null) {
				session.destroyObject(containerPkcs11.getSignPubKey());
			}
			if (containerPkcs11.getCryptPubKey()!=null) {
				session.destroyObject(containerPkcs11.getCryptPubKey());
			}
			if (containerPkcs11.getSignPriKey()!=null) {
				session.destroyObject(containerPkcs11.getSignPriKey());
			}
			if (containerPkcs11.getCryptPriKey()!=null) {
				session.destroyObject(containerPkcs11.getCryptPriKey());
			}
			if (containerPkcs11.getSignX509Cert()!=null) {
				session.destroyObject(containerPkcs11.getSignX509Cert());
			}
			if (containerPkcs11.getCryptX509Cert()!=null) {
				session.destroyObject(containerPkcs11.getCryptX509Cert());
			}
		} catch (Exception e) {
			Pkcs11Util.logError(getKeyTag(),e);
			LogUtil.error(this.getKeyTag(), "delete container failed");
			throw new ContainerException(e);
		}
	}
}
