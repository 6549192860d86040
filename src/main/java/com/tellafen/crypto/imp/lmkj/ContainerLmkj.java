/*
 * Holds the state of one key container on a device: its name, key type, signing and encryption
 * certificates, public keys and key lengths, all filled in through setters. Certificate and
 * public-key getters throw when the requested item is absent. createSigner and createAsymCrypter
 * open the device and log in when needed, then build the lmkj signer or crypter bound to this
 * container. Setting a certificate and generating or importing key pairs always throw.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class ContainerLmkj extends ContainerBase
{
	private String containerName;
    private String type = null;
    private Cert cryptCert;
    private X509Certificate cryptX509Cert;
    private Cert signCert;
    private X509Certificate signX509Cert;
    private PublicKey signPubKey;
    private PublicKey cryptPubKey;
    /**
     * Key lengths are in bits and stay 0 until setKeyLen is called. AsymCrypterLmkj divides the
     * signing length by 8 for SM2 coordinates.
     */
    private int signKeyLen;
    private int cryptKeyLen;

    public ContainerLmkj(DeviceLmkj device, String type, String containerName)
    {
        super(device);
        this.type = type;
        this.containerName = containerName;
    }

    public X509Certificate getSignX509Cert() {
        return signX509Cert;
    }

    /**
     * The X509Certificate is stored first. If CertImp throws, the exception is ignored and
     * signCert keeps its earlier value, so getCert can differ from getSignX509Cert, and the crypt
     * setter below behaves the same way.
     */
    public void setSignX509Cert(X509Certificate signX509Cert) {

        this.signX509Cert = signX509Cert;
        try {
            signCert = new CertImp(this,this.signX509Cert);
        }catch (Exception e){

        }
    }

    public X509Certificate getCryptX509Cert() {
        return cryptX509Cert;
    }

    public void setCryptX509Cert(X509Certificate cryptX509Cert) {

        this.cryptX509Cert = cryptX509Cert;
        try {
            cryptCert = new CertImp(this,this.cryptX509Cert);

        }catch (Exception e){

        }
    }


    public PublicKey getSignPubKey() {
        return signPubKey;
    }

    public void setSignPubKey(PublicKey signPubKey) {
        this.signPubKey = signPubKey;
    }

    public PublicKey getCryptPubKey() {
        return cryptPubKey;
    }

    public void setCryptPubKey(PublicKey cryptPubKey) {
        this.cryptPubKey = cryptPubKey;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public int getKeyLen(boolean isSignKey) {
        return isSignKey ? signKeyLen : cryptKeyLen;
    }

    public void setKeyLen(boolean isSignKey, int keyLen) {
        if (isSignKey) {
            signKeyLen = keyLen;
        } else {
            cryptKeyLen = keyLen;
        }
    }
	@Override
	public String getType()
	{
		return type;
	}

    /**
     * Throws NoCertExistException rather than returning null when the chosen wrapper was never
     * built.
     */
    @Override
    public Cert getCert(boolean isSignCert) throws NoCertExistException {
        Cert result = null;
        if (isSignCert) {
            if (signCert == null) {
                throw new NoCertExistException();
            }
            result = signCert;
        } else {
            if (cryptCert == null) {
                throw new NoCertExistException();
            }
            result = cryptCert;
        }
        return result;
    }

    @Override
	public void setCert(boolean isSignCert, Cert cert) throws ImportCertException, LoginException {

            throw new ImportCertException();

    }

    /**
     * SM2 maps to SM3WithSM2, RSA to SHA1WithRSA and any other type to an empty array.
     */
    @Override
	public String[] supportSignAlgs()
    {

        return this.type == "SM2" ? new String[] { "SM3WithSM2" } : this.type == "RSA" ? new String[] { "SHA1WithRSA" } : new String[0];
    }

    /**
     * An open failure is printed and rethrown as SignException, login errors propagate, and a
     * failing SignerLmkj constructor becomes SignException. The lmkj signer is built even for a
     * ContainerLmblue.
     */
    @Override
	public Signer createSigner(String signatureAlgorithm) throws SignException, LoginException, ConnectionException
    {
        try
        {

            if (!getDevice().isOpened())
            {
                getDevice().open();
            }
        }
        catch (DeviceOpenException e)
        {
            e.printStackTrace();
            throw new SignException(e);
        }
        if (!getDevice().isLogined())
        {

            getDevice().login();
        }

        try {
            return new SignerLmkj(this, signatureAlgorithm, this.type);
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    /**
     * Unlike createSigner, any failure while opening the device becomes ConnectionException, and
     * constructor failures become AsymCryptException.
     */
    @Override
	public AsymCrypter createAsymCrypter(boolean isEncryptMode) throws AsymCryptException, LoginException, ConnectionException
    {
        try
        {
            if (!getDevice().isOpened())
            {
                getDevice().open();
            }
        }
        catch (Exception e)
        {
            throw new ConnectionException(e);
        }

        if (!getDevice().isLogined())
        {
            getDevice().login();
        }

        try
        {
            return new AsymCrypterLmkj(this, isEncryptMode, this.type);
        }
        catch (Exception e)
        {
            throw new AsymCryptException(e);
        }

    }


    /**
     * Key generation and both import paths always throw.
     */
    @Override
	public void generateKeyPair(int keyBits) throws GenKeyPairException, LoginException
    {
        throw new GenKeyPairException();
    }

    @Override
	public void importKeyPair(byte[] privateKey, byte[] pubKey) throws ImportKeyPairException, LoginException
    {
    	throw new ImportKeyPairException();
    }

    @Override
	public void importWappedKeyPair(String keyAlg, byte[] wappedSymKey, byte[] encryptedPriKey, byte[] pubKey) throws ImportKeyPairException,
            AsymCryptException, SymCryptException, LoginException
    {
    	throw new ImportKeyPairException();
    }


    /**
     * Returns the encoded form of the stored key, or throws ContainerException when that key was
     * never set.
     */
    @Override
	public byte[] getPubKey(boolean isSignKey) throws ContainerException {
        byte[] result = null;
        if (isSignKey) {
            if (signPubKey == null) {
                ContainerException ex = new ContainerException();
                ex.setDetailMessage("公钥不存在");
                throw ex;
            }
            result = signPubKey.getEncoded();
        } else {
            if (cryptPubKey == null) {
                ContainerException ex = new ContainerException();
                ex.setDetailMessage("公钥不存在");
                throw ex;
            }
            result = cryptPubKey.getEncoded();
        }
        return result;
    }

    /**
     * Lowest byte first, so 300 gives 2C 01 00 00. Masking and the byte cast keep each 8-bit
     * group, so negative values keep all 32 bits.
     */
    public byte[] intToByte(int i){
        byte[] targets = new byte[4];

        targets[0] = (byte) (i & 0xFF);
        targets[1] = (byte) ((i & 0xFF00)>>8);
        targets[2] = (byte) ((i & 0xFF0000)>>16);
        targets[3] = (byte) ((i & 0xFF000000)>>24);

        return targets;
    }


}
