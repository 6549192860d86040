package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class CharArrayAttribute extends Attribute {
    public CharArrayAttribute(Long type) {
        super(type);
    }

    public void setCharArrayValue(char[] value) {
        setValue(value);
    }

    public char[] getCharArrayValue() {
        return (char[]) getValue();
    }
}
