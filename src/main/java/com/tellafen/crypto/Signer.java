/*
 * Signs with a container's private key, either streamed through signUpdate and finished with
 * signFinal, or in one call with sign or signFile. The B64 variants return the signature as a
 * String. Only the finishing and one-shot calls declare ConnectionException; signUpdate and cancel
 * declare just SignException.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;

/**
 * 签名：用容器中的私钥对数据签名
 */
public interface Signer {

	void signUpdate(byte[] source, int start, int length) throws SignException;

	void signUpdate(byte[] source) throws SignException;

	byte[] signFinal() throws SignException, ConnectionException;

	byte[] sign(byte[] source) throws SignException, ConnectionException;

	String signFinalB64() throws SignException, ConnectionException;

	String signB64(byte[] source) throws SignException, ConnectionException;

	byte[] signFile(String filename) throws SignException, ConnectionException;

	String signFileB64(String filename) throws SignException, ConnectionException;

	void cancel() throws SignException;
}
