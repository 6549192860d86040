/*
 * Shared base for the SM2 DSA engines. It holds an optional fixed nonce and static helpers that
 * read and write ints in big-endian or little-endian order, and that read a signed BigInteger as
 * unsigned.
 */
package com.tellafen.ext.signature.sm2;

import java.math.BigInteger;

import org.bouncycastle.crypto.DSA;

public abstract class SM2SignerBase implements DSA {
	protected BigInteger nonce;

	public static int bytesToInt(byte[] bytes, int off) {
		// The first byte needs no mask, because its sign-extended bits are shifted past bit 31.
		int n = bytes[(off++)] << 24;
		n |= (bytes[(off++)] & 0xFF) << 16;
		n |= (bytes[(off++)] & 0xFF) << 8;
		n |= bytes[(off++)] & 0xFF;
		return n;
	}

	protected static BigInteger toUnsigned(BigInteger v) {
		// toByteArray gives two's-complement bytes, which are read back as a positive magnitude;
		// −1 gives byte FF, so the result is 255.
		return new BigInteger(1, v.toByteArray());
	}

	public static void writeIntBE(int n, byte[] bs, int off) {
		bs[(off++)] = (byte) (n >> 24);
		bs[(off++)] = (byte) (n >>> 16);
		bs[(off++)] = (byte) (n >>> 8);
		bs[off] = (byte) n;
	}

	public static void writeLongBE(long n, byte[] bs, int off) {
		writeIntBE((int) (n >>> 32), bs, off);
		writeIntBE((int) n, bs, off + 4);
	}

	public static void writeIntLE(int n, byte[] bs, int off) {
		bs[(off++)] = (byte) n;
		bs[(off++)] = (byte) (n >>> 8);
		bs[(off++)] = (byte) (n >>> 16);
		bs[off] = (byte) (n >> 24);
	}

}
