package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class Key extends Object {
    protected LongAttribute keyType_;
    private ByteArrayAttribute id_;

    Key(long objectClass) {
        super(objectClass);
    }

    protected Key(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    @Override
    protected void allocateAttributes() {
        super.allocateAttributes();
        keyType_ = add(new LongAttribute(Attribute.KEY_TYPE));
        id_ = add(new ByteArrayAttribute(Attribute.ID));
    }

    public LongAttribute getKeyType() {
        return keyType_;
    }

    public ByteArrayAttribute getId() {
        return id_;
    }
}
