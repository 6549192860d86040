/*
 * Runs each operation in memory with JCE on its token's object table and shared login state,
 * instead of calling a native PKCS#11 module, so only the error cases written here ever occur.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.Object;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls. A session works on its token's objects and login
 * state, computing with JCE.
 */
public class Session {
    private static final long CKR_SESSION_HANDLE_INVALID = 0xB3;
    private static final Map<Long, String> CIPHERS = new HashMap<Long, String>();
    private static final Map<Long, String> KEY_ALGS = new HashMap<Long, String>();
    private static final Map<Long, long[]> KEY_GENS = new HashMap<Long, long[]>();
    static {
        CIPHERS.put(0x1L, "RSA/ECB/PKCS1Padding");
        CIPHERS.put(0x121L, "DES/ECB/NoPadding");
        CIPHERS.put(0x122L, "DES/CBC/NoPadding");
        CIPHERS.put(0x125L, "DES/CBC/PKCS5Padding");
        CIPHERS.put(0x132L, "DESede/ECB/NoPadding");
        CIPHERS.put(0x133L, "DESede/CBC/NoPadding");
        CIPHERS.put(0x136L, "DESede/CBC/PKCS5Padding");
        CIPHERS.put(0x1081L, "AES/ECB/NoPadding");
        CIPHERS.put(0x1082L, "AES/CBC/NoPadding");
        CIPHERS.put(0x1085L, "AES/CBC/PKCS5Padding");
        KEY_ALGS.put(0x13L, "DES");
        KEY_ALGS.put(0x15L, "DESede");
        KEY_ALGS.put(0x1FL, "AES");
        // key generation mechanism -> {key type, key length}
        KEY_GENS.put(0x120L, new long[]{0x13L, 8});
        KEY_GENS.put(0x131L, new long[]{0x15L, 24});
        KEY_GENS.put(0x1080L, new long[]{0x1FL, 16});
    }
    private static long nextHandle = 1;

    private final Token token;
    private final long handle = nextHandle++;
    private boolean closed;
    private List<Object> found;
    private Signature signer;
    private Cipher encrypter;
    private Cipher decrypter;

    Session(Token token) {
        this.token = token;
    }

    private void check() throws PKCS11Exception {
        if (closed)
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        token.checkPresent();
    }

    private static PKCS11Exception error(long code) {
        return new PKCS11Exception(code);
    }

    public long getSessionHandle() {
        return handle;
    }

    public Token getToken() {
        return token;
    }

    public void closeSession() throws TokenException {
        check();
        closed = true;
        token.sessions--;
    }

    public void login(boolean userType, char[] pin) throws TokenException {
        check();
        int who = userType ? Token.USER : Token.SO;
        if (token.loggedIn != Token.NOBODY)
            throw error(token.loggedIn == who ? Token.CKR_USER_ALREADY_LOGGED_IN
                    : Token.CKR_USER_ANOTHER_ALREADY_LOGGED_IN);
        if (userType)
            token.verifyUserPin(pin);
        else if (!token.soPin.equals(new String(pin)))
            throw error(Token.CKR_PIN_INCORRECT);
        token.loggedIn = who;
    }

    public void logout() throws TokenException {
        check();
        if (token.loggedIn == Token.NOBODY)
            throw error(Token.CKR_USER_NOT_LOGGED_IN);
        token.loggedIn = Token.NOBODY;
    }

    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        check();
        token.verifyUserPin(oldPin);
        Token.checkPinLength(newPin);
        token.userPin = new String(newPin);
    }

    /** Sets the user PIN (and frees a locked one); only the SO may. */
    public void initPIN(char[] pin) throws TokenException {
        check();
        if (token.loggedIn != Token.SO)
            throw error(Token.CKR_USER_NOT_LOGGED_IN);
        Token.checkPinLength(pin);
        token.userPin = new String(pin);
        token.retryLeft = Token.PIN_RETRIES;
    }

    private Token.Entry entry(long objectHandle) throws PKCS11Exception {
        Token.Entry e = token.objects.get(objectHandle);
        if (e == null)
            throw error(Token.CKR_OBJECT_HANDLE_INVALID);
        return e;
    }

    /** Reads one attribute of an object on the token (null if it has none). */
    public java.lang.Object getAttributeValue(long objectHandle, Long type) throws TokenException {
        check();
        return entry(objectHandle).attributes.get(type);
    }

    private static boolean isPrivate(Token.Entry e) {
        return Boolean.TRUE.equals(e.attributes.get(Attribute.PRIVATE));
    }

    private void checkAccess(Token.Entry e) throws PKCS11Exception {
        if (isPrivate(e) && token.loggedIn != Token.USER)
            throw error(Token.CKR_USER_NOT_LOGGED_IN);
    }

    /** Puts a new object from the template's attributes on the token; returns it, read back. */
    private Object store(Object template, java.util.Map<Long, java.lang.Object> extra, java.security.Key key)
            throws TokenException {
        // Takes the template's attributes as given, with no check for missing or conflicting ones,
        // which a real token would reject.
        Token.Entry e = new Token.Entry();
        for (Attribute a : template.getAttributes())
            if (a.isPresent())
                e.attributes.put(a.getType(), a.getValue());
        if (extra != null)
            e.attributes.putAll(extra);
        e.key = key;
        checkAccess(e);
        long h = token.nextHandle++;
        token.objects.put(h, e);
        Object o = (Object) template.clone();
        o.setObjectHandle(h);
        o.readAttributes(this);
        return o;
    }

    public void findObjectsInit(Object template) throws TokenException {
        check();
        // A new search replaces one still open without error, where PKCS#11 answers
        // CKR_OPERATION_ACTIVE.
        found = new ArrayList<Object>();
        for (Map.Entry<Long, Token.Entry> e : token.objects.entrySet()) {
            // private objects are found only once the user is logged in
            boolean match = !isPrivate(e.getValue()) || token.loggedIn == Token.USER;
            for (Attribute a : template.getAttributes())
                if (a.isPresent() && !a.equals(copyOf(a, e.getValue().attributes.get(a.getType()))))
                    match = false;
            if (match) {
                Object o = (Object) template.clone();
                o.setObjectHandle(e.getKey());
                o.readAttributes(this);
                found.add(o);
            }
        }
    }

    private static Attribute copyOf(Attribute a, java.lang.Object value) {
        Attribute c = (Attribute) a.clone();
        c.setValue(value);
        return c;
    }

    public Object[] findObjects(int maxObjectCount) throws TokenException {
        check();
        if (found == null)
            throw error(Token.CKR_OPERATION_NOT_INITIALIZED);
        int n = Math.min(maxObjectCount, found.size());
        Object[] result = found.subList(0, n).toArray(new Object[0]);
        found = new ArrayList<Object>(found.subList(n, found.size()));
        return result;
    }

    public void findObjectsFinal() throws TokenException {
        check();
        if (found == null)
            throw error(Token.CKR_OPERATION_NOT_INITIALIZED);
        found = null;
    }

    public Object createObject(Object template) throws TokenException {
        check();
        return store(template, null, null);
    }

    public void destroyObject(Object object) throws TokenException {
        check();
        checkAccess(entry(object.getObjectHandle()));
        token.objects.remove(object.getObjectHandle());
    }

    public Object generateKey(Mechanism mechanism, Object template) throws TokenException {
        check();
        long[] gen = KEY_GENS.get(mechanism.getMechanismCode());
        if (gen == null)
            throw error(Token.CKR_MECHANISM_INVALID);
        Map<Long, java.lang.Object> extra = new HashMap<Long, java.lang.Object>();
        extra.put(Attribute.KEY_TYPE, gen[0]);
        extra.put(Attribute.VALUE, generateRandom((int) gen[1]));
        return store(template, extra, null);
    }

    public KeyPair generateKeyPair(Mechanism mechanism, Object publicKeyTemplate, Object privateKeyTemplate)
            throws TokenException {
        check();
        if (mechanism.getMechanismCode() != Mechanism.RSA_PKCS_KEY_PAIR_GEN.getMechanismCode())
            throw error(Token.CKR_MECHANISM_INVALID);
        try {
            java.lang.Object bits = null;
            for (Attribute a : publicKeyTemplate.getAttributes())
                if (a.getType().equals(Attribute.MODULUS_BITS))
                    bits = a.getValue();
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // Falls back to 1024 bits when the template has no modulus length, where PKCS#11
            // requires that attribute for RSA key pair generation.
            g.initialize(bits == null ? 1024 : ((Long) bits).intValue());
            java.security.KeyPair pair = g.generateKeyPair();
            BigInteger n = ((RSAPublicKey) pair.getPublic()).getModulus();
            Map<Long, java.lang.Object> pub = new HashMap<Long, java.lang.Object>();
            pub.put(Attribute.MODULUS, n.toByteArray());
            pub.put(Attribute.PUBLIC_EXPONENT, ((RSAPublicKey) pair.getPublic()).getPublicExponent().toByteArray());
            pub.put(Attribute.MODULUS_BITS, (long) n.bitLength());
            return new KeyPair((Key) store(publicKeyTemplate, pub, pair.getPublic()),
                    (Key) store(privateKeyTemplate, null, pair.getPrivate()));
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw error(Token.CKR_GENERAL_ERROR);
        }
    }

    public byte[] generateRandom(int length) throws TokenException {
        check();
        byte[] r = new byte[length];
        new SecureRandom().nextBytes(r);
        return r;
    }

    /** The JCE key an object on the token stands for; using a private one needs the user. */
    private java.security.Key jceKey(Key key) throws PKCS11Exception {
        Token.Entry e = entry(key.getObjectHandle());
        checkAccess(e);
        if (e.key == null) {
            String alg = KEY_ALGS.get(e.attributes.get(Attribute.KEY_TYPE));
            byte[] value = (byte[]) e.attributes.get(Attribute.VALUE);
            if (alg == null || value == null)
                throw error(Token.CKR_KEY_HANDLE_INVALID);
            e.key = new SecretKeySpec(value, alg);
        }
        return e.key;
    }

    private Cipher cipher(int mode, Mechanism mechanism, Key key) throws TokenException {
        check();
        String transformation = CIPHERS.get(mechanism.getMechanismCode());
        if (transformation == null)
            throw error(Token.CKR_MECHANISM_INVALID);
        try {
            Cipher c = Cipher.getInstance(transformation);
            if (mechanism.getParameters() instanceof InitializationVectorParameters)
                c.init(mode, jceKey(key), new IvParameterSpec(
                        ((InitializationVectorParameters) mechanism.getParameters()).getInitializationVector()));
            else
                c.init(mode, jceKey(key));
            return c;
        } catch (PKCS11Exception e) {
            throw e;
        } catch (Exception e) {
            // Any JCE failure, such as a bad IV length, is reported as CKR_KEY_HANDLE_INVALID.
            // Without IV parameters, a CBC encryption gets a random IV from JCE instead of failing
            // as on a real token.
            throw error(Token.CKR_KEY_HANDLE_INVALID);
        }
    }

    private static byte[] orEmpty(byte[] b) {
        return b == null ? new byte[0] : b;
    }

    private Cipher running(Cipher c) throws TokenException {
        check();
        if (c == null)
            throw error(Token.CKR_OPERATION_NOT_INITIALIZED);
        return c;
    }

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        check();
        // SHA1_RSA_PKCS is the only signing mechanism here; any other gives CKR_MECHANISM_INVALID.
        if (mechanism.getMechanismCode() != Mechanism.SHA1_RSA_PKCS.getMechanismCode())
            throw error(Token.CKR_MECHANISM_INVALID);
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign((java.security.PrivateKey) jceKey(key));
            signer = s;
        } catch (PKCS11Exception e) {
            throw e;
        } catch (Exception e) {
            throw error(Token.CKR_KEY_HANDLE_INVALID);
        }
    }

    public void signUpdate(byte[] part) throws TokenException {
        check();
        if (signer == null)
            throw error(Token.CKR_OPERATION_NOT_INITIALIZED);
        try {
            signer.update(part);
        } catch (Exception e) {
            signer = null;
            throw error(Token.CKR_GENERAL_ERROR);
        }
    }

    public byte[] signFinal() throws TokenException {
        check();
        if (signer == null)
            throw error(Token.CKR_OPERATION_NOT_INITIALIZED);
        try {
            return signer.sign();
        } catch (Exception e) {
            throw error(Token.CKR_GENERAL_ERROR);
        } finally {
            signer = null;
        }
    }

    public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
        encrypter = cipher(Cipher.ENCRYPT_MODE, mechanism, key);
    }

    public byte[] encryptUpdate(byte[] part) throws TokenException {
        return orEmpty(running(encrypter).update(part));
    }

    public byte[] encryptFinal() throws TokenException {
        Cipher c = running(encrypter);
        encrypter = null;
        return finish(c, new byte[0], 0x21); // CKR_DATA_LEN_RANGE
    }

    /** Ends a cipher operation; a JCE failure becomes the given PKCS#11 code. */
    private static byte[] finish(Cipher c, byte[] data, long code) throws PKCS11Exception {
        try {
            return c.doFinal(data);
        } catch (Exception e) {
            throw error(code);
        }
    }

    public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
        decrypter = cipher(Cipher.DECRYPT_MODE, mechanism, key);
    }

    public byte[] decryptUpdate(byte[] part) throws TokenException {
        return orEmpty(running(decrypter).update(part));
    }

    public byte[] decryptFinal() throws TokenException {
        return decrypt(new byte[0]);
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        Cipher c = running(decrypter);
        decrypter = null;
        return finish(c, data, 0x40); // CKR_ENCRYPTED_DATA_INVALID
    }
}
