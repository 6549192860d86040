/*
 * Base signer that builds one-shot, Base64 and file signing on two abstract steps: signUpdate
 * feeds data and signFinal produces the signature. sign, signB64, signFile and signFileB64 first
 * check the license and throw SignException carrying the check's message when the result is 0.
 * Callers that stream data themselves call signUpdate as often as needed and then signFinal.
 */
package com.tellafen.crypto.imp;

import android.util.Base64;

import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 签名器基类.<br>
 * 将signUpdate和signFinal作为抽象方法由具体库实现.
 *
 */
public abstract class SignerBase implements Signer {
    @Override
    public abstract void signUpdate(byte[] source, int start, int length) throws SignException;

    @Override
    public abstract byte[] signFinal() throws SignException, ConnectionException;

    @Override
    public byte[] sign(byte[] source) throws SignException, ConnectionException {

        LICENSE.CheckLicenseResult checkLicenseResult = LICENSE.getInstance().checkLicense();
        // A result of 0 means the license check rejected the call, and nothing is fed to the
        // signer.
        if (checkLicenseResult.getResult() == 0) {
            SignException se = new SignException();
            se.setDetailMessage(checkLicenseResult.getMessage());
            throw se;
        }

        signUpdate(source, 0, source.length);
        return signFinal();
    }

    @Override
    public void signUpdate(byte[] source) throws SignException {
        signUpdate(source, 0, source.length);
    }

    @Override
    public String signFinalB64() throws SignException, ConnectionException {
        // Base64.DEFAULT wraps long output with line breaks and ends it with a newline, so string
        // comparisons must allow for them.
        return new String(Base64.encode(signFinal(), Base64.DEFAULT));
    }

    @Override
    public String signB64(byte[] source) throws SignException, ConnectionException {
        LICENSE.CheckLicenseResult checkLicenseResult = LICENSE.getInstance().checkLicense();
        if (checkLicenseResult.getResult() == 0) {
            SignException se = new SignException();
            se.setDetailMessage(checkLicenseResult.getMessage());
            throw se;
        }
        // sign repeats the license check, so this path checks the license twice.
        return new String(Base64.encode(sign(source), Base64.DEFAULT));
    }

    @Override
    public byte[] signFile(String filename) throws SignException, ConnectionException {
        LICENSE.CheckLicenseResult checkLicenseResult = LICENSE.getInstance().checkLicense();
        if (checkLicenseResult.getResult() == 0) {
            SignException se = new SignException();
            se.setDetailMessage(checkLicenseResult.getMessage());
            throw se;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(filename));
            // The file is fed in 4096-byte chunks, so a large file is never loaded whole; an empty
            // file gives signFinal over no data.
            byte[] buffer = new byte[4096];
            int readCount = 0;
            while ((readCount = inputStream.read(buffer)) > 0) {
                signUpdate(buffer, 0, readCount);
            }
            return signFinal();
        } catch (IOException e) {
            // An IOException from opening or reading becomes a SignException. The finally block
            // closes the stream either way and ignores an error on close.
            throw new SignException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public String signFileB64(String filename) throws SignException, ConnectionException {
        LICENSE.CheckLicenseResult checkLicenseResult = LICENSE.getInstance().checkLicense();
        if (checkLicenseResult.getResult() == 0) {
            SignException se = new SignException();
            se.setDetailMessage(checkLicenseResult.getMessage());
            throw se;
        }
        return new String(Base64.encode(signFile(filename), Base64.DEFAULT));
    }
}
