/*
 * Gives devices a shared certificate layer on top of the raw operations left to subclasses.
 * Certificates are gathered lazily from every container into a cached list, which the count, index
 * and selection methods all read. One selected certificate is kept across calls and reused until
 * forced or unsuitable. A license check guards the IV-less symmetric crypter, and transaction and
 * change events go to the manager's listener when one is set. reset drops every cache so the next
 * query reloads from the device.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceBase implements Device {

	private Provider				provider			= null;

	/**
	 * Cached certificates from all containers; null until first loaded, then rebuilt only by
	 * listCert or cleared by reset.
	 */
	protected List<Cert>			certs;

	/**
	 * Cached container list; once set, listCert reuses it instead of asking the device again.
	 */
	protected List<? extends Container>		containers;

	/**
	 * Last chosen certificate, shared by all three select methods, so a sign selection can be
	 * replaced by an encryption selection and the other way round.
	 */
	private Cert					selectCert			= null;

	public DeviceBase(Provider provider) {
		this.provider = provider;
	}

	@Override
	public Provider getProvider() {
		return provider;
	}

	@Override
	public void reset() {
		// Caches are cleared before logout and close so that the next certificate query reads the
		// device afresh.
		containers = null;
		certs = null;
		selectCert = null;
		logout();
		close();
	}

	@Override
	public String getName() {
		String label = null;
		// If the device info cannot be read, the configured device name is returned instead, so
		// callers still get a name.
		try {
			label = getDeviceInfo().getLabel();
		} catch (DeviceException e) {
			e.printStackTrace();
			label = getProvider().getConfig().getDeviceName();
		}
		return label;
	}

	@Override
	public Login getDefaultLogin() {
		return getProvider().getManager().getDefaultLogin();
	}

	// abstract method
	// access device
	@Override
	public abstract void open() throws DeviceOpenException, ConnectionException;

	@Override
	public abstract void close();

	@Override
	public abstract void setPassword(String oldPassword, String newPassword)
			throws SetPasswordException, DeviceException, ConnectionException;

	@Override
	public abstract void initPassword(String adminPassword, String userPassword)
			throws SetPasswordException, DeviceException;

	@Override
	public abstract void login(String password) throws LoginException,
			ConnectionException;

	@Override
	public abstract void logout();

	@Override
	public abstract boolean isLogined();

	@Override
	public abstract boolean isOpened();

	@Override
	public abstract DeviceInfo getDeviceInfo() throws DeviceException;

	@Override
	public abstract void format(String label, String newPassword)
			throws FormatDeviceException, DeviceException;

	// random
	@Override
	public abstract byte[] getRandom(int len) throws DeviceException;

	// container
	@Override
	public abstract List<? extends Container> listContainer() throws DeviceException, ConnectionException;

	@Override
	public abstract Container createContainer(String name)
			throws ContainerException, DeviceException, LoginException;

	@Override
	public abstract void deleteContainer(Container container)
			throws ContainerException, DeviceException, LoginException;

	// data
	@Override
	public abstract String[] enumData() throws DataException, DeviceException;

	@Override
	public abstract byte[] readData(String name) throws DataException,
			DeviceException, LoginException;

	@Override
	public abstract void writeData(String name, byte[] data, boolean encipher)
			throws DataException, DeviceException, LoginException, ConnectionException;

	@Override
	public abstract void deleteData(String name) throws DataException,
			DeviceException, LoginException, ConnectionException;

	// key
	@Override
	public abstract SKey importKey(String name, String alg, byte[] keyData)
			throws KeyException, DeviceException;

	@Override
	public abstract SKey generateKey(String name, String alg)
			throws KeyException, DeviceException;

	@Override
	public abstract void deleteKey(SKey key) throws KeyException,
			DeviceException;

	@Override
	public abstract int getKeystoreVersion();

	@Override
	public abstract SKey getKey(String name) throws KeyException,
			DeviceException;

	@Override
	public abstract SymCrypter createSymCrypter(String alg, boolean encrypt,
			SKey key, byte[] iv) throws SymCryptException, DeviceException;

	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key)
			throws SymCryptException, DeviceException {
		// A result of 0 means the license refused the call; its message becomes the exception
		// detail.
		LICENSE.CheckLicenseResult result = LICENSE.getInstance().checkLicense();
		if (result.getResult() == 0) {
			DeviceException de = new DeviceException();
			de.setDetailMessage(result.getMessage());
			throw de;
		}

		// The IV is a new zero-filled array sized by SymCrypterBase.getIvSize for this alg, then
		// the four-argument form does the work.
		byte[] iv = new byte[SymCrypterBase.getIvSize(alg)];
		return createSymCrypter(alg, encrypt, key, iv);
	}

	@Override
	public abstract String[] supportSymCryptAlgs();

	protected void checkDeviceOpened() throws DeviceOpenException, ConnectionException {
		// One open attempt is made; if the device still reports closed, DeviceOpenException is
		// thrown.
		if (!isOpened())
			open();
		if (!isOpened())
			throw new DeviceOpenException();
	}

	@Override
	public void login(Login login) throws LoginException, ConnectionException {
		if (!isLogined()) {
			login.setContext(getProvider().getContext());
			// A null container marks this as a device-level login rather than one for a particular
			// container.
			login.login(this, null);
		}
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		// The already-logged-in check happens inside login(Login), so calling this twice does no
		// second login.
		login(getDefaultLogin());
	}

	@Override
	public List<Cert> listCert() throws DeviceException, ConnectionException {
		// Containers are fetched once and cached, but the certificate list is rebuilt on every
		// call.
		if (containers == null)
			containers = listContainer();
		certs = new ArrayList<Cert>();
		// Each container adds its sign certificate then its encryption certificate; any exception
		// from getCert is swallowed, so an empty slot is simply skipped. Example: three
		// containers, one holding both and two holding only sign certs, give four entries in
		// container order.
		for (Container c : containers) {
			try {
				certs.add(c.getCert(true));
			} catch (Exception e) {
			}
			try {
				certs.add(c.getCert(false));
			} catch (Exception e) {
			}
		}
		return certs;
	}

	@Override
	public List<Cert> getCerts() {
		// Returns the cache as is, which is null before the first load.
		return certs;
	}

	private void checkCertLoaded() throws DeviceException, ConnectionException {
		// Loads only when nothing is cached yet; later callers reuse the list until reset or
		// listCert.
		if (certs == null)
			listCert();
	}

	@Override
	public int getCertCount() throws DeviceException, ConnectionException {
		checkCertLoaded();
		return getCerts().size();
	}

	@Override
	public Cert getCert(int index) throws DeviceException, NoCertExistException, ConnectionException {
		checkCertLoaded();
		// Out-of-range indexes, including negatives, raise NoCertExistException instead of a list
		// index error.
		if (index < 0 || index >= certs.size())
			throw new NoCertExistException();
		else
			return getCerts().get(index);
	}

	@Override
	public int getSignCertCount() throws DeviceException, ConnectionException {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for (Cert c : certs) {
			if (c.isSignCert())
				count++;
		}
		return count;
	}

	@Override
	public Cert getSignCert(int index) throws DeviceException, NoCertExistException, ConnectionException {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		// The index counts sign certificates only. Example: for a list [sign, encrypt, sign],
		// index 1 returns the third entry; a negative or too large index runs out the loop and
		// throws.
		for (Cert c : certs) {
			if (c.isSignCert()) {
				if (count == index)
					return c;
				count++;
			}
		}
		throw new NoCertExistException();
	}

	@Override
	public int getEncryptCertCount() throws DeviceException, ConnectionException {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for (Cert c : certs) {
			if (c.isEncryptCert())
				count++;
		}
		return count;
	}

	@Override
	public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException, ConnectionException {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		// Same counting as getSignCert, but over encryption certificates.
		for (Cert c : certs) {
			if (c.isEncryptCert()) {
				if (count == index)
					return c;
				count++;
			}
		}
		throw new NoCertExistException();
	}

	@Override
	public Cert getSelectCert() {
		return selectCert;
	}

	@Override
	public Cert selectCert(boolean force, CertSelect certSelect) throws NoCertExistException, DeviceException,
			CancelException, ConnectionException {
		checkCertLoaded();
		// Reuses the cached choice unless force is set; with zero certificates the choice is
		// cleared and an exception thrown, with one it is taken without asking, otherwise
		// certSelect picks.
		if (force || selectCert == null) {
			int count = getCertCount();
			if (count == 0) {
				selectCert = null;
				throw new NoCertExistException();
			} else if (count == 1) {
				selectCert = getCert(0);
				return selectCert;
			} else {
				List<Cert> certs = new ArrayList<Cert>();
				for (int i = 0; i < count; i++) {
					certs.add(getCert(i));
				}
				certSelect.setContext(getProvider().getContext());
				// The returned index is used directly on the copied list, in the same order as
				// getCert.
				int select = certSelect.select(certs);
				selectCert = certs.get(select);
				return selectCert;
			}
		} else {
			return selectCert;
		}
	}

	@Override
	public Cert selectCert(boolean force) throws NoCertExistException, DeviceException, CancelException, ConnectionException {
		// A fresh DefaultCertSelect is built for each call.
		return selectCert(force, new DefaultCertSelect());
	}

	@Override
	public Cert selectSignCert(boolean force, CertSelect certSelect) throws NoCertExistException, DeviceException,
			CancelException, ConnectionException {
		checkCertLoaded();
		// Also reselects when the cached choice is not a sign certificate, since the same field
		// serves all selection kinds.
		if (force || selectCert == null || !selectCert.isSignCert()) {
			int count = getSignCertCount();
			if (count == 0) {
				selectCert = null;
				throw new NoCertExistException();
			} else if (count == 1) {
				selectCert = getSignCert(0);
				return selectCert;
			} else {
				List<Cert> certs = new ArrayList<Cert>();
				for (int i = 0; i < count; i++) {
					certs.add(getSignCert(i));
				}
				certSelect.setContext(getProvider().getContext());
				int select = certSelect.select(certs);
				selectCert = certs.get(select);
				return selectCert;
			}
		} else {
			return selectCert;
		}
	}

	@Override
	public Cert selectSignCert(boolean force) throws NoCertExistException, DeviceException, CancelException, ConnectionException {
		return selectSignCert(force, new DefaultCertSelect());
	}

	@Override
	public Cert selectEncryptCert(boolean force, CertSelect certSelect) throws NoCertExistException, DeviceException,
			CancelException, ConnectionException {
		checkCertLoaded();
		// Also reselects when the cached choice is not an encryption certificate.
		if (force || selectCert == null || !selectCert.isEncryptCert()) {
			int count = getEncryptCertCount();
			if (count == 0) {
				selectCert = null;
				throw new NoCertExistException();
			} else if (count == 1) {
				selectCert = getEncryptCert(0);
				return selectCert;
			} else {
				List<Cert> certs = new ArrayList<Cert>();
				for (int i = 0; i < count; i++) {
					certs.add(getEncryptCert(i));
				}
				certSelect.setContext(getProvider().getContext());
				int select = certSelect.select(certs);
				selectCert = certs.get(select);
				return selectCert;
			}
		} else {
			return selectCert;
		}
	}

	@Override
	public Cert selectEncryptCert(boolean force) throws NoCertExistException, DeviceException, CancelException, ConnectionException {
		return selectEncryptCert(force, new DefaultCertSelect());
	}

	@Override
	public boolean isSupportSymCryptAlg(String alg) {
		// Exact, case-sensitive match, as in the container's sign algorithm check.
		String[] algs = supportSymCryptAlgs();
		for (int i = 0; i < algs.length; i++) {
			if (algs[i].equals(alg))
				return true;
		}
		return false;
	}


	@Override
	public void beginTrans(String name){
		// Transactions are only reported to the listener; nothing here starts or ends anything on
		// the device.
		DeviceListener listener = provider.getManager().getDeviceListener();
		if(listener!=null)
			listener.onBeginTrans(this, name);
	}

	@Override
	public void endTrans(String name, boolean success){
		DeviceListener listener = provider.getManager().getDeviceListener();
		if(listener!=null)
			listener.onEndTrans(this, name, success);
	}

	protected void notifyContainerCreated(Container container){
		DeviceListener listener = provider.getManager().getDeviceListener();
		if(listener!=null)
			listener.onContainerCreated(container);
	}

	protected void notifyContainerDeleted(Device device){
		// The listener receives the device, not the deleted container.
		DeviceListener listener = provider.getManager().getDeviceListener();
		if(listener!=null)
			listener.onContainerDeleted(device);
	}
	
	protected void notifyDataChanged(Device device, String dataName, DeviceListener.DataChangeType type){
		DeviceListener listener = provider.getManager().getDeviceListener();
		if(listener!=null)
			listener.onDeviceDataChanged(device, dataName, type);
	}
}
