package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class X509PublicKeyCertificate extends Object {
    private ByteArrayAttribute id_;
    private ByteArrayAttribute value_;

    public X509PublicKeyCertificate() {
        super(1L);
    }

    @Override
    protected void allocateAttributes() {
        super.allocateAttributes();
        id_ = add(new ByteArrayAttribute(Attribute.ID));
        value_ = add(new ByteArrayAttribute(Attribute.VALUE));
    }

    public ByteArrayAttribute getId() {
        return id_;
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
