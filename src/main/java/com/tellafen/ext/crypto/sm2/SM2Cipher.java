/*
 * Adapts SM2Engine to the JCE cipher interface. Init checks for an EC public key, turns it into
 * engine parameters and sets the engine direction from the mode. Update calls only collect bytes
 * in a buffer, and doFinal feeds the whole buffer to the engine as one block and returns its
 * output. Encrypt and wrap modes set the engine up; decrypt and unwrap reach engine.init(false),
 * which throws.
 */
package com.tellafen.ext.crypto.sm2;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.WrapCipherSpi;
import org.bouncycastle.jce.provider.asymmetric.ec.ECUtil;

/**
 * SM2加密封装
 */
public class SM2Cipher extends WrapCipherSpi {
	/**
	 * Holds every byte given since the last doFinal, because the engine takes the whole message as
	 * one block.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private AsymmetricBlockCipher engine = new SM2Engine();

	protected int engineDoFinal(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws BadPaddingException {
		if (input != null)
			buffer.write(input, inputOffset, inputLen);
		byte[] result;
		try {
			byte[] inp = buffer.toByteArray();
			// Emptied before the engine runs, so a failed call does not carry old bytes into the
			// next operation.
			buffer.reset();
			result = engine.processBlock(inp, 0, inp.length);
		} catch (InvalidCipherTextException e) {
			// Engine failures surface as BadPaddingException, the JCE checked exception for a bad
			// final block.
			throw new BadPaddingException(e.getMessage());
		}
		// The caller's array must have room for result.length bytes starting at outputOffset.
		for (int i = 0; i != result.length; i++)
			output[outputOffset + i] = result[i];
		return result.length;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws BadPaddingException {
		if (input != null)
			buffer.write(input, inputOffset, inputLen);
		try {
			byte[] inp = buffer.toByteArray();
			buffer.reset();
			return engine.processBlock(inp, 0, inp.length);
		} catch (InvalidCipherTextException e) {
			throw new BadPaddingException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, 
			SecureRandom random) throws InvalidKeyException {
		// The AlgorithmParameters are not passed on; only the mode and key decide the setup.
		engineInit(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) 
			throws InvalidKeyException {
		if (key == null)
			throw new RuntimeException("无效的密钥");
		if (!(key instanceof ECPublicKey))
			throw new RuntimeException("错误的密钥类型");
		// The engine takes only the public point Q from this key; the generator comes from the
		// engine's own fixed curve.
		AsymmetricKeyParameter params = ECUtil.generatePublicKeyParameter((ECPublicKey) key);
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.WRAP_MODE:
			engine.init(true, params);
			break;
		case Cipher.DECRYPT_MODE:
		case Cipher.UNWRAP_MODE:
			engine.init(false, params);
			break;
		default:
			// Any other mode value fails here, after the key checks have passed.
			throw new RuntimeException("未指定操作");
		}
	}

	protected void engineInit(int opmode, Key key, 
			AlgorithmParameterSpec spec, SecureRandom random) 
			throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	protected int engineUpdate(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset) {
		buffer.write(input, inputOffset, inputLen);
		// Nothing is produced before doFinal, so zero bytes are reported as written.
		return 0;
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		buffer.write(input, inputOffset, inputLen);
		return null;
	}
}
