/*
 * Wraps a certificate behind string, boolean and date methods, reporting most failures through the
 * manager's setError instead of throwing. Operations that need the private key (signing,
 * decryption and PIN login) go through the certificate's container and its device. Encryption and
 * verification use the certificate itself. Text is encoded as GBK and binary data travels as
 * Base64. Failed calls of this kind return an empty string or false.
 */
package com.tellafen.crypto.webkit;

import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Verifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

public class WKCert {
    private Cert cert;
    private WKCertManager manager;
    
    public WKCert(WKCertManager manage, Cert cer) {
        
        manager = manage;
        cert = cer;
    }
    
    /**
     * Package-private so VerifyByIssuer can reach the certificate wrapped by another WKCert.
     */
    Cert getCert() {
        return cert;
    }
    
    public String getCertB64() {
        String strRet = "";
        try {
            strRet = cert.getCertB64();
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        
        return strRet;
    }
    
    public boolean isSignCert() {
        return  cert.isSignCert();
    }

    public boolean isEncryptCert() {
        return  cert.isEncryptCert();
    }
    
    public boolean isRSACert() {
        return  cert.isRSACert();
    }
    
    public boolean isSM2Cert() {
        return  cert.isSM2Cert();
    }
    
    public int getVersion() {
        return cert.getVersion();
    }
    
    public Date getNotBefore() {
        return  cert.getNotBefore();
    }

    public Date getNotAfter() {
        return  cert.getNotAfter();
    }
    
    /**
     * Decimal serial; getSerialNumberHex gives base 16 in lowercase with no leading zeros, e.g.
     * 255 becomes "ff".
     */
    public String getSerialNumber() {
        return cert.getSerialNumber().toString(10);
    }
    
    public String getSerialNumberHex() {
        return cert.getSerialNumber().toString(16);
    }
    
    public String getSubject() {
        return cert.getSubject();
    }
    
    /**
     * A non-numeric index is reported and yields an empty string before any lookup is made.
     */
    public String getSubjectItem(String dnItem, String strIndex) {
        int index = 0;
        try {
            index = Integer.parseInt(strIndex);
        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }
        // a numeric item is looked up by number, otherwise by name
        try {
            // If dnItem is not a number, parseInt throws and the name lookup below runs; an
            // exception from the numeric lookup also falls through to it. For example, "3" uses
            // the numeric overload and "CN" uses the string one.
            return cert.getSubjectItem(Integer.parseInt(dnItem), index);
        } catch (Exception e) {
        }
        return cert.getSubjectItem(dnItem, index);
    }
    
    public String getIssuer() {
        return cert.getIssuer();
    }
    
    public String getIssuerItem(String dnItem, String strIndex) {
        int index = 0;
        try {
            index = Integer.parseInt(strIndex);
        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }
        // a numeric item is looked up by number, otherwise by name
        try {
            return cert.getIssuerItem(Integer.parseInt(dnItem), index);
        } catch (Exception e) {
        }
        return cert.getIssuerItem(dnItem, index);
    }

    public String getSubjectSameWithSignCtrl() {
        return cert.getSubjectSameWithSignCtrl();
    }
    
    public String getIssuerSameWithSignCtrl() {
        return cert.getIssuerSameWithSignCtrl();
    }
    
    /**
     * Returns null when the certificate has no container; each call creates a new wrapper.
     */
    public WKDevice getDevice() {
        Container c = cert.getContainer();
        if (c == null) {
            return null;
        }
        
        return new WKDevice(manager, c.getDevice());
    }
    
    public String getPubKeyB64() {
        return cert.getPubKeyB64();
    }
    
    public String signText(String data, String alg) {
        String strRet = "";
        try {
            Container c = cert.getContainer();
            if (c != null) {
                // Text is encoded as GBK before signing, so verifySignatureText must see the same
                // characters to match.
                strRet = c.createSigner(alg).signB64(data.getBytes("gbk"));
            } else {
                setNotContainerError();
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return strRet;
    }
    
    public String signB64(String b64Data, String alg) {
        String strRet = "";
        try {
            Container c = cert.getContainer();
            if (c != null) {
                // Base64 input that cannot be decoded throws IllegalArgumentException, which the
                // catch below reports.
                strRet = c.createSigner(alg).signB64(Base64.decode(b64Data, Base64.DEFAULT));
            } else {
                setNotContainerError();
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return strRet;
    }
    
    /**
     * Records a fixed message whenever a key operation is called on a certificate that has no
     * container.
     */
    void setNotContainerError() {
        manager.setError("没有对应的容器");
    }
    
    public String signFile(String fileName, String alg) {
        String strRet = "";
        try {
            Container c = cert.getContainer();
            if (c != null) {
                strRet = c.createSigner(alg).signFileB64(fileName);
            } else {
                setNotContainerError();
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return strRet;
    }
    
    /**
     * No exception is caught here, so a null issuer throws.
     */
    public boolean VerifyByIssuer(WKCert issuer) {
        return cert.verify(issuer.getCert());
    }
    
    /**
     * Logs in on the container's device with the given PIN; uiLogin instead calls the container's
     * own login without a PIN.
     */
    public void login(String pin) {
        try {
            Container c = cert.getContainer();
            if (c != null) {
                c.getDevice().login(pin);
            } else {
                setNotContainerError();
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
    }
    
    public void uiLogin() {
        try {
            Container c = cert.getContainer();
            if (c != null) {
                c.login();
            } else {
                setNotContainerError();
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
    }
    
    /**
     * Unlike login, exceptions from the device are not caught here.
     */
    public void logout() {
        Container c = cert.getContainer();
        if (c != null) {
            c.getDevice().logout();
        } else {
            setNotContainerError();
        }
    }
    
    /**
     * Without a container this sets the error and returns false.
     */
    public boolean isLogined() {
        Container c = cert.getContainer();
        if (c != null) {
            return c.getDevice().isLogined();
        } else {
            setNotContainerError();
        }
        return false;
    }
    
    public String encryptB64(String b64Source) {
        String strRet = "";
        try {
            // Flag 0 is Base64.DEFAULT, whose encoded output includes line breaks every 76
            // characters.
            byte[] bsData = Base64.decode(b64Source, 0);
            // Encryption needs only the certificate, so it works even when there is no container.
            bsData = cert.extAsymEnCrypt(bsData);
            strRet = Base64.encodeToString(bsData, 0);
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return strRet;
    }
    
    public String decryptB64(String b64Encrypt) {
        String strRet = "";
        Container c = cert.getContainer();
        if (c != null) {
            try {
                byte[] bsData = Base64.decode(b64Encrypt, 0);
                // Decryption uses the container, so a certificate without one only gets the
                // container error.
                bsData = c.createAsymCrypter(false).crypt(bsData);
                strRet = Base64.encodeToString(bsData, 0);
            } catch (Exception e){
                manager.setError(e.getMessage());
            }
        } else {
            setNotContainerError();
        }
        return strRet;
        
    }
    
    public String encryptText(String text) {
        String strRet = "";
        try {
            byte[] bsData = text.getBytes("gbk"); 
            bsData = cert.extAsymEnCrypt(bsData);
            strRet = Base64.encodeToString(bsData, 0);
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return strRet;
    }
    
    public String decryptText(String b64Encrypt) {
        String strRet = "";
        Container c = cert.getContainer();
        if (c != null) {
            try {
                byte[] bsData = Base64.decode(b64Encrypt, 0);
                bsData = c.createAsymCrypter(false).crypt(bsData);
                // Decrypted bytes are read back as GBK to match the encoding used by encryptText.
                strRet = new String(bsData, "gbk");
            } catch (Exception e){
                manager.setError(e.getMessage());
            }
        } else {
            setNotContainerError();
        }
        return strRet;
    }

    
    /**
     * Passes only when the signature was made over the same GBK bytes, as signText produces.
     */
    public boolean verifySignatureText(String text, String b64SignData, String alg) {
        boolean bResult = false;
        try {
            byte[] bsData = text.getBytes("gbk");
            Verifier verifier = cert.createExtVerifier(alg);
            verifier.verifyUpdate(bsData, 0, bsData.length);
            bResult = verifier.verifyFinal(Base64.decode(b64SignData, 0));
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return bResult;
    }

    public boolean verifySignatureB64(String b64Data, String b64SignData, String alg) {
        boolean bResult = false;
        try {
            byte[] bsData = Base64.decode(b64Data, 0);
            Verifier verifier = cert.createExtVerifier(alg);
            verifier.verifyUpdate(bsData, 0, bsData.length);
            bResult = verifier.verifyFinal(Base64.decode(b64SignData, 0));
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return bResult;
    }

    
    public boolean verifySignatureFile(String fileName, String b64SignData, String alg) {
        boolean bResult = false;
        InputStream in = null;
        try {
            Verifier verifier = cert.createExtVerifier(alg);
            
            in = new FileInputStream(new File(fileName));
            // The file is read in 4096-byte chunks, so it is never held in memory whole; a
            // 10000-byte file gives updates of 4096, 4096 and 1808 bytes.
            byte[] buffer = new byte[4096];
            
            int readCount = 0;
            for (;;) {
                readCount = in.read(buffer);
                // read returns -1 at the end of the file; a zero count also ends the loop.
                if (readCount <= 0) {
                    break;
                }
                verifier.verifyUpdate(buffer, 0, readCount);
            }
            
            bResult = verifier.verifyFinal(Base64.decode(b64SignData, 0));
        } catch (Exception e) {
            manager.setError(e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        
        return bResult;
    }
}
