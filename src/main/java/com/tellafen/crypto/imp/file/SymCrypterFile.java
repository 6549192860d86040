/*
 * Wraps an initialized JCA Cipher for the symmetric interface and turns any exception into
 * SymCryptException. Callers stream data with symCryptUpdate and finish with symCryptFinal, which
 * resets the cipher. The output array needs getOutputLength(inputLength) bytes from the offset; a
 * smaller one makes the cipher throw ShortBufferException.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import javax.crypto.Cipher;

public class SymCrypterFile extends SymCrypterBase
{
	private Cipher cipher;
	
	public SymCrypterFile(Cipher cipher, String alg)
	{
		super(alg);
		this.cipher = cipher;
	}
	
	@Override
	public int symCryptUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws SymCryptException
	{
		try {
			return cipher.update(input, inputOffset, inputLength, output, outputOffset);
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws SymCryptException
	{
		try {
			return cipher.doFinal(input, inputOffset, inputLength, output, outputOffset);
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public int getOutputLength(int inputLength)
	{
		return cipher.getOutputSize(inputLength);
	};
	
	@Override
	public int getBlockSize()
	{
		return cipher.getBlockSize();
	}
}
