package iaik.pkcs.pkcs11;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class TokenInfo {
    private final Token token;

    TokenInfo(Token token) {
        this.token = token;
    }

    public Version getFirmwareVersion() {
        return new Version(1, 0);
    }

    public Version getHardwareVersion() {
        return new Version(1, 0);
    }

    /** This token reports the user PIN's retries left here, where the project reads them. */
    public long getFreePrivateMemory() {
        return token.retryLeft;
    }

    public long getFreePublicMemory() {
        return -1;
    }

    public long getTotalPrivateMemory() {
        return -1;
    }

    public long getTotalPublicMemory() {
        return -1;
    }

    public long getMaxPinLen() {
        return Token.MAX_PIN_LEN;
    }

    public long getMinPinLen() {
        return Token.MIN_PIN_LEN;
    }

    public String getLabel() {
        return token.label;
    }

    public String getManufacturerID() {
        return "virtual";
    }

    public String getSerialNumber() {
        return token.serialNumber;
    }
}
