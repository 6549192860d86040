/*
 * Accepts names whose lowercased form ends with the suffix, so only a suffix given in lowercase
 * can ever match.
 */
package com.tellafen.crypto.imp.file;

import java.io.File;
import java.io.FilenameFilter;

public class KeyStoreFileFilter implements FilenameFilter 
{
	private String fileType;
	
	public KeyStoreFileFilter(String fileType)
	{
		this.fileType = fileType;
	}
	
	@Override
    public boolean accept(File dir, String filename) 
	{
        return (filename.toLowerCase().endsWith(fileType));
    }
}
