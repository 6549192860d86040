package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class PKCS11Exception extends TokenException {
    private final long errorCode;

    /** The message is the code in hex, e.g. "0x000000A0" for CKR_PIN_INCORRECT. */
    public PKCS11Exception(long errorCode) {
        super(String.format("0x%08X", errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
