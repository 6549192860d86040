/*
 * Builds, on request, the domain parameters of one fixed 256-bit prime-field curve from hex
 * constants. createParameters makes the curve from p, a and b, decodes the generator from its hex
 * encoding on that curve, and returns these with order n and cofactor 1. The inherited holder
 * calls it when the parameters are first requested.
 */
package com.tellafen.ext.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECParametersHolder;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

final class SM2P256Holder extends X9ECParametersHolder {
	protected final X9ECParameters createParameters() {
		BigInteger p = new BigInteger(
				"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
		BigInteger a = new BigInteger(
				"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
		BigInteger b = new BigInteger(
				"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
		BigInteger n = new BigInteger(
				"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
		BigInteger h = BigInteger.valueOf(1L);

		ECCurve curve = new ECCurve.Fp(p, a, b);
		ECPoint g = curve
				.decodePoint(Hex
						.decode("0432C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"));
		// Passing null as the seed leaves the parameters without one.
		return new X9ECParameters(curve, g, n, h, null);
	}
}
