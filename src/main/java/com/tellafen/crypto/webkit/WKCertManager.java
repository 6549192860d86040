/*
 * Wraps the provider manager that ProviderManager.Factory returns for the given Context in a
 * facade whose methods never pass exceptions on to the caller. Each method catches the failure,
 * stores its message in a shared error field and returns 0, null or nothing instead. Certificates
 * and devices come back as WKCert and WKDevice objects that hold this manager, so failures inside
 * them land in the same field. The constructor registers the context and license first. Callers
 * then run initialize and loadDevice before reading counts or items, poll hasError or getError
 * after each call, and clear the field with cleanError.
 */
package com.tellafen.crypto.webkit;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoException;

import java.util.List;

public class WKCertManager {
	/**
	 * Charset name that WKDevice uses to turn plain text into bytes before encryption and back
	 * again after decryption, so both directions always agree.
	 */
	public final static String DefualtTextCharset = "gbk";

	/**
	 * Message of the most recent failure from this manager or from any WKCert or WKDevice built
	 * with it; it starts empty and each new failure overwrites it, so only the latest failure is
	 * kept.
	 */
	private String error = "";

	private WebView webView;

	private Context context;

	/**
	 * Both fields are set before the provider manager is touched, because getProviderManager reads
	 * this.context; the context and license are registered here so that later calls act on a
	 * configured provider. Unlike the other methods, failures here are thrown as CryptoException.
	 */
	public WKCertManager(Context context, WebView webView)
			throws CryptoException {
		this.webView = webView;
		this.context = context;
		// 注册授权码
		getProviderManager().setContext(context);
		getProviderManager()
				.setLicense(
						"YOUR_LICENSE_KEY");
	}

	public WebView getWebView() {
		return this.webView;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Asks the factory for the instance belonging to this.context on every call instead of keeping
	 * a reference.
	 */
	private ProviderManager getProviderManager() throws CryptoException {
		return ProviderManager.Factory.getInstance(this.context);
	}

	public void initialize() {
		try {
			getProviderManager().initialize();
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}

	/**
	 * Overrides Object.finalize, so the garbage collector may call it; it forwards to the provider
	 * manager's finalize and records a failure rather than throwing it.
	 */
	@Override
	public void finalize() {
		try {
			getProviderManager().finalize();
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}

	/**
	 * Packs the version into one int as major * 1000 + minor, so major 3 and minor 12 give 3012;
	 * the 0 returned on failure can be told apart by calling hasError.
	 */
	public int getVersion() {
		try {
			Version version = getProviderManager().getVersion();
			return version.getMajorVersion() * 1000
					+ version.getMinorVersion();
		} catch (Exception e) {
			setError(e.getMessage());
			return 0;
		}
	}

	/**
	 * Uses the same packing as getVersion, but reads the version from the configuration built from
	 * the assistor instead of from the provider manager.
	 */
	public int getAssistorVersion() {
		try {
			Version version = CryptoConfigFactory.getInstance(context)
					.createFromAssistor(context).getVersion();
			return version.getMajorVersion() * 1000
					+ version.getMinorVersion();
		} catch (Exception e) {
			setError(e.getMessage());
			return 0;
		}
	}

	/**
	 * Closes every open device before loading again, so WKDevice objects obtained from the earlier
	 * load refer to closed devices afterwards.
	 */
	public void reloadDevice() {
		closeAllDevice();
		loadDevice();
	}

	/**
	 * Any exception from the provider reset is ignored and the error field is cleared afterwards,
	 * so hasError reports false after this call even if the reset failed.
	 */
	public void reset() {
		try {
			getProviderManager().reset();
		} catch (Exception e) {
		}
		cleanError();
	}

	/**
	 * Calls listCert only when getDevices returns null; when a device list already exists, nothing
	 * else happens.
	 */
	public void loadDevice() {
		try {
			List<Device> devices = getProviderManager().getDevices();
			if (devices == null) {
				getProviderManager().listCert();
			}
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}

	public int getCertCount() {
		try {
			return getProviderManager().getCertCount();
		} catch (Exception e) {
			setError(e.getMessage());
			return 0;
		}
	}

	/**
	 * The index arrives as a string and is parsed here, so a non-numeric value throws
	 * NumberFormatException, which is caught and recorded; a null cert from the provider records a
	 * fixed message instead. Both paths return null.
	 */
	public WKCert getCert(String index) {
		try {
			Cert cert = getProviderManager().getCert(Integer.parseInt(index));
			if (cert == null)
				setError("\u6ca1\u6709\u5bf9\u5e94\u7684\u8bc1\u4e66");
			else
				return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	public int getSignCertCount() {
		try {
			return getProviderManager().getSignCertCount();
		} catch (Exception e) {
			setError(e.getMessage());
			return 0;
		}
	}

	/**
	 * Same parse-and-wrap pattern as getCert, reading from the provider's getSignCert.
	 */
	public WKCert getSignCert(String index) {
		try {
			Cert cert = getProviderManager()
					.getSignCert(Integer.parseInt(index));
			if (cert == null)
				setError("\u6ca1\u6709\u5bf9\u5e94\u7684\u8bc1\u4e66");
			else
				return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	public int getEncryptCertCount() {
		try {
			return getProviderManager().getEncryptCertCount();
		} catch (Exception e) {
			setError(e.getMessage());
			return 0;
		}
	}

	/**
	 * Same parse-and-wrap pattern as getCert, reading from the provider's getEncryptCert.
	 */
	public WKCert getEncryptCert(String index) {
		try {
			Cert cert = getProviderManager().getEncryptCert(
					Integer.parseInt(index));
			if (cert == null)
				setError("\u6ca1\u6709\u5bf9\u5e94\u7684\u8bc1\u4e66");
			else
				return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * Unlike getCert, this wraps the provider's result directly, whatever it is; null comes back
	 * only when an exception is caught.
	 */
	public WKCert selectCert(boolean validTime) {
		try {
			Cert cert = getProviderManager().selectCert(validTime);
			return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
			return null;
		}
	}

	public WKCert selectSignCert(boolean validTime) {
		try {
			Cert cert = getProviderManager().selectSignCert(validTime);
			return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
			return null;
		}
	}

	public WKCert selectEncryptCert(boolean validTime) {
		try {
			Cert cert = getProviderManager().selectEncryptCert(validTime);
			return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
			return null;
		}
	}

	/**
	 * Wraps the provider's getSelectCert result, or records a fixed message and returns null when
	 * that result is null.
	 */
	public WKCert getSelectCert() {
		try {
			Cert cert = getProviderManager().getSelectCert();
			if (cert == null)
				setError("\u6ca1\u6709\u5bf9\u5e94\u7684\u8bc1\u4e66");
			else
				return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	public int getDeviceCount() {
		try {
			return getProviderManager().getDeviceCount();
		} catch (Exception e) {
			setError(e.getMessage());
			return 0;
		}
	}

	/**
	 * Parses the index the same way getCert does, but wraps the device directly; a parse or
	 * provider failure is recorded and the method falls through to null.
	 */
	public WKDevice getDevice(String index) {
		try {
			Device device = getProviderManager()
					.getDevice(Integer.parseInt(index));
			return new WKDevice(this, device);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	public WKDevice getSelectDevice() {
		try {
			Device device = getProviderManager().getSelectDevice();
			if (device == null)
				setError("\u6ca1\u6709\u5bf9\u5e94\u7684\u8bbe\u5907");
			else
				return new WKDevice(this, device);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	public WKDevice selectDevice(boolean validTime) {
		try {
			Device device = getProviderManager().selectDevice(validTime);
			return new WKDevice(this, device);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	public void closeAllDevice() {
		try {
			getProviderManager().closeAllDevice();
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}

	/**
	 * Builds an empty Cert from the object factory and fills it by parsing the string; a parse
	 * failure is recorded and null returned.
	 */
	public WKCert createCertFromB64(String b64Cert) {
		try {
			Cert cert = ObjectFactory.getInstance(context).createCert();
			cert.parse(b64Cert);
			return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * Any location other than the exact, case-sensitive string "Memory" selects SDCard. storeType
	 * must be exactly "BKS" or "PKCS12", otherwise a fixed message is recorded and null returned.
	 * A null storeType or keyStoreLocation makes equals throw NullPointerException, which is
	 * caught and recorded.
	 */
	public WKDevice createFileDevice(String keyStorePwd, String storeType,
			String keyStoreLocation) {
		try {
			ProviderManager.FileDevicePosition position = ProviderManager.FileDevicePosition.SDCard;
			if (keyStoreLocation.equals("Memory"))
				position = ProviderManager.FileDevicePosition.Memory;

			Device fileDevice = null;
			if (storeType.equals("BKS")) {
				fileDevice = getProviderManager().createFileDevice(keyStorePwd,
						FileType.BKS, position);
			} else if (storeType.equals("PKCS12")) {
				fileDevice = getProviderManager().createFileDevice(keyStorePwd,
						FileType.PKCS12, position);
			} else {
				setError("\u4e0d\u652f\u6301\u7684\u6587\u4ef6\u7c7b\u578b");
				return null;
			}
			return new WKDevice(this, fileDevice);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * Passes the wrapped Device back to the provider; a null argument throws inside the try and is
	 * recorded.
	 */
	public void deleteFileDevice(WKDevice device) {
		try {
			getProviderManager().deleteFileDevice(device.getDevice());
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}

	/**
	 * Handles location and type as createFileDevice does, and also decodes the PKCS12 argument
	 * from Base64 before passing it to the provider with its password; malformed Base64 throws
	 * IllegalArgumentException, which is caught and recorded.
	 */
	public WKDevice createFileDeviceWithPKCS12(String keyStorePwd,
			String storeType, String PKCS12, String PKCS12Pwd,
			String keyStoreLocation) {
		try {
			ProviderManager.FileDevicePosition position = ProviderManager.FileDevicePosition.SDCard;
			if (keyStoreLocation.equals("Memory"))
				position = ProviderManager.FileDevicePosition.Memory;

			Device fileDevice = null;
			if (storeType.equals("BKS")) {
				fileDevice = getProviderManager().createFileDeviceWithPKCS12(
						keyStorePwd, FileType.BKS,
						Base64.decode(PKCS12, Base64.DEFAULT), PKCS12Pwd,
						position);
			} else if (storeType.equals("PKCS12")) {
				fileDevice = getProviderManager().createFileDeviceWithPKCS12(
						keyStorePwd, FileType.PKCS12,
						Base64.decode(PKCS12, Base64.DEFAULT), PKCS12Pwd,
						position);
			} else {
				setError("\u4e0d\u652f\u6301\u7684\u6587\u4ef6\u7c7b\u578b");
				return null;
			}

			return new WKDevice(this, fileDevice);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * Returns a new WKUtil bound to this manager on every call.
	 */
	public WKUtil getUtil() {
		return new WKUtil(this);
	}

	public void cleanError() {
		this.error = "";
	}

	/**
	 * A null error, as stored when a caught exception has no message, counts as no error, so such
	 * failures show only through the 0 or null return values.
	 */
	public boolean hasError() {
		return this.error != null && this.error.length() != 0;
	}

	public String getError() {
		return this.error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
