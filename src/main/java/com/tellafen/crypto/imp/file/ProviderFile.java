/*
 * Treats each keystore file found under the configured root directories as a device. listDevices
 * scans every root once per configured suffix and wraps each match in a DeviceFile. The create
 * methods check the license, map BKS to .keystore and PKCS12 to .p12, and refuse to overwrite an
 * existing file. They write through the BouncyCastle provider, which the static block registers
 * when the class loads. deleteFileDevice removes a label's files under every root.
 */
package com.tellafen.crypto.imp.file;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProviderFile extends ProviderBase
{
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	
	private ProviderConfigFile config;
	private Context context;
	
	/**
	 * Store password for every file createFileDevice writes and for BKS files from
	 * createFileDeviceWithPKCS12. PKCS12 files from that method keep the caller's password.
	 */
	public final static String KEYSTORE_PASSWORD = "123456";
	public final static String SECRETKEY_PASSWORD = "123456";
	
	public final static String ROOT_PATH = "/tellafen";
	
	static {
		// Registration must precede every KeyStore.getInstance call that names BC. If the provider
		// is already installed, addProvider returns -1 and adds nothing.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public ProviderFile()
	{
		config = new ProviderConfigFile();
	}
	
	public ProviderFile(ProviderConfigFile config)
	{
		this.config = config;
	}
	
	@Override
	public ProviderConfig getConfig()
	{
		return config;
	}
	
	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Each matching filename becomes a DeviceFile created with false as the last argument, while
	 * both create methods pass true.
	 */
	private List<DeviceFile> listDevices(File rootFile, FileTypeConfig fileType)
	{
		List<DeviceFile> devices = new ArrayList<DeviceFile>();
		String[] keyStoreFiles = rootFile.list(new KeyStoreFileFilter(fileType.getFileSuffix()));
		
		if(keyStoreFiles.length != 0)
		{
			for (int i = 0; i < keyStoreFiles.length; i++) 
			{
				LogUtil.debug(getConfig().getName(), "find file keystore: " + rootFile.getPath() + File.separator + keyStoreFiles[i]);
				devices.add(new DeviceFile(this, rootFile.getPath() + File.separator + keyStoreFiles[i], fileType, false));
			}
		}
		
		return devices;
	}

	@Override
	public List<? extends Device> listDevices() 	
	{
		List<DeviceFile> devices = new ArrayList<DeviceFile>();
		
		// On first use this may discover the roots and create their directories.
		List<String> rootPaths = config.getRootPath();
		for(int i=0; i<rootPaths.size(); i++)
		{
			File rootFile = new File(rootPaths.get(i));
			// A missing root is skipped and the scan goes on with the remaining roots.
			if(!rootFile.exists())
			{
				LogUtil.error(getConfig().getName(), "root path " + rootFile.getPath() + " not exist");
				continue;
			}
			
			// This local variable shadows the config field; the cast holds because getConfig
			// returns that same field.
			FileTypeConfig[] config = ((ProviderConfigFile)getConfig()).getFileType();
			
			for(FileTypeConfig c:config)
			{
		    	devices.addAll(listDevices(rootFile, c));
			}
		}
		
		LogUtil.debug(getConfig().getName(), "find device count " + devices.size());
		return devices;
	}
	
	public DeviceFile createFileDevice(String label, FileType type, ProviderManager.FileDevicePosition position) throws DeviceException
	{		
		// A zero result aborts creation, using the license message as the exception detail.
		LICENSE.CheckLicenseResult result = LICENSE.getInstance().checkLicense();
		if(result.getResult() == 0)
		{
			DeviceException de = new DeviceException();
			de.setDetailMessage(result.getMessage());
			throw de;
		}
		
		FileTypeConfig config;
		// New PKCS12 devices always get .p12, although listing with the default types also finds
		// .pfx files.
		if(type.equals(FileType.BKS))
			config = new FileTypeConfig(".keystore", type);
		else if(type.equals(FileType.PKCS12))
			config = new FileTypeConfig(".p12", type);
		else
		{
			DeviceException de = new DeviceException();
			de.setDetailMessage("不支持的文件类型");
			throw de;
		}
		
		try {
			
			// Example: position Memory, label "a", type BKS gives the files directory plus the
			// fixed subdirectory plus "/a.keystore".
			File file = new File(this.config.getRootPath(position) + File.separator + label + config.getFileSuffix());
			if(file.exists())
			{
				DeviceException e = new DeviceException();
				e.setDetailMessage("设备已存在！");
				throw e;
			}
				
			KeyStore store = KeyStore.getInstance(type.name(), BC);

			// Loading with a null stream initializes an empty keystore, which store then writes to
			// the new file.
			store.load(null, KEYSTORE_PASSWORD.toCharArray());

			FileOutputStream out = new FileOutputStream(file);
			store.store(out, KEYSTORE_PASSWORD.toCharArray());
			out.close();
			DeviceFile deviceFile = new DeviceFile(this, file.getPath(), config, true);
			return deviceFile;
		} catch (IOException e) {
			e.printStackTrace();
			throw new DeviceException(e);
		} catch(DeviceException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DeviceException(e);
		}
	}
	
	/**
	 * Tries label plus each suffix under every root and ignores delete results. For BKS the unused
	 * second slot is null, and concatenation turns it into the literal text null.
	 */
	public void deleteFileDevice(Device device) throws DeviceException
	{
		
		String deviceFileName = device.getDeviceInfo().getLabel();
		String deviceSubType = device.getDeviceInfo().getSubType();
		String[] fileType = new String[2];
		if(deviceSubType.equals("BKS"))
		{
			fileType[0] = ".keystore";
		}
		else if(deviceSubType.equals("PKCS12"))
		{
			fileType[0] = ".p12";
			fileType[1] = ".pfx";
		}
		else
		{
			DeviceException de = new DeviceException();
			de.setDetailMessage("不支持的文件类型");
			throw de;
		}
		
		// All roots are searched, not only the position used at creation, so a label present under
		// several roots is removed from each.
		List<String> paths = config.getRootPath();
		for(int i =0; i<paths.size();i++){
			for(int j = 0; j<fileType.length; j++)
			{
				File deviceFile = new File(paths.get(i) + File.separator + deviceFileName + fileType[j]);
				deviceFile.delete();
			}
		}
		
	}
	
	public DeviceFile createFileDeviceWithPKCS12(String label, FileType type, byte[] pkcs12, String pkcs12Password, ProviderManager.FileDevicePosition position) throws DeviceException
	{
		LICENSE.CheckLicenseResult result = LICENSE.getInstance().checkLicense();
		if(result.getResult() == 0)
		{
			DeviceException de = new DeviceException();
			de.setDetailMessage(result.getMessage());
			throw de;
		}
		DeviceFile deviceFile = null;
		
		FileTypeConfig config;
		if(type.equals(FileType.BKS))
			config = new FileTypeConfig(".keystore", type);
		else if(type.equals(FileType.PKCS12))
			config = new FileTypeConfig(".p12", type);
		else 
		{
			DeviceException de = new DeviceException();
			de.setDetailMessage("不支持的文件类型");
			throw de;
		}
			
		try 
		{
			
			if(new File(this.config.getRootPath(position) + File.separator + label + config.getFileSuffix()).exists())
			{
				DeviceException de = new DeviceException();
				de.setDetailMessage("设备已存在！");
				throw de;
			}
			
			// PKCS12 input is loaded with pkcs12Password and stored again under pkcs12Password.
			// BKS output keeps each key under pkcs12Password, while the store itself uses
			// KEYSTORE_PASSWORD.
			if(type.equals(FileType.PKCS12))
			{
				// A wrong password or malformed bytes make load throw, and that surfaces as a
				// DeviceException.
				KeyStore store = KeyStore.getInstance(type.name(), BC);
				InputStream in = new ByteArrayInputStream(pkcs12);
				store.load(in, pkcs12Password.toCharArray());
				
				File file = new File(this.config.getRootPath(position) + File.separator + label + config.getFileSuffix());
				FileOutputStream out = new FileOutputStream(file);
				store.store(out, pkcs12Password.toCharArray());
				
				in.close();
				out.close();
			}
			else 
			{				
				KeyStore inputKeystore = KeyStore.getInstance("PKCS12", BC);
				InputStream in = new ByteArrayInputStream(pkcs12);
				inputKeystore.load(in, pkcs12Password.toCharArray());
				
				// For BKS output, the store password is KEYSTORE_PASSWORD, while each copied key
				// keeps pkcs12Password.
				KeyStore outputKeyStore = KeyStore.getInstance(type.name(), BC);
				outputKeyStore.load(null, KEYSTORE_PASSWORD.toCharArray());
				
				Enumeration<String> enums = inputKeystore.aliases();
				while(enums.hasMoreElements()) 
				{
				    String keyAlias = enums.nextElement();
				    // Only key entries are copied, each under its original alias with its
				    // certificate chain; entries that hold only a certificate are dropped.
				    if(inputKeystore.isKeyEntry(keyAlias) == true) 
				    {
				        Key key = inputKeystore.getKey(keyAlias, pkcs12Password.toCharArray());
				        Certificate[] certChain = inputKeystore.getCertificateChain(keyAlias);				        
				        outputKeyStore.setKeyEntry(keyAlias, key, pkcs12Password.toCharArray(), certChain); 
				    }
				}
				
				OutputStream out = new FileOutputStream(this.config.getRootPath(position) + File.separator + label + config.getFileSuffix());
				outputKeyStore.store(out, KEYSTORE_PASSWORD.toCharArray());
				
				in.close();
				out.close();
			}
			// The path is rebuilt from position and equals the written file only as long as
			// getRootPath(position) returns the same string each time.
			deviceFile = new DeviceFile(this, this.config.getRootPath(position) + File.separator + label + config.getFileSuffix(), config, true);
		}  catch (DeviceException e) {
			throw e;
		}  catch (Exception e) {
			throw new DeviceException(e);
		}
		
		return deviceFile;
	}
	
}
