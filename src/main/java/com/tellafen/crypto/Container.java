package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;

/**
 * 容器接口。
 */
public interface Container {
	public static final String TYPE_RSA = "RSA";
	public static final String TYPE_SM2 = "SM2";

	/**
	 * login the container
	 *
	 */
	void login() throws LoginException, ConnectionException;

	/**
	 * login the container with login object
	 *
	 * @throws LoginException
	 */
	void login(Login loginObj) throws LoginException, ConnectionException;

	/**
	 * get the container type
	 *
	 * @return SM2or RSA
	 */
	String getType();

	/**
	 * export the container pubKey
	 *
	 * @param encrypted the pubKey for the encrypt key pair or sign key pair
	 * @return container pubKey
	 * @throws ContainerException
	 */
	byte[] getPubKey(boolean encrypted) throws ContainerException;

	/**
	 * get the contains cert
	 *
	 * @param encrypted whether to get the enc cert or the sign cert
	 * @return cert
	 * @throws NoCertExistException
	 */
	Cert getCert(boolean encrypted) throws NoCertExistException;

	/**
	 * create signer with keypair in container
	 *
	 * @param signAlg signAlgorithm
	 * @return Signer
	 * @throws SignException
	 */
	Signer createSigner(String signAlg) throws SignException, LoginException, ConnectionException;

	/**
	 * check if the container support the signType
	 *
	 * @param signType the signType
	 * @return true if support signType
	 */
	boolean isSupportSignAlg(String signType);

	/**
	 *
	 * @return signs support by the container
	 */
	String[] supportSignAlgs();

	Device getDevice();

	/**
	 * set container encCert or SignCert depend on the flag
	 *
	 * @param encrypted set encCert or signCert
	 * @param cert	the cert will be set
	 * @throws ImportCertException
	 */
	void setCert(boolean encrypted, Cert cert) throws ImportCertException, LoginException, ConnectionException;

	/**
	 * create asym crypter with keypair in container
	 *
	 */
	AsymCrypter createAsymCrypter(boolean isSignCert) throws AsymCryptException, LoginException, ConnectionException;

	/**
	 * generate key pair in container
	 *
	 * @param alg algorithm
	 * @throws GenKeyPairException
	 */
	void generateKeyPair(int alg) throws GenKeyPairException, LoginException, ConnectionException;

	/**
	 * import the KeyPair of sign and enc
	 *
	 * @param encKeyPair
	 * @param signKeyPair
	 * @throws ImportKeyPairException
	 */
	void importKeyPair(byte[] encKeyPair, byte[] signKeyPair) throws ImportKeyPairException, LoginException;

	/**
	 * import the wrapped key
	 *
	 * @param keyPair the keyPair to be wrapped
	 * @param wrapKey the wrap key
	 * @param pubKey the pubKey pair
	 * @throws ImportKeyPairException
	 * @throws AsymCryptException
	 * @throws SymCryptException
	 */
	void importWappedKeyPair(String alg, byte[] keyPair, byte[] wrapKey, byte[] pubKey) throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, ConnectionException;
}
