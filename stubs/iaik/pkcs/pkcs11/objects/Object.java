/*
 * Keeps a token object as a handle and a table of attributes keyed by type, which
 * allocateAttributes builds and each subclass extends through add; readAttributes fills every
 * value by asking the session for it by handle.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.util.Collection;
import java.util.Hashtable;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class Object implements Cloneable {
    protected Hashtable<Long, Attribute> attributeTable_;
    protected long objectHandle_ = -1;
    private LongAttribute objectClass_;
    private BooleanAttribute token_;
    private BooleanAttribute private_;
    private CharArrayAttribute label_;

    public Object() {
        allocateAttributes();
    }

    protected Object(Session session, long objectHandle) throws TokenException {
        allocateAttributes();
        objectHandle_ = objectHandle;
    }

    Object(long objectClass) {
        this();
        objectClass_.setLongValue(objectClass);
    }

    protected <A extends Attribute> A add(A attribute) {
        attributeTable_.put(attribute.type, attribute);
        return attribute;
    }

    protected void allocateAttributes() {
        attributeTable_ = new Hashtable<Long, Attribute>();
        objectClass_ = add(new LongAttribute(Attribute.CLASS));
        token_ = add(new BooleanAttribute(Attribute.TOKEN));
        private_ = add(new BooleanAttribute(Attribute.PRIVATE));
        label_ = add(new CharArrayAttribute(Attribute.LABEL));
    }

    /** The attributes, for the token to match, store and fill in. */
    public Collection<Attribute> getAttributes() {
        return attributeTable_.values();
    }

    public long getObjectHandle() {
        return objectHandle_;
    }

    public void setObjectHandle(long objectHandle) {
        objectHandle_ = objectHandle;
    }

    public BooleanAttribute getToken() {
        return token_;
    }

    public BooleanAttribute getPrivate() {
        return private_;
    }

    public CharArrayAttribute getLabel() {
        return label_;
    }

    protected static void getAttributeValue(Session session, long objectHandle, Attribute attribute)
            throws TokenException {
        attribute.value = session.getAttributeValue(objectHandle, attribute.type);
    }

    public void readAttributes(Session session) throws TokenException {
        for (Attribute a : attributeTable_.values())
            getAttributeValue(session, objectHandle_, a);
    }

    @Override
    public java.lang.Object clone() {
        try {
            Object c = (Object) super.clone();
            c.allocateAttributes();
            for (Attribute a : attributeTable_.values()) {
                Attribute ca = c.attributeTable_.get(a.type);
                if (ca != null)
                    ca.value = Attribute.copy(a.value);
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(java.lang.Object other) {
        return other != null && other.getClass() == getClass() && objectHandle_ == ((Object) other).objectHandle_
                && attributeTable_.equals(((Object) other).attributeTable_);
    }

    @Override
    public int hashCode() {
        return (int) objectHandle_;
    }

    @Override
    public String toString() {
        // Prints one line of hex attribute types and values and leaves VALUE out, where the IAIK
        // wrapper prints labelled lines.
        StringBuilder b = new StringBuilder(getClass().getSimpleName());
        for (Attribute a : attributeTable_.values())
            if (a.isPresent() && !a.type.equals(Attribute.VALUE))
                b.append(' ').append(Long.toHexString(a.type)).append('=').append(a);
        return b.toString();
    }
}
