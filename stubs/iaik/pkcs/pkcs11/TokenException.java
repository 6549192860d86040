package iaik.pkcs.pkcs11;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class TokenException extends Exception {
    public TokenException(String message) {
        super(message);
    }
}
