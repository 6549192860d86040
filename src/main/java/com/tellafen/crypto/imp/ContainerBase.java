/*
 * Supplies the shared part of a key container held on a device. It keeps the owning device and
 * answers algorithm queries from the list a subclass supplies. Login goes through the device's
 * login state, and change events go to the manager's optional listener. Key generation and import,
 * public key and certificate access, signing and asymmetric crypto are left to subclasses.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Signer;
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

public abstract class ContainerBase implements Container {

	/**
	 * Owning device, set once in the constructor; login state, the provider context and the
	 * listener are all reached through it.
	 */
	private Device	device	= null;

	public ContainerBase(Device device) {
		this.device = device;
	}

	@Override
	public Device getDevice() {
		return device;
	}

	@Override
	public boolean isSupportSignAlg(String alg) {
		// Exact, case-sensitive match against the subclass list, so an alg of null or with
		// different casing returns false.
		String[] algs = supportSignAlgs();
		for (int i = 0; i < algs.length; i++) {
			if (algs[i].equals(alg))
				return true;
		}
		return false;
	}

	@Override
	public void login(Login login) throws LoginException, ConnectionException {
		// Login state belongs to the device, so if the device or any of its containers has already
		// logged in, this does nothing; passing this container lets the Login act on it.
		if (!getDevice().isLogined()) {
			login.setContext(getDevice().getProvider().getContext());
			login.login(getDevice(), this);
		}
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		if (!getDevice().isLogined()) {
			// The default Login comes from the device, which takes it from the provider's manager.
			login(getDevice().getDefaultLogin());
		}
	}

	protected void notifyContainerChanged(Container container)
	{
		// The listener is optional; with none registered the change is silently not reported.
		DeviceListener listener = device.getProvider().getManager().getDeviceListener();
		if (listener != null)
			listener.onContainerDataChanged(container);
	}

	@Override
	public abstract String getType();

	@Override
	public abstract String[] supportSignAlgs();

	@Override
	public abstract void generateKeyPair(int keysize) throws GenKeyPairException, LoginException, ConnectionException;

	@Override
	public abstract void importKeyPair(byte[] privateKey, byte[] publicKey) throws ImportKeyPairException,
			LoginException;
	
	@Override
	public abstract void importWappedKeyPair(String wrapAlgorithm, byte[] wrapKey, byte[] WappedKeyData, byte[] publicKey) throws ImportKeyPairException,
			AsymCryptException, SymCryptException, LoginException, ConnectionException;
	
	@Override
	public abstract byte[] getPubKey(boolean forSign) throws ContainerException;

	@Override
	public abstract Cert getCert(boolean forSign) throws NoCertExistException;

	@Override
	public abstract void setCert(boolean forSign, Cert cert) throws ImportCertException, LoginException, ConnectionException;

	@Override
	public abstract Signer createSigner(String alg) throws SignException, LoginException, ConnectionException;

	@Override
	public abstract AsymCrypter createAsymCrypter(boolean encrypt) throws AsymCryptException, LoginException, ConnectionException;
}
