/*
 * A manual SM2 test. It builds a curve and base point from the curveHex table and prints whether
 * that point equals the generator of the SM2 curve from SMNamedCurves. It then loads an X.509
 * certificate through provider BC2 and prints its public key and domain parameters. Finally it
 * passes the SM2 object, the public point and the message through the engine of type a. It prints
 * the resulting c1, c2 and c3 in hex and packs them into an ASN.1 sequence, printed in hex and
 * Base64. Output goes only to standard output.
 */
package com.tellafen.ext.test;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.util.a;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.asymmetric.ec.ECUtil;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class SM2 {

	private ECDomainParameters keyGenParams;
	private ECKeyPairGenerator keyGenerator;

	private static String[] altCurveHex = {
			"8542D69E4C044F18E8B92435BF6FF7DE457283915C45517D722EDB8B08F1DFC3",//参数P 素数p
			"787968B4FA32C3FD2417842E73BBFEFF2F3C848B6831D7E0EC65228B3937E498",//参数A 椭圆曲线参数a
			"63E4C6D3B23B0C849CF84241484BFE48F61D59A5B16BA06E6E12D1DA27C5249A",//参数B 椭圆曲线参数b
			"8542D69E4C044F18E8B92435BF6FF7DD297720630485628D5AE74EE7C32E79B7",//参数N 基点 G(qx, qy) 的阶
			"421DEBD61B62EAB6746434EBC3CC315E32220B3BADD50BDC4C4E6C147FEDD43D",//参数GX 基点 x 坐标
			"0680512BCBB42C07D47349D2153B70C4E5D7FDFCBFA36EA1A85841B9E46E09A2" //参数GY 基点 y 坐标  
	};
	
	private static String[] curveHex = {
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
			 "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
			"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0" 
	};

	private ECCurve curve;

	private BigInteger prime;

	private BigInteger curveA;
	private BigInteger curveB;
	/**
	 * Holds the base point G, and order holds n; both are public final fields, so code outside
	 * this class can read them.
	 */
	public final ECPoint domainParameters;
	public final BigInteger order;

	private BigInteger baseX;
	private BigInteger baseY;
	private boolean standard = true;
	private String[] paramStrings = altCurveHex;

	/**
	 * paramStrings is switched to curveHex here, so the six values below come from that table in
	 * the order prime, a, b, order, base x, base y.
	 */
	private SM2(boolean flag){
		standard = false;
		paramStrings = curveHex;

		this.prime = new BigInteger(this.paramStrings[0], 16);
		this.curveA = new BigInteger(this.paramStrings[1], 16);
		this.curveB = new BigInteger(this.paramStrings[2], 16);
		this.order = new BigInteger(this.paramStrings[3], 16);
		this.baseX = new BigInteger(this.paramStrings[4], 16);
		this.baseY = new BigInteger(this.paramStrings[5], 16);

		ECFieldElement fx = new ECFieldElement.Fp(this.prime,
				this.baseX);
		ECFieldElement fy = new ECFieldElement.Fp(this.prime,
				this.baseY);
		this.curve = new ECCurve.Fp(this.prime, this.curveA, this.curveB);
		this.domainParameters = new ECPoint.Fp(this.curve, fx, fy);
		X9ECParameters params = SMNamedCurves
				.GetByOid(SMObjectIdentifiers.SM2);

		// Prints true only if the base point built from curveHex equals G of the curve registered
		// under SMObjectIdentifiers.SM2.
		System.out.println("*****"+params.getG().equals(this.domainParameters));

		this.keyGenParams = new ECDomainParameters(this.curve, this.domainParameters,
				this.order);
		new ECKeyGenerationParameters(this.keyGenParams, new SecureRandom());

		this.keyGenerator = new ECKeyPairGenerator();
	}

	public static void main(String[] args) 
			throws IOException, InvalidKeyException, NoSuchProviderException, CertificateException
	{

		SM2 sm2 = new SM2(false);

		String m = "encryption standard";
		// getBytes uses the platform default charset; for this ASCII text the bytes are the same
		// under common charsets.
		byte[] M = m.getBytes();

		System.out.println("\n--- 01 公钥加密算法 ----------------------------");

		// getInstance throws NoSuchProviderException unless an installed provider is named BC2.
		Security.addProvider(new BouncyCastleProvider());
		CertificateFactory fact = CertificateFactory.getInstance("X.509", "BC2");    
		ByteArrayInputStream fis = new ByteArrayInputStream(Base64.decode("MIIDdDCCAxmgAwIBAgIIdB8AaQAAwlowDAYIKoEcz1UBg3UFADBmMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRAwDgYDVQQDDAdIQlNNMkNBMB4XDTEzMDMyNjA2MjY1NVoXDTE0MDMyNjA2MjY1NVowggEWMQswCQYDVQQGEwJDTjEPMA0GA1UECAwG5rKz5YyXMRIwEAYDVQQHDAnnn7PlrrbluoQxDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEnMCUGA1UECwwe5rKz5YyX5Zyw56iO5py65omT5Y+R56Wo57O757ufMRswGQYDVQQqDBLliqnmiYvmtYvor5U1OTUyMDAxEzARBgNVBAEMCjg4ODg4ODg4ODExGzAZBggqgRyG70oBAgwNODg4ODg4ODg4ODg4ODEWMBQGCCqBHIbvSgEDDAgxNjc3NzQ3NDEbMBkGCCqBHIbvSgEBDA04ODg4ODg4ODg4ODg4MRUwEwYDVQQDDAzliqnmiYvmtYvor5UwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATkmBaQqCLowl4k3hVHpdEbTTGY4n4rW/X/6PXWP1LnI6ntKXDXuSePTLgrdxmVwcNbj3sMSABIWWsuPcPCu51Io4H8MIH5MAwGA1UdEwQFMAMBAQAwEwYDVR0lBAwwCgYIKwYBBQUHAwQwCwYDVR0PBAQDAgAwMB8GA1UdIwQYMBaAFHowvaXh9jXCrV0PZtV1Wbo+hZUdMD0GA1UdHwQ2MDQwMqAwoC6GLGh0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hCU00yQ0EuY3JsMEgGCCsGAQUFBwEBBDwwOjA4BggrBgEFBQcwAoYsaHR0cDovL2NybC5oZWJjYS5jb20vY3JsZG93bmxvYWQvSEJTTTJDQS5jZXIwHQYDVR0OBBYEFDhgf8mGPGZwaPH/y8Zwmpt77ln6MAwGCCqBHM9VAYN1BQADRwAwRAIgkj1BDm1zc5HahMQNTlhjEXRVto71Wylq8cW/XXaH6wQCIE32dZcEc9W1O3xcF1fBqHHNucV34MdDC3CONQmzYHwE"
				.getBytes()));

		X509Certificate certificate = (X509Certificate) fact.generateCertificate(fis);    
		fis.close();

		// Cast to BouncyCastle's ECPublicKey; a key of another type throws ClassCastException.
		ECPublicKey eckey = (ECPublicKey) certificate.getPublicKey();

		// 生成SM2曲线参数对象,公钥x,Y坐标计算
		ECPublicKeyParameters publicKeyParams = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter
				(eckey);

		ECPoint publicPoint = publicKeyParams.getQ();
		BigInteger fx = publicPoint.getX().toBigInteger();
		BigInteger fy = publicPoint.getY().toBigInteger();
		System.out.println("X "+fx.toString(16));
		System.out.println("Y "+fy.toString(16));
		System.out.println("N "+publicKeyParams.getParameters().getN().toString(16));
		System.out.println("A "+publicKeyParams.getParameters().getCurve().getA().toBigInteger().toString(16));
		System.out.println("B "+publicKeyParams.getParameters().getCurve().getB().toBigInteger().toString(16));
		// The cast to ECFieldElement.Fp throws ClassCastException if this coordinate has another type.
		System.out.println("P "+((ECFieldElement.Fp)publicKeyParams.getParameters().getG().getX()).getQ().toString(16));		
		System.out.println("GX "+publicKeyParams.getParameters().getG().getX().toBigInteger().toString(16));
		System.out.println("GY "+publicKeyParams.getParameters().getG().getY().toBigInteger().toString(16));		

		System.out.println("--- 加密 ----------------------------");
		// 明文转换
		String plainText = new String(Hex.encode(M), "UTF-8");
		System.out.println("m= ");
		System.out.println(plainText);
		a engine = new a();
		// 调用加密接口加密
		ECPoint c1Point = engine.a(sm2, publicPoint);
		byte[] c1 = c1Point.getEncoded();
		String out = new String(Hex.encode(c1), "UTF-8");
		System.out.println("c1= ");
		System.out.println(out);

		// After this call the same array M is printed and wrapped as C2, so whatever it holds at
		// that point is what goes into the sequence.
		engine.a(M);
		out = new String(Hex.encode(M), "UTF-8");
		System.out.println("c2= ");
		System.out.println(out);
		// A 32-byte buffer is filled by engine.b and then printed and encoded as C3.
		byte[] c3 = new byte[32];
		engine.b(c3);
		out = new String(Hex.encode(c3), "UTF-8");
		System.out.println("c3= ");
		System.out.println(out);

		// C1 is stored as two INTEGERs, x and y, not as the encoded point printed above.
		ASN1Integer c1X = new ASN1Integer(c1Point.getX().toBigInteger());
		ASN1Integer c1Y = new ASN1Integer(c1Point.getY().toBigInteger());

		System.out.println(c1Point.getX().toBigInteger());
		System.out.println(c1Point.getY().toBigInteger());
		DEROctetString c2Oct = new DEROctetString(M);
		DEROctetString c3Oct = new DEROctetString(c3);


		// The sequence order is x, y, C3, then C2.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(c1X);
		v.add(c1Y);		
		v.add(c3Oct);
		v.add(c2Oct);

		BERSequence sequence = new BERSequence(v);

		// getDEREncoded gives a DER encoding even though the object is a BERSequence.
		String encoded = new String(Hex.encode(sequence.getDEREncoded()), "UTF-8");
		System.out.println(encoded);

		encoded = new String(Base64.encode(sequence.getDEREncoded()));
		System.out.println(encoded);

		System.out.println("--- 03 公钥加密算法 ----------------------------");
	}
}
