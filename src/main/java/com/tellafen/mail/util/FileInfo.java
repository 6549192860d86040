/*
 * Holds one file-system entry's metadata (directory flag, name, path, size, modification time, and
 * child file and folder counts). It maps the entry to a drawable icon: directories always get the
 * folder icon, and files are matched by the lowercase text of their extension.
 */
package com.tellafen.mail.util;

import com.tellafen.mail.R;

public class FileInfo {
	public boolean IsDirectory;
	public String name;
	public int FileCount;
	public int FolderCount;
	public long Size;
    public long modifyTime;
	public String Path;
	public FileInfo()
	{
		IsDirectory=false;
		FileCount=0;
		FolderCount=0;
	}
	public int getIconResourceId()
	{
		if (IsDirectory)
		{
		    return R.drawable.icon_folder;
        }
		
		// Takes the text after the last dot and lowercases it. With no dot, lastIndexOf gives -1,
		// so the whole name is used: "Photo.JPG" gives "jpg", while "README" gives "readme" and
		// falls to the generic icon. name must be non-null for files.
		String exp=name.substring(name.lastIndexOf(".")+1, name.length()).toLowerCase();
		if (exp.equals("apk"))
		{
			return R.drawable.ic_launcher;
		}
		else if (exp.equals("mp4")
				|| exp.equals("avi")
				|| exp.equals("3gp")
				|| exp.equals("rmvb"))
		{
			return R.drawable.icon_file_video;
		}
		else if (exp.equals("m4a")
				|| exp.equals("mp3")
				|| exp.equals("mid")
				|| exp.equals("xmf")
                || exp.equals("ogg")
                || exp.equals("wav"))
		{
			return R.drawable.icon_file_music;
		}
		else if (exp.equals("jpg")
				|| exp.equals("gif")
				|| exp.equals("png")
				|| exp.equals("jpeg")
                || exp.equals("bmp"))
		{
			return R.drawable.icon_file_img;
		}
		else if (exp.equals("doc")
				|| exp.equals("docx"))
		{
			return R.drawable.icon_file_doc;
		}
		else if (exp.equals("xls")
				|| exp.equals("xlsx"))
		{
			return R.drawable.icon_file_xls;
		}
		else if (exp.equals("ppt")
				|| exp.equals("pptx"))
		{
			return R.drawable.icon_file_ppt;
		}
        else if (exp.equals("zip")
                || exp.equals("rar"))
        {
            return R.drawable.icon_file_zip;
        }
        else if (exp.equals("eml"))
        {
            return R.drawable.icon_file_eml;
        }
        else if (exp.equals("pdf"))
        {
            return R.drawable.icon_file_pdf;
        }
		else
		{
			return R.drawable.icon_file;
		}
	}
}
