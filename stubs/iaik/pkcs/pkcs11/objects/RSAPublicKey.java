package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class RSAPublicKey extends Key {
    private ByteArrayAttribute modulus_;
    private ByteArrayAttribute publicExponent_;
    private LongAttribute modulusBits_;

    public RSAPublicKey() {
        super(2L);
        keyType_.setLongValue(0L);
    }

    @Override
    protected void allocateAttributes() {
        super.allocateAttributes();
        modulus_ = add(new ByteArrayAttribute(Attribute.MODULUS));
        publicExponent_ = add(new ByteArrayAttribute(Attribute.PUBLIC_EXPONENT));
        modulusBits_ = add(new LongAttribute(Attribute.MODULUS_BITS));
    }

    public ByteArrayAttribute getModulus() {
        return modulus_;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent_;
    }

    public LongAttribute getModulusBits() {
        return modulusBits_;
    }
}
