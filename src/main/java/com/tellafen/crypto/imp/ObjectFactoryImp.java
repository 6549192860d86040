/*
 * Supplies the default implementations behind ObjectFactory: the provider manager, the login,
 * progress, message box, certificate selection and device selection UI, digests, certificates and
 * the config factory. Each create method builds a new object on every call and keeps no reference
 * to it. A caller that needs shared state, such as a single provider manager, must hold on to what
 * it gets.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.Digest;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.MessageBox;
import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.imp.config.CryptoConfigFactoryImp;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;
import com.tellafen.crypto.imp.ui.DefaultDeviceSelect;
import com.tellafen.crypto.imp.ui.DefaultLogin;
import com.tellafen.crypto.imp.ui.DefaultMessageBox;
import com.tellafen.crypto.imp.ui.DefaultProgress;

/**
 * 默认实现的对象工厂，由ObjectFactory按类名加载
 */
public class ObjectFactoryImp extends ObjectFactory {

	@Override
	public ProviderManager createProviderManager() {
		return new ProviderManagerImp();
	}

	@Override
	public Login createLogin() {
		return new DefaultLogin();
	}

	@Override
	public Progress createProgress() {
		return new DefaultProgress();
	}

	@Override
	public MessageBox createMessageBox() {
		return new DefaultMessageBox();
	}

	@Override
	public CertSelect createCertSelect() {
		return new DefaultCertSelect();
	}

	@Override
	public DeviceSelect createDeiveSelect() {
		return new DefaultDeviceSelect();
	}

	@Override
	public Digest createDigest() {
		return new DigestImp();
	}

	/**
	 * This is a bare CertImp with no container. ContainerPkcs11 instead builds one bound to itself
	 * from certificate bytes.
	 */
	@Override
	public Cert createCert() {
		return new CertImp();
	}

	@Override
	public CryptoConfigFactory createCryptoConfigFactory() {
		return new CryptoConfigFactoryImp();
	}
}
