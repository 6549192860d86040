package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
class ValuedSecretKey extends SecretKey {
    private ByteArrayAttribute value_;

    ValuedSecretKey(long keyType) {
        keyType_.setLongValue(keyType);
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
