/*
 * Immutable pair of a key store file suffix and its FileType, both fixed at construction.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.FileType;

/**
 * 密钥库文件后缀与密钥库格式的对应
 */
public class FileTypeConfig {
	private String fileSuffix;
	private FileType type;

	public FileTypeConfig(String fileSuffix, FileType type) {
		this.fileSuffix = fileSuffix;
		this.type = type;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	public FileType getType() {
		return type;
	}
}
