package com.longmai.security.plugin;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.crypto.sm2.SM2Engine;
import com.tellafen.ext.digest.sm3.SM3Engine;
import com.tellafen.ext.signature.sm2.SM2Signer;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.asymmetric.ec.ECUtil;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Stand-in for the Longmai key SDK's application handle (com.longmai.security.plugin.SOF_AppLib):
 * one application on a virtual key, holding its containers (key pairs and certificates), files
 * and user PIN with its retry count in memory, and computing with JCE (RSA) and the project's
 * SM2/SM3 classes (SM2: signatures as r||s, ciphertext in the key's blob layout: X right-aligned
 * in [0,64), Y in [64,128), hash at 128, little-endian length at 160, cipher from 164). Only the members the
 * project calls, plus the host's constructor and {@link #putContainer}. Calls return 0 for
 * success, else the code that SOF_DeviceLib.SOF_GetLastError() gives.
 */
public class SOF_AppLib {
    static final int MAX_RETRY = 6;
    static final int ERR_BAD_DATA = 0x6A80;
    static final int ERR_UNSUPPORTED = 0x6A81;
    static final int ERR_NOT_FOUND = 0x6A82;
    static final int ERR_FILE_EXISTS = 0x6A89;
    static final int ERR_FILE_NOT_FOUND = 0x6A93;
    static final int ERR_NOT_LOGGED_IN = 0x6982;
    static final int ERR_LOCKED = 0x6983;
    static final int ERR_WRONG_PIN = 0x63C0;
    /** file rights: 0x10 needs the user logged in, 0xFF is anyone */
    static final int RIGHT_USER = 0x10;

    private static final X9ECParameters SM2 = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);

    final String name;
    private String pin;
    private int retryLeft = MAX_RETRY;
    private boolean logined;
    private final Map<String, KeyPair[]> keyPairs = new LinkedHashMap<String, KeyPair[]>();
    private final Map<String, X509Certificate[]> certs = new HashMap<String, X509Certificate[]>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final Map<String, int[]> fileRights = new HashMap<String, int[]>();

    /** The host's part: an application with its user PIN. */
    public SOF_AppLib(String name, String pin) {
        this.name = name;
        this.pin = pin;
    }

    /**
     * The host's part: a container with its signing and exchange key pairs and certificates (any
     * may be null). RSA keys make an RSA container, EC keys an SM2 one.
     */
    public void putContainer(String container, KeyPair sign, X509Certificate signCert, KeyPair exch,
            X509Certificate exchCert) {
        keyPairs.put(container, new KeyPair[]{exch, sign});
        certs.put(container, new X509Certificate[]{exchCert, signCert});
    }

    private int check(boolean needLogin) {
        if (!SOF_DeviceLib.isConnected(this))
            return SOF_DeviceLib.fail(SOF_DeviceLib.ERR_NOT_CONNECTED);
        if (needLogin && !logined)
            return SOF_DeviceLib.fail(ERR_NOT_LOGGED_IN);
        return 0;
    }

    private static int fail(int code) {
        return SOF_DeviceLib.fail(code);
    }

    private static int put(byte[] data, byte[] out, int[] outLen) {
        if (data.length > out.length)
            return fail(ERR_BAD_DATA);
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }

    private int verifyPin(String given) {
        if (retryLeft == 0)
            return fail(ERR_LOCKED);
        if (!pin.equals(given)) {
            retryLeft--;
            return fail(retryLeft == 0 ? ERR_LOCKED : ERR_WRONG_PIN | retryLeft);
        }
        retryLeft = MAX_RETRY;
        return 0;
    }

    public int SOF_Login(String pin, int[] left) {
        int rtn = check(false);
        if (rtn == 0)
            rtn = verifyPin(pin);
        left[0] = retryLeft;
        logined = rtn == 0;
        return rtn;
    }

    public int SOF_ChanegPassWd(String oldPin, String newPin, int[] left) {
        int rtn = check(false);
        if (rtn == 0)
            rtn = verifyPin(oldPin);
        left[0] = retryLeft;
        if (rtn == 0)
            pin = newPin;
        return rtn;
    }

    public int SOF_Logout() {
        logined = false;
        return 0;
    }

    public int SOF_EnumContainers(List<String> names) {
        int rtn = check(false);
        if (rtn == 0)
            names.addAll(keyPairs.keySet());
        return rtn;
    }

    private static int keyBits(KeyPair pair) {
        return pair == null ? 0 : pair.getPublic() instanceof RSAKey
                ? ((RSAKey) pair.getPublic()).getModulus().bitLength() : 256;
    }

    public int SOF_GetContainerInfo(String container, int[] type, int[] signKeyBits, int[] exchKeyBits,
            int[] signCertFlag, int[] exchCertFlag) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        KeyPair[] pairs = keyPairs.get(container);
        if (pairs == null)
            return fail(ERR_NOT_FOUND);
        KeyPair any = pairs[1] != null ? pairs[1] : pairs[0];
        type[0] = any == null ? 0 : any.getPublic() instanceof RSAKey ? 1 : 2;
        signKeyBits[0] = keyBits(pairs[1]);
        exchKeyBits[0] = keyBits(pairs[0]);
        signCertFlag[0] = certs.get(container)[1] != null ? 1 : 0;
        exchCertFlag[0] = certs.get(container)[0] != null ? 1 : 0;
        return 0;
    }

    public int SOF_ExportUserCert(String container, int signFlag, byte[] out, int[] outLen) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        X509Certificate[] c = certs.get(container);
        if (c == null || c[signFlag] == null)
            return fail(ERR_NOT_FOUND);
        try {
            return put(c[signFlag].getEncoded(), out, outLen);
        } catch (Exception e) {
            return fail(ERR_BAD_DATA);
        }
    }

    private KeyPair keyPair(String container, int signFlag) {
        KeyPair[] pairs = keyPairs.get(container);
        return pairs == null ? null : pairs[signFlag];
    }

    public int SOF_ExportPublicKeyBlob(String container, int signFlag, byte[] blob, int[] blobLen) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        KeyPair pair = keyPair(container, signFlag);
        if (pair == null)
            return fail(ERR_NOT_FOUND);
        // this key's blob: RSA the X.509 SubjectPublicKeyInfo, SM2 the encoded point
        return put(pair.getPublic() instanceof RSAKey ? pair.getPublic().getEncoded()
                : ((ECPublicKey) pair.getPublic()).getQ().getEncoded(), blob, blobLen);
    }

    public int SOF_ExtPublicEncrypt(byte[] blob, int blobLen, int alg, byte[] in, int inLen, byte[] out,
            int[] outLen) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        try {
            byte[] spki = new byte[blobLen];
            System.arraycopy(blob, 0, spki, 0, blobLen);
            if (alg == 0x20100)
                return put(sm2Encrypt(spki, Arrays.copyOf(in, inLen)), out, outLen);
            if (alg != 0x10000)
                return fail(ERR_UNSUPPORTED);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            return put(c.doFinal(in, 0, inLen), out, outLen);
        } catch (Exception e) {
            return fail(ERR_BAD_DATA);
        }
    }

    public int SOF_PrivateDecrypt(String container, int signFlag, byte[] in, int inLen, byte[] out, int[] outLen) {
        int rtn = check(true);
        if (rtn != 0)
            return rtn;
        KeyPair pair = keyPair(container, signFlag);
        if (pair == null)
            return fail(ERR_NOT_FOUND);
        try {
            if (!(pair.getPublic() instanceof RSAKey))
                return put(sm2Decrypt(pair, Arrays.copyOf(in, inLen)), out, outLen);
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            return put(c.doFinal(in, 0, inLen), out, outLen);
        } catch (Exception e) {
            return fail(ERR_BAD_DATA);
        }
    }

    public int SOF_DigestData(int hashAlg, byte[] data, int len, byte[] hash, int[] hashLen) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        if (hashAlg != 2)
            return fail(ERR_UNSUPPORTED);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data, 0, len);
            return put(md.digest(), hash, hashLen);
        } catch (Exception e) {
            return fail(ERR_BAD_DATA);
        }
    }

    /** SHA-1 DigestInfo prefix of PKCS#1 v1.5 (RFC 8017, section 9.2, note 1) */
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};

    public int SOF_SignData(String container, int signFlag, int hashAlg, byte[] hash, int hashLen, byte[] sig,
            int[] sigLen) {
        int rtn = check(true);
        if (rtn != 0)
            return rtn;
        KeyPair pair = keyPair(container, signFlag);
        if (pair == null)
            return fail(ERR_NOT_FOUND);
        try {
            if (hashAlg == 1 && !(pair.getPublic() instanceof RSAKey)) {
                SM2Signer signer = new SM2Signer();
                signer.init(true, ECUtil.generatePrivateKeyParameter(pair.getPrivate()));
                BigInteger[] rs = signer.generateSignature(Arrays.copyOf(hash, hashLen));
                byte[] r_s = new byte[64];
                fixed(rs[0], r_s, 32);
                fixed(rs[1], r_s, 64);
                return put(r_s, sig, sigLen);
            }
            if (hashAlg != 2 || !(pair.getPublic() instanceof RSAKey) || hashLen != 20)
                return fail(ERR_UNSUPPORTED);
            byte[] info = new byte[SHA1_DIGEST_INFO.length + hashLen];
            System.arraycopy(SHA1_DIGEST_INFO, 0, info, 0, SHA1_DIGEST_INFO.length);
            System.arraycopy(hash, 0, info, SHA1_DIGEST_INFO.length, hashLen);
            java.security.Signature s = java.security.Signature.getInstance("NONEwithRSA");
            s.initSign(pair.getPrivate());
            s.update(info);
            return put(s.sign(), sig, sigLen);
        } catch (Exception e) {
            return fail(ERR_BAD_DATA);
        }
    }

    public int SOF_SM3Digest(byte[] data, int len, byte[] hash, int[] hashLen) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        SM3Engine sm3 = new SM3Engine();
        sm3.update(data, 0, len);
        byte[] h = new byte[32];
        sm3.doFinal(h, 0);
        return put(h, hash, hashLen);
    }

    /** The low 32 bytes of v's two's complement, ending at out[end - 1]. */
    private static void fixed(BigInteger v, byte[] out, int end) {
        byte[] b = v.toByteArray();
        for (int i = 0; i < 32; i++)
            out[end - 1 - i] = i < b.length ? b[b.length - 1 - i] : (byte) (v.signum() < 0 ? 0xFF : 0);
    }

    /** SM2Engine's ciphertext (DER: x, y, hash, cipher) laid out as this key's blob. */
    private static byte[] sm2Encrypt(byte[] point, byte[] in) throws Exception {
        SM2Engine engine = new SM2Engine();
        engine.init(true, new ECPublicKeyParameters(SM2.getCurve().decodePoint(point),
                new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN())));
        ASN1Sequence seq = ASN1Sequence.getInstance(engine.processBlock(in, 0, in.length));
        byte[] c3 = DEROctetString.getInstance(seq.getObjectAt(2)).getOctets();
        byte[] c2 = DEROctetString.getInstance(seq.getObjectAt(3)).getOctets();
        byte[] blob = new byte[164 + c2.length];
        for (BigInteger x : candidates(DERInteger.getInstance(seq.getObjectAt(0)).getValue()))
            for (BigInteger y : candidates(DERInteger.getInstance(seq.getObjectAt(1)).getValue())) {
                ECFieldElement fx = SM2.getCurve().fromBigInteger(x);
                if (SM2.getCurve().fromBigInteger(y).square().equals(
                        fx.square().multiply(fx).add(SM2.getCurve().getA().multiply(fx)).add(SM2.getCurve().getB()))) {
                    fixed(x, blob, 64);
                    fixed(y, blob, 128);
                }
            }
        System.arraycopy(c3, 0, blob, 128, 32);
        for (int i = 0; i < 4; i++)
            blob[160 + i] = (byte) (c2.length >> (8 * i));
        System.arraycopy(c2, 0, blob, 164, c2.length);
        return blob;
    }

    /**
     * A coordinate written as a signed INTEGER can lose a leading 0xFF in its minimal form: the
     * values it may stand for (the one on the curve is C1's). SM2Engine writes it unsigned.
     */
    private static BigInteger[] candidates(BigInteger v) {
        byte[] b = v.toByteArray();
        if (v.signum() >= 0 || b.length >= 32)
            return new BigInteger[]{new BigInteger(1, b)};
        byte[] ff = new byte[b.length + 1];
        ff[0] = (byte) 0xFF;
        System.arraycopy(b, 0, ff, 1, b.length);
        return new BigInteger[]{new BigInteger(1, b), new BigInteger(1, ff)};
    }

    /** Coordinates as SM2 feeds them to its key derivation and hash: 32 bytes each. */
    private static byte[] coordinate(BigInteger a) {
        byte[] b = new byte[32];
        fixed(a, b, 32);
        return b;
    }

    /** Inverse of SM2Engine: C1 * d gives the key stream and the hash to check. */
    private static byte[] sm2Decrypt(KeyPair pair, byte[] blob) throws Exception {
        ECPoint c1 = SM2.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(blob, 0, 64)),
                new BigInteger(1, Arrays.copyOfRange(blob, 64, 128)), false);
        ECPoint p = c1.multiply(((ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(pair.getPrivate())).getD());
        byte[] x2 = coordinate(p.getX().toBigInteger());
        byte[] y2 = coordinate(p.getY().toBigInteger());
        int len = (blob[160] & 0xFF) | (blob[161] & 0xFF) << 8 | (blob[162] & 0xFF) << 16 | (blob[163] & 0xFF) << 24;
        byte[] m = Arrays.copyOfRange(blob, 164, 164 + len);
        for (int ct = 1; (ct - 1) * 32 < len; ct++) {
            SM3Engine kdf = new SM3Engine();
            kdf.update(x2, 0, x2.length);
            kdf.update(y2, 0, y2.length);
            for (int i = 3; i >= 0; i--)
                kdf.update((byte) (ct >> (8 * i)));
            byte[] t = new byte[32];
            kdf.doFinal(t, 0);
            for (int i = 0; i < 32 && (ct - 1) * 32 + i < len; i++)
                m[(ct - 1) * 32 + i] ^= t[i];
        }
        SM3Engine hash = new SM3Engine();
        hash.update(x2, 0, x2.length);
        hash.update(m, 0, m.length);
        hash.update(y2, 0, y2.length);
        byte[] c3 = new byte[32];
        hash.doFinal(c3, 0);
        if (!Arrays.equals(c3, Arrays.copyOfRange(blob, 128, 160)))
            throw new IllegalArgumentException("hash mismatch");
        return m;
    }

    private int crypt(int mode, int alg, byte[] key, int keyLen, int padding, byte[] iv, int ivLen, byte[] in,
            int inLen, byte[] out, int[] outLen) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        String name;
        switch (alg & ~3) {
            case 0x80000210: name = "DES"; break;
            case 0x80000240: name = "DESede"; break;
            case 0x80000120: name = "AES"; break;
            default: return fail(ERR_UNSUPPORTED);
        }
        boolean cbc = (alg & 3) == 2;
        try {
            Cipher c = Cipher.getInstance(name + (cbc ? "/CBC/" : "/ECB/") + (padding == 1 ? "PKCS5Padding" : "NoPadding"));
            SecretKeySpec k = new SecretKeySpec(key, 0, keyLen, name);
            if (cbc)
                c.init(mode, k, new IvParameterSpec(iv, 0, ivLen));
            else
                c.init(mode, k);
            return put(c.doFinal(in, 0, inLen), out, outLen);
        } catch (Exception e) {
            return fail(ERR_BAD_DATA);
        }
    }

    public int SOF_EncryptData(int alg, byte[] key, int keyLen, int padding, byte[] iv, int ivLen, byte[] in,
            int inLen, byte[] out, int[] outLen) {
        return crypt(Cipher.ENCRYPT_MODE, alg, key, keyLen, padding, iv, ivLen, in, inLen, out, outLen);
    }

    public int SOF_DecryptData(int alg, byte[] key, int keyLen, int padding, byte[] iv, int ivLen, byte[] in,
            int inLen, byte[] out, int[] outLen) {
        return crypt(Cipher.DECRYPT_MODE, alg, key, keyLen, padding, iv, ivLen, in, inLen, out, outLen);
    }

    private int fileAccess(String file, int which) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        if (!files.containsKey(file))
            return fail(ERR_FILE_NOT_FOUND);
        if (fileRights.get(file)[which] == RIGHT_USER && !logined)
            return fail(ERR_NOT_LOGGED_IN);
        return 0;
    }

    public int SOF_GetFileInfo(String file, int[] size, int[] readRights, int[] writeRights) {
        int rtn = check(false);
        if (rtn != 0)
            return rtn;
        if (!files.containsKey(file))
            return fail(ERR_FILE_NOT_FOUND);
        size[0] = files.get(file).length;
        readRights[0] = fileRights.get(file)[0];
        writeRights[0] = fileRights.get(file)[1];
        return 0;
    }

    public int SOF_ReadFile(String file, int offset, int len, byte[] out) {
        int rtn = fileAccess(file, 0);
        if (rtn != 0)
            return rtn;
        byte[] data = files.get(file);
        if (offset < 0 || len < 0 || offset + len > data.length || len > out.length)
            return fail(ERR_BAD_DATA);
        System.arraycopy(data, offset, out, 0, len);
        return 0;
    }

    public int SOF_CreaterFile(String file, int size, int readRights, int writeRights) {
        int rtn = check(true);
        if (rtn != 0)
            return rtn;
        if (files.containsKey(file))
            return fail(ERR_FILE_EXISTS);
        files.put(file, new byte[size]);
        fileRights.put(file, new int[]{readRights, writeRights});
        return 0;
    }

    public int SOF_WriteFile(String file, int offset, byte[] data, int len) {
        int rtn = fileAccess(file, 1);
        if (rtn != 0)
            return rtn;
        byte[] content = files.get(file);
        if (offset < 0 || len < 0 || offset + len > content.length)
            return fail(ERR_BAD_DATA);
        System.arraycopy(data, 0, content, offset, len);
        return 0;
    }

    public int SOF_DeleteFile(String file) {
        int rtn = check(true);
        if (rtn != 0)
            return rtn;
        if (files.remove(file) == null)
            return fail(ERR_FILE_NOT_FOUND);
        fileRights.remove(file);
        return 0;
    }

    public int SOF_EnumFiles(List<String> names) {
        int rtn = check(false);
        if (rtn == 0)
            names.addAll(new ArrayList<String>(files.keySet()));
        return rtn;
    }
}
