package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class SecretKey extends Key {
    static final long CKO_SECRET_KEY = 4;
    private BooleanAttribute encrypt_;
    private BooleanAttribute decrypt_;

    public SecretKey() {
        super(CKO_SECRET_KEY);
    }

    protected SecretKey(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    @Override
    protected void allocateAttributes() {
        super.allocateAttributes();
        encrypt_ = add(new BooleanAttribute(Attribute.ENCRYPT));
        decrypt_ = add(new BooleanAttribute(Attribute.DECRYPT));
    }

    public BooleanAttribute getEncrypt() {
        return encrypt_;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt_;
    }
}
