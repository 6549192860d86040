/*
 * Computes SM3 digests of two fixed ASCII strings and prints each input, its hex digest and
 * whether it equals an expected hex string. main registers the provider and obtains one
 * MessageDigest, which digestAndVerify reuses for both inputs.
 */
package com.tellafen.ext.test;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class TestSM3 {

  /**
   * Hex.encode yields lowercase digits and the equals check is case-sensitive, so expected values
   * must be written in lowercase.
   */
  private static void digestAndVerify(MessageDigest dig, String strToDigest, String digestResult) {
    
    dig.reset();

    dig.update(strToDigest.getBytes());
    
    byte[] digest = dig.digest();
    
    System.out.println("原文：" + strToDigest);
    System.out.println("摘要：" + new String(Hex.encode(digest)));
    System.out.println("验证：" + (new String(Hex.encode(digest)).equals(digestResult) ? "通过" : "不通过"));
    
  }

  public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchProviderException {
    Security.addProvider(new BouncyCastleProvider());
    MessageDigest md = MessageDigest.getInstance("SM3", "BC2");

    digestAndVerify(md,"abc","66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
    
    
    digestAndVerify(md,"abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd","debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732");
    
    
  }

}
