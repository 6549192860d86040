package com.tellafen.mail;

import com.tellafen.mail.util.FileInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 文件比较器
 */
public class FileComparator implements Comparator<FileInfo> {

	/**
	 * Directories come before other files: directories sort by name using Chinese collation, and
	 * other files sort by modification time.
	 */
	public int compare(FileInfo file1, FileInfo file2) {
		int result;
		if (file1.IsDirectory != file2.IsDirectory){
			result = file1.IsDirectory ? -1 : 1;
		}
		else if (file1.IsDirectory){
			Collator chineseCollator = Collator.getInstance(Locale.CHINA);
			result = chineseCollator.compare(file1.name, file2.name);
		}
		else{
			// newest first; compared without subtraction to avoid int overflow
			result = file2.modifyTime > file1.modifyTime ? 1
					: (file2.modifyTime < file1.modifyTime ? -1 : 0);
		}
		return 	result;
	}

}
