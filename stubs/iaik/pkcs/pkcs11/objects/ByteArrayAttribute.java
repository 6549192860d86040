package iaik.pkcs.pkcs11.objects;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class ByteArrayAttribute extends Attribute {
    public ByteArrayAttribute(Long type) {
        super(type);
    }

    public void setByteArrayValue(byte[] value) {
        setValue(value);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) getValue();
    }
}
