/*
 * Streams data into a PKCS#11 signing operation that must already be started on the given session,
 * wrapping token errors in SignException.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

import iaik.pkcs.pkcs11.Session;

public class SignerPkcs11 extends SignerBase {
    private Session session;

    public SignerPkcs11(Session session) {
        this.session = session;
    }

    @Override
    public void signUpdate(byte[] source, int start, int length) throws SignException {
        // Copies the requested slice into a new array for the session call. Bad start or length
        // values raise unchecked exceptions from the allocation or System.arraycopy, not
        // SignException.
        byte[] buffer = new byte[length];
        System.arraycopy(source, start, buffer, 0, length);
        try {
            session.signUpdate(buffer);
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    @Override
    public byte[] signFinal() throws SignException {
        try {
            return session.signFinal();
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    @Override
    public void cancel() throws SignException {
        // Always throws SignException, so a signature cannot be abandoned through this object.
        SignException ex = new SignException();
        ex.setDetailMessage("不支持取消操作");
        throw ex;
    }
}
