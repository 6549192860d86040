package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class Token {
    static final long CKR_GENERAL_ERROR = 0x5, CKR_DEVICE_REMOVED = 0x32, CKR_KEY_HANDLE_INVALID = 0x60,
            CKR_MECHANISM_INVALID = 0x70, CKR_OBJECT_HANDLE_INVALID = 0x82, CKR_OPERATION_NOT_INITIALIZED = 0x91,
            CKR_PIN_INCORRECT = 0xA0, CKR_PIN_LEN_RANGE = 0xA2, CKR_PIN_LOCKED = 0xA4, CKR_SESSION_EXISTS = 0xB6,
            CKR_USER_ALREADY_LOGGED_IN = 0x100, CKR_USER_NOT_LOGGED_IN = 0x101,
            CKR_USER_PIN_NOT_INITIALIZED = 0x102, CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x104,
            CKR_CRYPTOKI_NOT_INITIALIZED = 0x190, CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    static final int PIN_RETRIES = 6, MIN_PIN_LEN = 4, MAX_PIN_LEN = 16;
    static final int NOBODY = 0, USER = 1, SO = 2;
    private static long nextId = 1;

    /** One object on the token: its attributes and, for a key, the key it stands for. */
    static class Entry {
        final Map<Long, Object> attributes = new HashMap<Long, Object>();
        java.security.Key key;
    }

    private final long id = nextId++;
    final String serialNumber;
    String label;
    final String soPin;
    String userPin;
    int retryLeft = PIN_RETRIES;
    int loggedIn = NOBODY;
    boolean present;
    int sessions;
    final Map<Long, Entry> objects = new LinkedHashMap<Long, Entry>();
    long nextHandle = 1;

    /** The host's part: a token with its label, serial number, SO PIN and user PIN. */
    public Token(String label, String serialNumber, String soPin, String userPin) {
        this.label = label;
        this.serialNumber = serialNumber;
        this.soPin = soPin;
        this.userPin = userPin;
    }

    void checkPresent() throws PKCS11Exception {
        if (!present)
            throw new PKCS11Exception(CKR_DEVICE_REMOVED);
    }

    /** Checks the user PIN, counting down the retries; at 0 the PIN is locked. */
    void verifyUserPin(char[] pin) throws PKCS11Exception {
        if (userPin == null)
            throw new PKCS11Exception(CKR_USER_PIN_NOT_INITIALIZED);
        if (retryLeft == 0)
            throw new PKCS11Exception(CKR_PIN_LOCKED);
        if (!userPin.equals(new String(pin))) {
            retryLeft--;
            throw new PKCS11Exception(CKR_PIN_INCORRECT);
        }
        retryLeft = PIN_RETRIES;
    }

    static void checkPinLength(char[] pin) throws PKCS11Exception {
        if (pin.length < MIN_PIN_LEN || pin.length > MAX_PIN_LEN)
            throw new PKCS11Exception(CKR_PIN_LEN_RANGE);
    }

    public long getTokenID() {
        return id;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        checkPresent();
        return new TokenInfo(this);
    }

    public Session openSession(boolean serialSession, boolean rwSession, Object application, Notify notify)
            throws TokenException {
        checkPresent();
        sessions++;
        return new Session(this);
    }

    public Mechanism[] getMechanismList() throws TokenException {
        checkPresent();
        return new Mechanism[]{Mechanism.RSA_PKCS_KEY_PAIR_GEN, Mechanism.RSA_PKCS, Mechanism.SHA1_RSA_PKCS,
                Mechanism.DES_KEY_GEN, Mechanism.DES_ECB, Mechanism.DES_CBC, Mechanism.DES_CBC_PAD,
                Mechanism.DES3_KEY_GEN, Mechanism.DES3_ECB, Mechanism.DES3_CBC, Mechanism.DES3_CBC_PAD,
                Mechanism.AES_KEY_GEN, Mechanism.AES_ECB, Mechanism.AES_CBC, Mechanism.AES_CBC_PAD};
    }

    /**
     * Wipes the token under the SO PIN and gives it a new label; the user PIN is to be set again.
     * No session may be open.
     */
    public void initToken(char[] pin, String label) throws TokenException {
        checkPresent();
        if (!soPin.equals(new String(pin)))
            throw new PKCS11Exception(CKR_PIN_INCORRECT);
        if (sessions > 0)
            throw new PKCS11Exception(CKR_SESSION_EXISTS);
        objects.clear();
        this.label = label;
        userPin = null;
        loggedIn = NOBODY;
    }
}
