/*
 * Key-store file formats; each constant's name serves as the KeyStore type string.
 */
package com.tellafen.crypto;

/**
 * 文件密钥库格式，名称即KeyStore类型
 */
public enum FileType {
	BKS, PKCS12
}
