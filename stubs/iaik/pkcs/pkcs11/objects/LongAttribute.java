package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class LongAttribute extends Attribute {
    public LongAttribute(Long type) {
        super(type);
    }

    public void setLongValue(Long value) {
        setValue(value);
    }

    public Long getLongValue() {
        return (Long) getValue();
    }
}
