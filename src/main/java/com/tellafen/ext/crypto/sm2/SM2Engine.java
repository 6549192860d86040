/*
 * Encrypts a message with SM2-style public-key encryption over the curve from SMNamedCurves.
 * processBlock picks a random k, derives the shared point kP from the receiver's key, stretches
 * its coordinates into a key stream with kdf, and XORs the message with that stream. It also
 * hashes x2, the message and y2 with SM3. The result is a DER sequence of the x and y of kG, the
 * hash C3 and the ciphertext C2. init must be called with forEncryption true before processBlock.
 */
package com.tellafen.ext.crypto.sm2;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.digest.sm3.SM3Engine;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

public final class SM2Engine implements AsymmetricBlockCipher {
	private X9ECParameters curve;
	private ECPublicKeyParameters key;

	public SM2Engine() {
		curve = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
	}

	/**
	 * 规范化椭圆曲线坐标
	 */
	private static byte[] normalize(BigInteger a) {
		// The coordinate as 32 unsigned big-endian bytes, leading zeros kept, as the key
		// derivation and C3 take it.
		return new X9IntegerConverter().integerToBytes(a, 32);
	}

	/**
	 * 判断是否为0字节序列
	 */
	private static boolean isZero(byte[] v) {
		// An empty array (the key stream of an empty message) does not count as zero.
		for (byte b : v) {
			if (b != 0)
				return false;
		}
		return v.length > 0;
	}

	/**
	 * 异或(^)操作
	 */
	private static byte[] xor(byte[] a, byte[] b) {
		byte[] ret = new byte[a.length];
		// Only the length of a counts; b must be at least as long, which holds for the kdf output
		// because it is rounded up to a multiple of 32.
		for (int i = 0; i < a.length; i++)
			ret[i] = (byte) (a[i] ^ b[i]);
		return ret;
	}

	/**
	 * 密钥派生函数
	 */
	private static byte[] kdf(byte[] x2, byte[] y2, int klen) {
		// Counts the 32-byte SM3 blocks needed, rounding up: klen 40 gives 2 blocks, or 64 bytes,
		// and klen 0 gives none.
		int end = (klen + 31) / 32;
		SM3Engine hash = new SM3Engine();
		hash.update(x2, 0, x2.length);
		hash.update(y2, 0, y2.length);
		byte[] output = new byte[end * 32];
		for (int ct = 1; ct <= end; ct++) {
			// Forks the state that has already absorbed x2 and y2, so each round adds only the
			// 4-byte big-endian counter.
			SM3Engine counterHash = new SM3Engine(hash);
			counterHash.update((byte) (ct >>> 24));
			counterHash.update((byte) (ct >> 16));
			counterHash.update((byte) (ct >> 8));
			counterHash.update((byte) (ct));
			// Block ct is written at byte offset 32*(ct-1), e.g. ct 2 at offset 32.
			counterHash.doFinal(output, (ct - 1) << 5);
		}
		return output;
	}

	public final int getInputBlockSize() {
		throw new RuntimeException();
	}

	/**
	 * Only encryption is accepted. A param that is not an ECPublicKeyParameters throws ClassCastException.
	 */
	public final void init(boolean forEncryption, CipherParameters param) {
		if (!forEncryption) {
			throw new RuntimeException("不支持SM2解密");
		} else {
			key = (ECPublicKeyParameters) param;
		}
	}

	public final int getOutputBlockSize() {
		throw new RuntimeException();
	}

	public final byte[] processBlock(byte[] src, int inOff, int inLen) {
		ECPublicKeyParameters key = this.key;
		ECPoint kg, kp;
		byte[] kx, ky;
		byte[] kdf;
		do {
			BigInteger n = curve.getN();
			int nBitLength = n.bitLength();
			SecureRandom rand = new SecureRandom();
			BigInteger k;
			// Redraws until k is in 1..n-1, because a bitLength-bit draw can be zero or exceed n.
			do {
				k = new BigInteger(nBitLength, rand);
			} while (k.equals(BigInteger.ZERO) || k.compareTo(n) >= 0);

			kg = curve.getG().multiply(k);
			kp = key.getQ().multiply(k);
			BigInteger kpx = kp.getX().toBigInteger();
			BigInteger kpy = kp.getY().toBigInteger();
			kx = normalize(kpx);
			ky = normalize(kpy);
			// The output is rounded up to a multiple of 32 bytes, and only the first src.length
			// bytes are XORed into the message.
			kdf = kdf(kx, ky, src.length);
		} while (isZero(kdf));

		byte[] c2 = xor(src, kdf);
		SM3Engine hash = new SM3Engine();
		byte[] c3 = new byte[32];
		hash.update(kx, 0, kx.length);
		hash.update(src, 0, src.length);
		hash.update(ky, 0, ky.length);
		hash.doFinal(c3, 0);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(kg.getX().toBigInteger()));
		v.add(new ASN1Integer(kg.getY().toBigInteger()));
		v.add(new DEROctetString(c3));
		v.add(new DEROctetString(c2));
		// The fields go in the order x1, y1, C3, C2, with the coordinates as ASN.1 INTEGERs and
		// the two byte strings as OCTET STRINGs.
		return new BERSequence(v).getDEREncoded();
	}
}
