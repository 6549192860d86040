/*
 * Computes the SM3 hash on top of GeneralDigest, which gathers input bytes into 32-bit words and
 * pads at the end. processWord stores words in w until 16 are present. processBlock then expands
 * them and runs 64 compression rounds into the state a..h. processLength places the message bit
 * length in the last two words, and doFinal writes the 32-byte digest and resets. The copy
 * constructor lets a caller hash a shared prefix once and branch from it.
 */
package com.tellafen.ext.digest.sm3;

import com.tellafen.ext.signature.sm2.SM2SignerBase;

import org.bouncycastle.crypto.digests.GeneralDigest;

/**
 * SM3
 */
public class SM3Engine extends GeneralDigest {
	private int a, b, c, d, e, f, g, h;
	/**
	 * Holds 68 expanded message words; only the first 16 hold input, and each block rebuilds the
	 * rest.
	 */
	private int[] w = new int[68];
	/**
	 * Holds W'[i] = W[i] ^ W[i+4] for each of the 64 rounds.
	 */
	private int[] wPrime = new int[64];
	private int wOff;

	public SM3Engine() {
		reset();
	}

	public SM3Engine(SM3Engine t) {
		super(t);
		a = t.a;
		b = t.b;
		c = t.c;
		d = t.d;
		e = t.e;
		f = t.f;
		g = t.g;
		h = t.h;
		System.arraycopy(t.w, 0, this.w, 0, t.w.length);
		System.arraycopy(t.wPrime, 0, this.wPrime, 0, t.wPrime.length);
		wOff = t.wOff;
	}

	/**
	 * P0(X)
	 */
	private static int permute(int X) {
		// Rotates X left by 9 and by 17 and XORs both results with X.
		return (X << 9 | X >>> 32 - 9) ^ X
				^ (X << 17 | X >>> 32 - 17);
	}

	/**
	 * 完成摘要计算
	 */
	public int doFinal(byte[] out, int outOff) {
		// finish pads the input and ends with processLength and a final processBlock, so a..h hold
		// the final digest here.
		finish();
		SM2SignerBase.writeIntBE(a, out, outOff);
		SM2SignerBase.writeIntBE(b, out, outOff + 4);
		SM2SignerBase.writeIntBE(c, out, outOff + 8);
		SM2SignerBase.writeIntBE(d, out, outOff + 12);
		SM2SignerBase.writeIntBE(e, out, outOff + 16);
		SM2SignerBase.writeIntBE(f, out, outOff + 20);
		SM2SignerBase.writeIntBE(g, out, outOff + 24);
		SM2SignerBase.writeIntBE(h, out, outOff + 28);
		// Resetting afterwards lets the same instance hash a new message straight away.
		reset();
		return 32;
	}

	public String getAlgorithmName() {
		return "SM3";
	}

	public int getDigestSize() {
		return 32;
	}

	protected void processBlock() {
		for (int j = 16; j < 68; j++) {
			int x = w[j - 16] ^ w[j - 9]
					^ (w[j - 3] << 15 | w[j - 3] >>> 32 - 15);
			// P1(x) ^ (W[j-13] <<< 7) ^ W[j-6]
			w[j] = (x << 23 | x >>> 32 - 23) ^ (x << 15 | x >>> 32 - 15) ^ x
					^ (w[j - 13] << 7 | w[j - 13] >>> 32 - 7)
					^ w[j - 6];
		}
		for (int i = 0; i < 64; i++)
			wPrime[i] = w[i] ^ w[i + 4];
		int A = a, B = b, C = c, D = d, E = e, F = f, G = g, H = h;
		int i = 0;
		for (; i < 16; i++) {
			int rotA = (A << 12 | A >>> 32 - 12);
			// Java masks shift counts to 5 bits, so at i 0 both shifts are 0 and the constant is
			// used unchanged.
			int cons = 0x79cc4519 << i | 0x79cc4519 >>> 32 - i;
			int ss1 = (rotA + E + cons) << 7 | (rotA + E + cons) >>> 32 - 7;
			int ss2 = ss1 ^ rotA;
			int tt1 = ((A ^ B ^ C) + D + ss2 + wPrime[i]);
			int tt2 = ((E ^ F ^ G) + H + ss1 + w[i]);
			D = C;
			C = B << 9 | B >>> 32 - 9;
			B = A;
			A = tt1;
			H = G;
			G = F << 19 | F >>> 32 - 19;
			F = E;
			E = permute(tt2);
		}
		for (; i < 64; i++) {
			int rotA = (A << 12 | A >>> 32 - 12);
			// For i from 32 up, the shift masking gives a rotation by i mod 32; for example, i 40
			// rotates by 8.
			int cons = 0x7a879d8a << i | 0x7a879d8a >>> 32 - i;
			int ss1 = (rotA + E + cons) << 7 | (rotA + E + cons) >>> 32 - 7;
			int ss2 = ss1 ^ rotA;
			// Rounds 16 to 63 use majority and choose functions in place of the plain XOR of the
			// first 16 rounds.
			int tt1 = ((A & B | A & C | B & C) + D + ss2 + wPrime[i]);
			int tt2 = ((E & F | ~E & G) + H + ss1 + w[i]);
			D = C;
			C = B << 9 | B >>> 32 - 9;
			B = A;
			A = tt1;
			H = G;
			G = F << 19 | F >>> 32 - 19;
			F = E;
			E = permute(tt2);
		}
		a ^= A;
		b ^= B;
		c ^= C;
		d ^= D;
		e ^= E;
		f ^= F;
		g ^= G;
		h ^= H;
		// Readies the word buffer for the next 16 input words.
		wOff = 0;
		for (int j = 0; j < 16; j++)
			w[j] = 0;
	}

	protected void processLength(long bitLength) {
		// At wOff 15 only one slot is free, too few for the two length words, so the current block
		// is processed first and the length goes into a fresh, zeroed block.
		if (wOff > 14)
			processBlock();
		w[14] = (int) (bitLength >>> 32);
		w[15] = (int) (bitLength & 0xffffffff);
	}

	protected void processWord(byte[] in, int inOff) {
		// The first byte needs no mask, because shifting it left by 24 pushes its sign-extended
		// bits out of the int.
		int word = in[inOff] << 24
				| (in[++inOff] & 0xff) << 16 | (in[++inOff] & 0xff) << 8
				| (in[++inOff] & 0xff);
		w[wOff] = word;
		wOff++;
		if (wOff == 16)
			processBlock();
	}

	public void reset() {
		super.reset();
		// Loads the SM3 initial value; super.reset has already cleared GeneralDigest's byte buffer
		// and count.
		a = 0x7380166f;
		b = 0x4914b2b9;
		c = 0x172442d7;
		d = 0xda8a0600;
		e = 0xa96f30bc;
		f = 0x163138aa;
		g = 0xe38dee4d;
		h = 0xb0fb0e4e;
		wOff = 0;
		for (int row = 0; row != w.length; row++)
			w[row] = 0;
		for (int row = 0; row != wPrime.length; row++)
			wPrime[row] = 0;
	}
}
