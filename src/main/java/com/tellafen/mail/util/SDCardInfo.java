/*
 * Reports the total and free bytes of mounted external storage. getSDCardInfo multiplies StatFs
 * block counts by the block size, so 1000 free blocks of 4096 bytes give 4096000, and it returns
 * null when storage is not mounted.
 */
package com.tellafen.mail.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SDCardInfo {
	private long allSize;
	private long availableSize;

	public SDCardInfo() {

	}

	public long getAllSize() {
		return allSize;
	}

	public void setAllSize(long allSize) {
		this.allSize = allSize;
	}

	public long getAvailableSize() {
		return availableSize;
	}

	public void setAvailableSize(long availableSize) {
		this.availableSize = availableSize;
	}

	public static SDCardInfo getSDCardInfo() {
		// Any state other than MEDIA_MOUNTED, including read-only, yields null.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			SDCardInfo info = new SDCardInfo();
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			info.setAvailableSize(availableBlocks * blockSize);
			info.setAllSize(stat.getBlockCount() * blockSize);
			return info;
		}
		return null;
	}

}
