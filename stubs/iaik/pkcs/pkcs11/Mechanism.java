/*
 * Keeps a PKCS#11 mechanism code and optional parameters that the stub Session reads.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class Mechanism {
    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(0x0L);
    public static final Mechanism RSA_PKCS = new Mechanism(0x1L);
    public static final Mechanism SHA1_RSA_PKCS = new Mechanism(0x6L);
    public static final Mechanism DES_KEY_GEN = new Mechanism(0x120L);
    public static final Mechanism DES_ECB = new Mechanism(0x121L);
    public static final Mechanism DES_CBC = new Mechanism(0x122L);
    public static final Mechanism DES_CBC_PAD = new Mechanism(0x125L);
    public static final Mechanism DES3_KEY_GEN = new Mechanism(0x131L);
    public static final Mechanism DES3_ECB = new Mechanism(0x132L);
    public static final Mechanism DES3_CBC = new Mechanism(0x133L);
    public static final Mechanism DES3_CBC_PAD = new Mechanism(0x136L);
    public static final Mechanism AES_KEY_GEN = new Mechanism(0x1080L);
    public static final Mechanism AES_ECB = new Mechanism(0x1081L);
    public static final Mechanism AES_CBC = new Mechanism(0x1082L);
    public static final Mechanism AES_CBC_PAD = new Mechanism(0x1085L);

    private final long code;
    private Parameters parameters;

    public Mechanism(long code) {
        this.code = code;
    }

    public long getMechanismCode() {
        return code;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * This accessor is package-private here, unlike the public getParameters of IAIK.
     */
    Parameters getParameters() {
        return parameters;
    }
}
