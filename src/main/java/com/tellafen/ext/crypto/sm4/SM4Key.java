package com.tellafen.ext.crypto.sm4;

import javax.crypto.spec.SecretKeySpec;

public final class SM4Key extends SecretKeySpec  {
  /**
   * SecretKeySpec rejects a null or empty array. The key length is not checked here.
   */
  public SM4Key(byte[] key) { super(key, "SM4"); }
}
