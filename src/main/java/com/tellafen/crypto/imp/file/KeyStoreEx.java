/*
 * Stores named byte blobs as files in one root directory. Keys are saved as name plus ".key", and
 * data as name plus ".0.dat" or ".1.dat", where the digit records whether reading needs login.
 * Each path is built from the root, the name as given and a suffix. writeData first removes both
 * data variants, so a name normally has one data file. readData picks whichever variant exists and
 * applies the login flag. enumData lists data filenames through the inner filter.
 */
package com.tellafen.crypto.imp.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KeyStoreEx 
{    
	private final String KEY_TYPE = ".key";
	private final String DATA_TYPE = ".dat";
	private File root;
	
	/**
	 * mkdir creates only the last path level, and its result is not checked, so root is assigned
	 * even when the directory could not be made.
	 */
	public KeyStoreEx(String path)
	{
		File f = new File(path);    
	    if(!f.exists() || !f.isDirectory()) 
	    	f.mkdir();
	    root = f;
	}
    
    /**
     * Deletes only direct children of root. A subdirectory that still holds files stays, and root
     * then stays too, because a non-empty directory cannot be deleted.
     */
    public void deleteKeyStoreEx()
	{
    	if(root.isDirectory())
		{
	    	File[] files = root.listFiles();
	    	for(int i=0; i<files.length; i++)
	    	{
	    		if(files[i].exists())
	    			files[i].delete();
	    	}
	    	root.delete();
		}
	}
    
    /**
     * The FileOutputStream truncates any existing key file of the same name, so writing a name
     * again replaces its bytes.
     */
    public void writeKey(String name, byte[] data) throws IOException
	{
    	OutputStream os = null;
    	try
    	{
    		os = new FileOutputStream(root.getPath() + File.separator + name + KEY_TYPE);
    		os.write(data);
    	}
    	finally 
    	{
    		if(os != null)
    			os.close();
    	}
	}
    
    public byte[] readKey(String name) throws IOException
	{
    	InputStream s = null;    	
    	byte[] d;
	    try
	    {
	    	s = new FileInputStream(root.getPath() + File.separator + name + KEY_TYPE);
		    d = new byte[s.available()];
		    s.read(d);
		    return d;
	    }
	    finally 
	    {
	    	if(s != null)
	    		s.close();
	    }
	
	}
    
    public void deleteKey(String name)
	{
    	// Deleting a key that is absent does nothing and reports nothing.
    	File f = new File(root.getPath() + File.separator + name + KEY_TYPE);
    	if(f.exists())
    		f.delete();
	}
    
    /**
     * Example: name "cfg" with readNeedLogin true gives root + separator + "cfg.1.dat"; with false
     * it gives "cfg.0.dat".
     */
    private String getDataFile(String name, boolean readNeedLogin)
    {
    	return root.getPath() + File.separator + name + "." + (readNeedLogin ? "1" : "0") +  DATA_TYPE;
    }
    
    private boolean existDataFile(String name, boolean readNeedLogin)
    {
    	return new File(getDataFile(name, readNeedLogin)).exists();
    }
    
    public void writeData(String name, boolean readNeedLogin, byte[] data) throws IOException
	{
    	// Removing both variants first means rewriting a name with the other flag does not leave a
    	// second file behind for readData to choose.
    	deleteData(name);
    	OutputStream os = null;
    	try
    	{
			os = new FileOutputStream(getDataFile(name, readNeedLogin));
   			os.write(data);
    	}
    	finally 
    	{
    		if(os != null)
    			os.close();
    	}
	}
    
    public byte[] readData(String name, boolean hasLogined) throws IOException
	{
    	InputStream s = null;
	    byte[] d;
	    try
	    {
	    	// Without login, the open ".0.dat" variant must exist; a name that has only a ".1.dat"
	    	// file is refused here.
	    	if(hasLogined == false && !existDataFile(name, false))
	    		throw new IOException("数据不存在或没有权限");
	    	
	    	String filename = "";
	    	if(existDataFile(name, false))
	    		filename = getDataFile(name, false);
	    	// This check comes after the ".0" check, so when both files are present the ".1.dat"
	    	// path overrides the earlier choice.
	    	if(existDataFile(name, true))
	    		filename = getDataFile(name, true);
	    	
	    	// Reached when a logged-in caller asks for a name that has neither variant.
	    	if(filename.equals(""))
	    		throw new IOException("数据不存在");
		
			s = new FileInputStream(filename);
			d = new byte[s.available()];
	    	s.read(d);
	    	return d;
	    }
	    finally 
	    {
	    	if(s != null)
	    		s.close();
	    }
	}
    
    public void deleteData(String name)
	{
    	File f = new File(getDataFile(name, false));
    	if(f.exists())
    		f.delete();
    	File f1 = new File(getDataFile(name, true));
    	if(f1.exists())
    		f1.delete();
	}
    
    /**
     * Logged-in callers see every ".dat" name; others see only ".0.dat" names. Example: with
     * a.0.dat and b.1.dat present, false lists only a.0.dat, full suffix included.
     */
    class DataFilenameFilter implements FilenameFilter
    {
    	private boolean hasLogined;
    	
    	public DataFilenameFilter(boolean hasLogined)
    	{
    		this.hasLogined = hasLogined;
    	}
		
		@Override
		public boolean accept(File dir, String filename) 
		{
			return hasLogined ? filename.endsWith(DATA_TYPE) :
				filename.endsWith(".0" + DATA_TYPE);
		}
    	
    }
    
    public String[] enumData(boolean hasLogined)
	{
    	String[] datas = root.list(new DataFilenameFilter(hasLogined));
    	// File.list returns null when root is not a readable directory, so callers get an empty
    	// array instead.
    	if(datas == null)
    		datas = new String[0];
		return datas;
	}
}
