/*
 * Extends the IAIK SecretKey object model with the key's CKA_VALUE attribute, held in value_ and
 * registered in the inherited attributeTable_ so generic attribute handling sees it. Keys built
 * from a session and handle read the inherited attributes and then the value from the token in
 * readAttributes. The public one-argument constructor builds a key bound to no session that only
 * carries a key type. allocateAttributes and clone both go through putAttributesInTable, which
 * keeps the table entry and the field pointing at the same attribute object.
 */
package com.tellafen.crypto.imp.pkcs11;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.wrapper.Constants;

public class DefinedSecretKey extends SecretKey {
    protected ByteArrayAttribute value_;

    public DefinedSecretKey(long keyType) {
        keyType_.setLongValue(keyType);
    }

    protected DefinedSecretKey(Session session, long objectHandle, long keyType) throws TokenException {
        super(session, objectHandle);
        keyType_.setLongValue(keyType);
        readAttributes(session);
    }

    protected DefinedSecretKey(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
        readAttributes(session);
    }

    public static iaik.pkcs.pkcs11.objects.Object getInstance(Session session, long objectHandle, long keyType) throws TokenException {
        return new DefinedSecretKey(session, objectHandle, keyType);
    }

    public static DefinedSecretKey getInstance(Session session, final SecretKey key) throws TokenException {
        final LongAttribute attr = key.getKeyType();
        // The key type comes from the given key when that attribute is present. Otherwise the
        // two-argument constructor is used, and keyType_ is left to what the superclass and
        // readAttributes provide.
        return !attr.isPresent() ? new DefinedSecretKey(session, key.getObjectHandle()) : new DefinedSecretKey(session, key.getObjectHandle(), key.getKeyType().getLongValue().longValue());
    }

    protected static void putAttributesInTable(final DefinedSecretKey object) {
        if (object == null) {
            throw new NullPointerException("Argument \"object\" must not be null.");
        }
        // put replaces any earlier VALUE entry, which is what lets clone point the table at its
        // own attribute.
        object.attributeTable_.put(Attribute.VALUE, object.value_);
    }

    @Override
    protected void allocateAttributes() {
        super.allocateAttributes();
        this.value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttributesInTable(this);
    }

    @Override
    public Object clone() {
        DefinedSecretKey clone = (DefinedSecretKey)super.clone();
        // value_ is cloned and registered again so the clone's field and table entry refer to the
        // clone's own attribute object rather than this key's.
        clone.value_ = (ByteArrayAttribute)this.value_.clone();
        putAttributesInTable(clone);
        return clone;
    }

    @Override
    public boolean equals(Object otherObject) {
        boolean equal = false;
        if (otherObject instanceof DefinedSecretKey) {
            DefinedSecretKey other = (DefinedSecretKey)otherObject;
            // Only DefinedSecretKey instances can be equal. Apart from identity, both the
            // inherited attributes and the value must match.
            if (this == other || (super.equals(other) && this.value_.equals(other.value_))) {
                equal = true;
            }
        }
        return equal;
    }

    public ByteArrayAttribute getValue() {
        return this.value_;
    }

    @Override
    public void readAttributes(Session session) throws TokenException {
        super.readAttributes(session);
        iaik.pkcs.pkcs11.objects.Object.getAttributeValue(session, this.objectHandle_, this.value_);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append(super.toString());
        buffer.append(Constants.NEWLINE);
        buffer.append("  ");
        buffer.append("Value (hex): ");
        buffer.append(this.value_.toString());
        return buffer.toString();
    }
}
