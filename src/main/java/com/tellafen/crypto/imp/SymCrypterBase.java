/*
 * Base symmetric crypter that builds array-returning and stream forms on two abstract
 * array-to-array calls, symCryptUpdate and symCryptFinal. The block size comes from the algorithm
 * name's prefix and getOutputLength from its padding suffix. Each helper sizes an output array
 * with these and trims it to the byte count the implementation returns. A multi-step operation
 * feeds data through symCryptUpdate and ends with symCryptFinal.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.SymCryptException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 对称加密器基类，使用模板设计模式对所有对称加密方法进行了简化，只需实现symCryptUpdate和symCryptFinal即可实现大部分方法。<br>
 *
 */
public abstract class SymCrypterBase implements SymCrypter {
	/** 对称算法名字*/
	String alg = "";

	/**
	 * 构造函数
	 * @param alg 算法名字
	 */
	public SymCrypterBase(String alg){
		this.alg = alg;
	}

	@Override
	public abstract int symCryptUpdate(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws SymCryptException;

	@Override
	public byte[] symCryptUpdate(byte[] input, int inputOffset, int inputLength)
			throws SymCryptException {
		// One extra block beyond getOutputLength leaves room for bytes held back from earlier
		// updates; e.g. AES/CBC/PKCS5Padding with 20 input bytes gets 16 + 32 = 48 bytes, trimmed
		// afterwards to the count actually written.
		byte[] output = new byte[getBlockSize() + getOutputLength(inputLength)];
		int result = symCryptUpdate(input, inputOffset, inputLength, output, 0);
		byte[] ret = new byte[result];
		System.arraycopy(output, 0, ret, 0, result);
		return ret;
	}

	@Override
	public byte[] symCryptUpdate(byte[] input) throws SymCryptException {
		byte[] output = new byte[getBlockSize() + getOutputLength(input.length)];
		int result = symCryptUpdate(input, 0, input.length, output, 0);
		byte[] ret = new byte[result];
		System.arraycopy(output, 0, ret, 0, result);
		return ret;
	}

	@Override
	public abstract int symCryptFinal(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws SymCryptException;

	@Override
	public byte[] symCryptFinal() throws SymCryptException {
		// Ends the operation with no new input, so only data the implementation still holds is
		// output.
		return symCryptFinal(new byte[0]);
	}

	@Override
	public byte[] symCryptFinal(byte[] input) throws SymCryptException {
		byte[] output = new byte[getBlockSize() + getOutputLength(input.length)];
		int result = symCryptFinal(input, 0, input.length, output, 0);
		byte[] ret = new byte[result];
		System.arraycopy(output, 0, ret, 0, result);
		return ret;
	}

	@Override
	public byte[] symCrypt(byte[] input) throws SymCryptException {
		// Sized by getOutputLength alone for a single final call, then shortened if the
		// implementation writes fewer bytes.
		byte[] output = new byte[getOutputLength(input.length)];
		int len = this.symCryptFinal(input, 0, input.length, output, 0);
		if(len != output.length){
			byte[] bs = new byte[len];
			System.arraycopy(output, 0, bs, 0, len);
			output = bs;
		}
		return output;
	}

	@Override
    public void symCrypt(InputStream input, OutputStream output) throws SymCryptException {
		// The buffer holds 100 blocks, for example 1600 bytes for AES. A block size of 0, as a
		// stream cipher or an algorithm unknown here gives, is read as 16 so the buffer is not empty.
		byte[] buffer = new byte[(getBlockSize() > 0 ? getBlockSize() : 16) * 100];
		// Large enough for a full buffer passed through one update call.
		byte[] enBuffer = new byte[this.getOutputLength(buffer.length)];
		try {
			int len = 0;
			while ((len = input.read(buffer)) > 0) {
				int enlen = this.symCryptUpdate(buffer, 0, len, enBuffer, 0);
				output.write(enBuffer, 0, enlen);
			}
			// The final call gets zero input bytes, so only data still held by the implementation
			// is written. An IOException from either stream becomes a SymCryptException.
			int enlen = this.symCryptFinal(buffer, 0, 0, enBuffer, 0);
			if(enlen!=0){
				output.write(enBuffer, 0, enlen);
			}
		} catch (IOException e) {
			throw new SymCryptException(e);
		}
	}

	@Override
    public int getOutputLength(int inputLength) {
		int outputLength = inputLength;
		// Only a PKCS5Padding suffix changes the length; NoPadding and any other suffix return the
		// input length. For AES with PKCS5Padding, 20 bytes give (20/16+1)*16 = 32, and 32 bytes
		// give 48, because a full block of padding is always added.
		if(!alg.endsWith("NoPadding")){
			if(alg.endsWith("PKCS5Padding")){
				outputLength = (inputLength/getBlockSize()+1)*getBlockSize();
			}
		}
		return outputLength;
	}

	/**
	 * IV长度
	 * @param alg 算法名字
	 * @return IV长度，未知算法返回0
	 */
	public static int getIvSize(String alg){
		// Matched on the name's prefix: "AES/CBC/PKCS5Padding" gives 16, and an unrecognised name
		// gives 0.
		int ret = 0;
		if(alg.startsWith("DES/")){
			ret = 8;
		}else if(alg.startsWith("DESede/")){
			ret = 8;
		}else if(alg.startsWith("AES/")){
			ret = 16;
		}else if(alg.startsWith("SSF33/")){
			ret = 16;
		}else if(alg.startsWith("SCB2/")){
			ret = 16;
		}else if(alg.startsWith("SMS4/")){
			ret = 16;
		}
		return ret;
	}

	@Override
    public int getBlockSize(){
		int n = 0;
		if(alg.startsWith("DES/")){
			n = 8;
		}else if(alg.startsWith("DESede/")){
			n = 8;
		}else if(alg.startsWith("AES/")){
			n = 16;
		}else if(alg.startsWith("SSF33/")){
			n = 16;
		}else if(alg.startsWith("SCB2/")){
			n = 16;
		}else if(alg.startsWith("SMS4/")){
			n = 16;
		}
		return n;
	}

	/**
	 * 是否是需要IV的
	 * @param alg 算法名字
	 * @return 非ECB模式返回true
	 */
	public static boolean isNeedIv(String alg){
		// Any name without "ECB", an unknown one included, counts as needing an IV.
		if(alg.indexOf("ECB")==-1){
			return true;
		}
		return false;
	}
}
