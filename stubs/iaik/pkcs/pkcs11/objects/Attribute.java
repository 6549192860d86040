/*
 * Holds one attribute as a type and a value, copying byte and char arrays on the way in and out;
 * in this stub an attribute counts as present only while its value is non-null.
 */
package iaik.pkcs.pkcs11.objects;

import java.util.Arrays;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class Attribute implements Cloneable {
    public static final Long CLASS = 0x0L;
    public static final Long TOKEN = 0x1L;
    public static final Long PRIVATE = 0x2L;
    public static final Long LABEL = 0x3L;
    public static final Long VALUE = 0x11L;
    public static final Long KEY_TYPE = 0x100L;
    public static final Long ID = 0x102L;
    public static final Long ENCRYPT = 0x104L;
    public static final Long DECRYPT = 0x105L;
    public static final Long MODULUS = 0x120L;
    public static final Long MODULUS_BITS = 0x121L;
    public static final Long PUBLIC_EXPONENT = 0x122L;

    final Long type;
    /** null while the attribute is not present */
    java.lang.Object value;

    Attribute(Long type) {
        this.type = type;
    }

    public Long getType() {
        return type;
    }

    /** The value as the token keeps it (a copy of an array). */
    public java.lang.Object getValue() {
        return copy(value);
    }

    public void setValue(java.lang.Object value) {
        this.value = copy(value);
    }

    /**
     * Setting null makes the attribute absent here, while the IAIK wrapper keeps presence in a
     * flag of its own.
     */
    public boolean isPresent() {
        return value != null;
    }

    static java.lang.Object copy(java.lang.Object v) {
        return v instanceof byte[] ? ((byte[]) v).clone() : v instanceof char[] ? ((char[]) v).clone() : v;
    }

    static boolean same(java.lang.Object a, java.lang.Object b) {
        if (a instanceof byte[] && b instanceof byte[])
            return Arrays.equals((byte[]) a, (byte[]) b);
        if (a instanceof char[] && b instanceof char[])
            return Arrays.equals((char[]) a, (char[]) b);
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public java.lang.Object clone() {
        try {
            Attribute a = (Attribute) super.clone();
            a.value = copy(value);
            return a;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(java.lang.Object other) {
        return other instanceof Attribute && type.equals(((Attribute) other).type) && same(value, ((Attribute) other).value);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        if (value instanceof byte[]) {
            StringBuilder b = new StringBuilder();
            for (byte x : (byte[]) value)
                b.append(String.format("%02x", x));
            return b.toString();
        }
        return value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
    }
}
