package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class DESSecretKey extends ValuedSecretKey {
    public DESSecretKey() {
        super(0x13L);
    }
}
