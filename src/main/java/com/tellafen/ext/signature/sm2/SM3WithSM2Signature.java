/*
 * A JCA SM3-with-SM2 signature built on BouncyCastle DSABase, using an SM3 digest, SM2Signer and a
 * DER encoder for (r, s). Each init stores the public key and then calls initDigest. initDigest
 * hashes Z from the user ID, the curve parameters and the public key, and feeds Z back into the
 * digest so the message bytes that follow are hashed after it. engineSign and engineVerify call
 * initDigest again in finally, so the next message also starts from Z, even after a failure.
 */
package com.tellafen.ext.signature.sm2;

import com.tellafen.ext.digest.sm3.SM3Engine;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.DSABase;
import org.bouncycastle.jce.provider.DSAEncoder;
import org.bouncycastle.jce.provider.asymmetric.ec.ECUtil;
import org.bouncycastle.util.BigIntegers;

public class SM3WithSM2Signature extends DSABase {

	/**
	 * Read by initDigest for the curve and point Q, so each init sets it before calling
	 * initDigest.
	 */
	private CipherParameters publicKeyParams;
	
	/**
	 * initDigest overwrites this with defaultUserId every time it runs.
	 */
	private byte[] userId;

	/**
	 * The 16-byte ID gives ENTL = 128 bits in initDigest.
	 */
	private static byte[] defaultUserId = { (byte) 0x31, (byte) 0x32,
			(byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x37,
			(byte) 0x38, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34,
			(byte) 0x35, (byte) 0x36, (byte) 0x37, (byte) 0x38, };

	public SM3WithSM2Signature() {
		super(new SM3Engine(), new SM2Signer(), new DEREncoder());
	}

	/**
	 * SEQUENCE { INTEGER r, INTEGER s }. Decoding keeps a negative r or s as it is (devices write
	 * the raw bytes as the INTEGER); SM2Signer reads such a value as unsigned.
	 */
	private static class DEREncoder implements DSAEncoder {
		public byte[] encode(BigInteger r, BigInteger s) throws IOException {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(r));
			v.add(new DERInteger(s));
			return new DERSequence(v).getEncoded("DER");
		}

		public BigInteger[] decode(byte[] encoding) throws IOException {
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(encoding);
			return new BigInteger[] {
					DERInteger.getInstance(seq.getObjectAt(0)).getValue(),
					DERInteger.getInstance(seq.getObjectAt(1)).getValue() };
		}
	}

	/**
	 * Left-pads the unsigned big-endian bytes with zeros to fieldSize; a 31-byte value with
	 * fieldSize 32 gets one leading zero byte, and longer values are returned unchanged.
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
		if (!(publicKey instanceof ECPublicKey))
			throw new InvalidKeyException(
					"can't recognise key type in DSA based signer");
		this.publicKeyParams = ECUtil.generatePublicKeyParameter(publicKey);
		initDigest();
		this.signer.init(false, this.publicKeyParams);
	}

	/**
	 * Signs with an EC private key on the SM2 curve. Z is computed as for verification, from the
	 * public key d·G.
	 */
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
			throws InvalidKeyException {
		ECPrivateKeyParameters privateKeyParams = (ECPrivateKeyParameters) ECUtil
				.generatePrivateKeyParameter(privateKey);
		ECDomainParameters params = privateKeyParams.getParameters();
		// Derives Q = d·G so the signer hashes the same Z a verifier computes from the public key.
		this.publicKeyParams = new ECPublicKeyParameters(params.getG().multiply(
				privateKeyParams.getD()), params);
		initDigest();
		// With a null random, SM2Signer.init creates its own SecureRandom.
		this.signer.init(true, random == null ? privateKeyParams
				: new ParametersWithRandom(privateKeyParams, random));
	}

	protected byte[] engineSign() throws SignatureException {
		try {
			return super.engineSign();
		} finally {
			initDigest();
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		try {
			return super.engineVerify(sigBytes);
		} finally {
			initDigest();
		}
	}

	private void initDigest() {
		userId = defaultUserId;
		// userId was assigned just above, so only a NullDigest takes the plain reset path.
		if (userId != null && !(this.digest instanceof NullDigest)) {
			// ENTL is the ID length in bits written as two bytes: 16 bytes → 128 → entlenA 0x00,
			// entlenB 0x80.
			int len = userId.length << 3;
			byte entlenA = (byte) (len >> 8);
			byte entlenB = (byte) (len);
			ECPublicKeyParameters params = (ECPublicKeyParameters) this.publicKeyParams;
			// Pad width is the byte length of the order n; for the 256-bit curves in these files
			// that is 32.
			int fieldSize = BigIntegers.asUnsignedByteArray(
					params.getParameters().getN()).length;
			byte[] a = toFixedLength(params.getParameters().getCurve()
					.getA().toBigInteger(), fieldSize);

			byte[] b = toFixedLength(params.getParameters().getCurve()
					.getB().toBigInteger(), fieldSize);

			byte[] gX = toFixedLength(params.getParameters().getG()
					.getX().toBigInteger(), fieldSize);

			byte[] gY = toFixedLength(params.getParameters().getG()
					.getY().toBigInteger(), fieldSize);

			byte[] pX = toFixedLength(params.getQ().getX().toBigInteger(),
					fieldSize);

			byte[] pY = toFixedLength(params.getQ().getY().toBigInteger(),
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

			// Z is finished and then fed back as the first input, so the digest DSABase later
			// finishes covers SM3(Z || message).
			byte[] tempZ = new byte[digest.getDigestSize()];
			digest.doFinal(tempZ, 0);

			digest.reset();
			digest.update(tempZ, 0, tempZ.length);
		} else {
			digest.reset();
		}
	}
}
