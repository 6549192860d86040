/*
 * Adapts a JCA Signature to the signer interface. It must already be initialized for signing,
 * since update and sign throw otherwise. signUpdate feeds bytes, signFinal returns the signature,
 * and failures become SignException. cancel always throws.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

import java.security.Signature;

public class SignerFile extends SignerBase
{
	private Signature sign = null;
	
	public SignerFile(Signature sign)
	{
		this.sign = sign;
	}

	@Override
	public void signUpdate(byte[] source, int start, int length) throws SignException
	{
		try {
			sign.update(source, start, length);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public byte[] signFinal() throws SignException
	{
		try {
			return sign.sign();
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public void cancel() throws SignException
	{		
		SignException ex = new SignException();
		ex.setDetailMessage("不支持取消操作");
		throw ex;
	}
}
