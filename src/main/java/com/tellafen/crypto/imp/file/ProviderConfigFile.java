/*
 * Configuration for the file-based provider: the directories scanned for keystore files and the
 * filename suffixes mapped to keystore formats. Roots come from a constructor or from XML through
 * create. When none were given, getRootPath fills them on first call from app-private storage and
 * external storage volumes, creating each directory first. File types fall back to the three
 * built-in suffix mappings when never set. getRootPath(position) builds one path for creating a
 * device and leaves the list untouched.
 */
package com.tellafen.crypto.imp.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ProviderConfigFile extends ProviderConfig
{
	/**
	 * getRootPath discovers roots only while this list is empty, so any root supplied by a
	 * constructor turns automatic discovery off.
	 */
	private List<String> rootPath = new ArrayList<String>();
	private FileTypeConfig[] fileType;
	private Context context;
	
	public ProviderConfigFile()
	{
		super("file", "河北CA数字证书设备-FILE", Version.UNKNOWN);
	}
	
	/**
	 * Adds rootPath as given, without creating the directory.
	 */
	public ProviderConfigFile(String name, String deviceName, Version version, String rootPath)
	{
		super(name, deviceName, version);
		this.rootPath.add(rootPath);
	}
	
	public ProviderConfigFile(String name, String deviceName, Version version, String rootPath, FileTypeConfig[] fileType, Context context)
	{
		super(name, deviceName, version);
		// A null or empty rootPath adds nothing, which leaves the list empty so getRootPath
		// discovers roots later.
		if(rootPath != null && !rootPath.equals("") && !this.rootPath.contains(rootPath))
		{
			File f = new File(rootPath);
		    if(!f.exists())
		    	f.mkdir();
		    this.rootPath.add(rootPath);
		}
		this.fileType = fileType;
		this.context = context;
	}
	
	@SuppressLint("NewApi")
	public List<String> getRootPath()
	{
		if(rootPath.isEmpty())
		{
			// At API level 8 and below, mounted external storage is added before the internal
			// files directory. Newer levels add internal storage first and then every storage
			// volume.
			if(Build.VERSION.SDK_INT <= 8)
			{
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					File sdRoot = Environment.getExternalStorageDirectory();
					addRootPath(sdRoot.getPath() + "/tellafen");
				}
				File mobilePath = context.getFilesDir();
				addRootPath(mobilePath.getPath() + "/tellafen");
			} 
			else
			{
				File mobilePath = context.getFilesDir();
				addRootPath(mobilePath.getPath() + "/tellafen");
				
				StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				try 
				{
					// getVolumePaths is hidden, so it is called by reflection
					Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths", new Class[0]);
					String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager, new Object[0]);
					for(int i=0; i<paths.length; i++)
					{
						addRootPath(paths[i] + "/tellafen");
					}
				} 
				catch (Exception e) 
				{
					// If the reflective call fails, only the primary external storage is used, and
					// only when it is mounted.
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						File sdRoot = Environment.getExternalStorageDirectory();
						addRootPath(sdRoot.getPath() + "/tellafen");
					}
				}
			}			
		}
		
		return rootPath;
	}
	
	/**
	 * Any other position yields an empty string. The directory is not created here.
	 */
	public String getRootPath(ProviderManager.FileDevicePosition position)
	{
		String path = "";
		if(position.equals(ProviderManager.FileDevicePosition.Memory))
			path = context.getFilesDir().getPath() + "/tellafen";
		else if(position.equals(ProviderManager.FileDevicePosition.SDCard))
			path = Environment.getExternalStorageDirectory().getPath() + "/tellafen";
		return path;
	}
	
	/**
	 * mkdir makes only the last level, so a path whose parent is missing or not writable fails the
	 * second exists check and is not added.
	 */
	public void addRootPath(String rootPath)
	{
		File f = new File(rootPath);
	    if(!f.exists())
	    	f.mkdir();
	    if(f.exists())
	    	this.rootPath.add(rootPath);
	}
	
	/**
	 * The defaults are computed once and cached in the field, so later calls return the same
	 * array.
	 */
	public FileTypeConfig[] getFileType()
	{
		if(fileType == null)
			fileType = getAllFileTypes();
		return fileType;
	}
	
	public void setFileType(FileTypeConfig[] fileType)
	{
		this.fileType = fileType;
	}
	
	/**
	 * Types other than BKS and PKCS12 are skipped. PKCS12 maps to two suffixes; example: {PKCS12}
	 * gives [.pfx, .p12].
	 */
	public void setFileType(FileType[] types)
	{
		List<FileTypeConfig> l = new ArrayList<FileTypeConfig>();
		
		for(FileType t:types)
		{
			if(t == FileType.BKS)
			{
				l.add(new FileTypeConfig(".keystore", FileType.BKS));
			}
			else if(t == FileType.PKCS12)
			{
				l.add(new FileTypeConfig(".pfx", FileType.PKCS12));
				l.add(new FileTypeConfig(".p12", FileType.PKCS12));
			}
		}
		
		fileType = l.toArray(new FileTypeConfig[0]);
	}
	
	public static FileTypeConfig[] getAllFileTypes()
	{
		return new FileTypeConfig[]{
			new FileTypeConfig(".keystore", FileType.BKS),
			new FileTypeConfig(".pfx", FileType.PKCS12),
			new FileTypeConfig(".p12", FileType.PKCS12)
		};
	}
	
	/**
	 * Reads name, deviceName and version, plus the optional rootPath and the optional fileTypes
	 * child. Each fileType's type is matched case-insensitively to bks or pkcs12; any other value
	 * throws CryptoConfigException. fileSuffix is kept exactly as written. Without fileTypes the
	 * array stays null, and getFileType supplies the defaults later.
	 */
	public static ProviderConfigFile create(Element element, Context context) throws CryptoConfigException
	{
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
		String rootPath = ConfigUtil.getOptionalAttribute(element, "rootPath");
		Element ft = ConfigUtil.childElement(element, "fileTypes");		
		ProviderConfigFile file = null;
		if(ft != null)
		{
			List<Element> fts = ConfigUtil.childElements(ft, "fileType");
			FileTypeConfig[] types = new FileTypeConfig[fts.size()];
			for(int i=0; i<fts.size(); i++)
			{
				Element e = fts.get(i);
				String type = ConfigUtil.getAttribute(e, "type");
				String fileSuffix = ConfigUtil.getAttribute(e, "fileSuffix");
				if(type.toLowerCase().equals("bks"))
					types[i] = new FileTypeConfig(fileSuffix ,FileType.BKS);
				else if(type.toLowerCase().equals("pkcs12"))
					types[i] = new FileTypeConfig(fileSuffix ,FileType.PKCS12);
				else
				{
					CryptoConfigException ex = new CryptoConfigException();
					ex.setDetailMessage("illegal fileType " + type);
					throw ex;
				}
			}
			
			file = new ProviderConfigFile(name, deviceName, version, rootPath, types, context);
		}
		else
		{
			file = new ProviderConfigFile(name, deviceName, version, rootPath, null, context);
		}
		
		return file;
	}
}
