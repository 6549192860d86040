/*
 * Verifies a fixed signature over the bytes of "hello" with the SM3WithSM2 algorithm, using the
 * public key from an embedded Base64-encoded X.509 certificate. It then prints the elapsed
 * milliseconds and whether verification passed. Certificate parsing and signature checking both
 * ask for the provider named BC2, so a provider under that name must be registered first, as main
 * does at its start.
 */
package com.tellafen.ext.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class TestSM3WithSM2 {

  public static void main(String[] args) throws IOException, InvalidKeyException,
      NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
    Security.addProvider(new BouncyCastleProvider());

    // The timer starts after provider registration, so the printed time covers certificate
    // decoding and parsing, key extraction and verification.
    long starttime = System.currentTimeMillis();
    
    String certStr = "MIIDPzCCAuSgAwIBAgIIdB8A1QAA4QcwDAYIKoEcz1UBg3UFADBmMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRAwDgYDVQQDDAdIQlNNMkNBMB4XDTEzMDQyMjE2MDAwMFoXDTE0MDQyMzE1NTk1OVowgcMxCzAJBgNVBAYTAkNOMQ8wDQYDVQQIDAbmsrPljJcxDzANBgNVBAcMBumaj+acujEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRUwEwYDVQQLDAzmtYvor5Xpobnnm64xHTAbBgNVBCoMFOWuieWFqOmCrkVDQzAxODg5NDc0MRIwEAYDVQQBDAk4ODg4ODg4ODExDzANBggqgRyG70oBAwwBMDEXMBUGA1UEAwwO5a6J5YWo6YKuRUNDMDEwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATzaBNihX1ISvwB4R86xUNY+CerHFdF1cZZdMXHb60CdiyN2v8N0B4ilSLxRXNrEYWUAJpxQ6Ylr3bGTJ6cQn5wo4IBGjCCARYwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBR6ML2l4fY1wq1dD2bVdVm6PoWVHTA9BgNVHR8ENjA0MDKgMKAuhixodHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IQlNNMkNBLmNybDBIBggrBgEFBQcBAQQ8MDowOAYIKwYBBQUHMAKGLGh0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hCU00yQ0EuY2VyMB0GA1UdDgQWBBQXno2N/xiBkJTqlJDa/0ZdfwLmIDAMBggqgRzPVQGDdQUAA0cAMEQCIEx+BHdGwlP9KSxera0lMVtnht5kyMycAviLS8zOFFVuAiBfhfVq9Sda6NL+pN5IwwLMpj0/wrKtyv3ugDVr9JQ6yQ==";
    // Malformed Base64 or certificate data surfaces as an exception thrown out of main rather than
    // as a printed result.
    CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC2");
    ByteArrayInputStream bais = new ByteArrayInputStream(
        org.bouncycastle.util.encoders.Base64.decode(certStr.getBytes()));
    X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
    bais.close();
    PublicKey pk = cert.getPublicKey();
    
    String dataStr = "hello";
    byte[] data = dataStr.getBytes();
    String signStr = "MEQCIIoEhoHLzNZDrDwWSOmVAGJp0RWjqgWiz9L155sSAHfSAiCRSawmTgA6whRP+oT9pOFtqE0dBaR9IzEkADA+c+d/Kg==";
    byte[] signData = org.bouncycastle.util.encoders.Base64.decode(signStr);
    
    Signature signature = Signature.getInstance("SM3WithSM2", "BC2");
    signature.initVerify(pk);
    signature.update(data);
    // verify returns false when the signature does not match the data and key, so the last line
    // prints 不通过 instead of throwing; a signature that cannot be parsed may throw
    // SignatureException instead.
    boolean result = signature.verify(signData);

    System.out.println(System.currentTimeMillis() - starttime + "毫秒");
    
    System.out.println("验签结果：" + (result ? "通过" : "不通过"));


  }

}
