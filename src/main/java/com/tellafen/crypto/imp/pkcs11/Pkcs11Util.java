/*
 * Writes caught PKCS#11 and other exceptions to the error log under a caller tag, adding the
 * PKCS#11 error code when one is available.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.util.LogUtil;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Util {
    /**
     * Overloads are picked by static type, so a PKCS11Exception held in an Exception variable is
     * logged without its code.
     */
    public static void logError(String tag, PKCS11Exception e) {
        LogUtil.error(tag, "catch PKCS11Exception code=" + e.getErrorCode() + ",message=" + e.getMessage());
    }

    public static void logError(String tag, TokenException e) {
        LogUtil.error(tag, "catch TokenException message=" + e.getMessage());
    }

    public static void logError(String tag, Exception e) {
        LogUtil.error(tag, "catch Exception message=" + e.getMessage());
    }
}
