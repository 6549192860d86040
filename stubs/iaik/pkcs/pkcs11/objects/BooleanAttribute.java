package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class BooleanAttribute extends Attribute {
    public BooleanAttribute(Long type) {
        super(type);
    }

    public void setBooleanValue(Boolean value) {
        setValue(value);
    }

    public Boolean getBooleanValue() {
        return (Boolean) getValue();
    }
}
