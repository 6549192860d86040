package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class Data extends Object {
    private ByteArrayAttribute value_;

    public Data() {
        super(0L);
    }

    @Override
    protected void allocateAttributes() {
        super.allocateAttributes();
        value_ = add(new ByteArrayAttribute(Attribute.VALUE));
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
