/*
 * Feeds data through a PKCS#11 encryption or decryption operation already started on the session,
 * picking the direction from the encrypt flag and copying the token's output into the caller's
 * buffer. symCryptUpdate may be called repeatedly, and symCryptFinal ends the operation. Both
 * return the number of bytes written.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

public class SymCrypterPkcs11 extends SymCrypterBase {
    private Session session;
    private boolean encrypt;

    public SymCrypterPkcs11(Session session, boolean encrypt, String alg) {
        super(alg);
        this.session = session;
        this.encrypt = encrypt;
    }

    @Override
    public int symCryptUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws SymCryptException {
        try {
            byte[] buffer = new byte[inputLength];
            System.arraycopy(input, inputOffset, buffer, 0, inputLength);
            byte[] out;
            if (encrypt) {
                out = session.encryptUpdate(buffer);
            } else {
                out = session.decryptUpdate(buffer);
            }
            // output must have room for whatever the token returns, which can differ from
            // inputLength when the token buffers data in blocks.
            System.arraycopy(out, 0, output, outputOffset, out.length);
            return out.length;
        } catch (TokenException e) {
            throw new SymCryptException(e);
        }
    }

    /**
     * Runs one last update and then final, writing final's output right after the update output.
     * If update returns 16 bytes and final returns 4, final's bytes land at outputOffset + 16 and
     * 20 is returned.
     */
    @Override
    public int symCryptFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws SymCryptException {
        try {
            byte[] buffer = new byte[inputLength];
            System.arraycopy(input, inputOffset, buffer, 0, inputLength);
            byte[] out;
            int outlen;
            if (encrypt) {
                try {
                    out = session.encryptUpdate(buffer);
                    System.arraycopy(out, 0, output, outputOffset, out.length);
                    outlen = out.length;
                } catch (TokenException e) {
                    // A failed update still calls final to end the session's operation before
                    // rethrowing. If that final also fails, its exception is the one converted
                    // instead.
                    session.encryptFinal();
                    throw e;
                }
                out = session.encryptFinal();
                System.arraycopy(out, 0, output, outputOffset + outlen, out.length);
                outlen += out.length;
            } else {
                try {
                    out = session.decryptUpdate(buffer);
                    System.arraycopy(out, 0, output, outputOffset, out.length);
                    outlen = out.length;
                } catch (TokenException e) {
                    session.decryptFinal();
                    throw e;
                }
                out = session.decryptFinal();
                System.arraycopy(out, 0, output, outputOffset + outlen, out.length);
                outlen += out.length;
            }
            return outlen;
        } catch (TokenException e) {
           throw new SymCryptException(e);
        }
    }
}
