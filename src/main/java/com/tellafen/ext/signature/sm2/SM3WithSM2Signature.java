package com.tellafen.ext.signature.sm2;

import com.tellafen.ext.digest.sm3.SM3Engine;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import org2.bouncycastle.crypto.digests.NullDigest;
import org2.bouncycastle.crypto.h_2;
import org2.bouncycastle.crypto.i.u;
import org2.bouncycastle.jce.b.c;
import org2.bouncycastle.jce.provider.JDKDSASigner;
import org2.bouncycastle.util.BigIntegers;

public class SM3WithSM2Signature extends JDKDSASigner {

	private h_2 publicKeyParams;
	
	private byte[] userId;

	private static byte[] defaultUserId = { (byte) 0x31, (byte) 0x32,
			(byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x37,
			(byte) 0x38, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34,
			(byte) 0x35, (byte) 0x36, (byte) 0x37, (byte) 0x38, };

	public SM3WithSM2Signature() {
		super(new SM3Engine(), new SM2Signer());
	}

	/**
	 * Left-pads the unsigned big-endian bytes with zeros to fieldSize. For example, 31 bytes
	 * become 32 with one leading zero. Longer values are returned unchanged, not cut.
	 */
	private static byte[] toFixedLength(BigInteger integer, int fieldSize) {
		byte[] v = BigIntegers.asUnsignedByteArray(integer);
		if (v.length < fieldSize) {
			byte[] v1 = new byte[fieldSize];
			System.arraycopy(v, 0, v1, v1.length - v.length, v.length);
			v = v1;
		}
		return v;
	}

	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		if (!(publicKey instanceof c))
			throw new InvalidKeyException(
					"can't recognise key type in DSA based signer");
		this.publicKeyParams = org2.bouncycastle.asn1.util.a
				.a(publicKey);
		userId = defaultUserId;
		if (userId != null && !(this.digest instanceof NullDigest)) {
			// The ID length in bits, written as two bytes. 16 ID bytes give 128, so entlenA is
			// 0x00 and entlenB is 0x80. Only the low 16 bits of the bit length are kept.
			int len = userId.length << 3;
			byte entlenA = (byte) (len >> 8);
			byte entlenB = (byte) (len);
			u params = (u) this.publicKeyParams;
			// Every curve and key coordinate below is padded to this one width, so each field fed
			// to the hash has a fixed size.
			int fieldSize = BigIntegers.asUnsignedByteArray(
					params.b().c()).length;
			byte[] a = toFixedLength(params.b().a()
					.c().a(), fieldSize);

			byte[] b = toFixedLength(params.b().a()
					.d().a(), fieldSize);

			byte[] gX = toFixedLength(params.b().b()
					.b().a(), fieldSize);

			byte[] gY = toFixedLength(params.b().b()
					.c().a(), fieldSize);

			byte[] pX = toFixedLength(params.c().b().a(),
					fieldSize);

			byte[] pY = toFixedLength(params.c().c().a(),
					fieldSize);

			digest.reset();

			// z = H256(ENTLA || IDA || a || b || xG || yG || xA || yA)
			// ENTLA
			digest.update(entlenA);
			digest.update(entlenB);

			// IDA = 31 32 33 34 35 36 37 38 31 32 33 34 35 36 37 38
			digest.update(userId, 0, userId.length);
			// 椭圆曲线参数 a
			digest.update(a, 0, a.length);

			// 椭圆曲线参数 b
			digest.update(b, 0, b.length);
			// 基点G x坐标
			digest.update(gX, 0, gX.length);
			// 基点G y坐标
			digest.update(gY, 0, gY.length);
			// 公钥 A x坐标
			digest.update(pX, 0, pX.length);
			// 公钥 A y坐标
			digest.update(pY, 0, pY.length);

			byte[] tempZ = new byte[digest.getDigestSize()];
			digest.doFinal(tempZ, 0);

			// Reset, then feed Z back in, so any data later given to digest is hashed after Z as a
			// prefix.
			digest.reset();
			digest.update(tempZ, 0, tempZ.length);
		} else {
			digest.reset();
		}
		this.signer.a(false, this.publicKeyParams);
	}
}
