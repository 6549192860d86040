package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class RSAPrivateKey extends Key {
    public RSAPrivateKey() {
        super(3L);
        keyType_.setLongValue(0L);
    }
}
