/*
 * Installs a certificate response into a Container: a signing certificate taken from PKCS#7 signed
 * data and, when present, an encryption key pair with its certificate taken from a
 * password-protected PKCS#12 store. The constructors accept either Base64 text, which is decoded
 * at once, or raw bytes, and keep the Android Context that Cert.Creator needs later. install
 * handles the signing certificate first and only then the optional PKCS#12 part, so a failure in
 * the signing step stops the encryption step from running. Both steps wrap any exception in
 * CertResponseInstallException. A main method runs the same parsing on fixed sample data.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * 表示PKCS#7和PFX证书响应
 */
public class PKCS7AndPFXCertResponse implements CertResponse {

    static {
        // 加入BC库
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Provider name given to KeyStore.getInstance and CertificateFactory.getInstance; the static
     * block above registers the provider so these lookups by name can find it.
     */
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

    /**
     * Required input: installSignCert parses it on every install, whether or not a PKCS#12 part
     * exists.
     */
    private byte[] pkcs7;
    /**
     * A null value means there is no encryption certificate, and install then skips the key pair
     * import entirely.
     */
    private byte[] pfx;
    /**
     * Used both to open the PKCS#12 store and to unlock its key entry, so it must be non-null
     * whenever pfx is set.
     */
    private String pfxPassword;
    private Context context;

    /**
     * 创建证书响应
     *
     * @param pkcs7 签名证书（Base64编码，PKCS#7格式）
     * @param pfx   加密证书（Base64编码，PKCS#12格式）
     */
    public PKCS7AndPFXCertResponse(Context context, String pkcs7, String pfx, String pfxPassword) {
        this.context = context;
        // Decoding happens here at construction, not during install.
        this.pkcs7 = Base64.decode(pkcs7);
        // Keeping pfx null when no encryption certificate is given is what lets install skip
        // installCryptCert.
        if (pfx != null) {
            this.pfx = Base64.decode(pfx);
        }
        this.pfxPassword = pfxPassword;
    }

    /**
     * Signing-only response: pfx and the password stay null, so install imports just the signing
     * certificate.
     */
    public PKCS7AndPFXCertResponse(Context context, String pkcs7) {
        this(context, pkcs7, null, null);
    }

    /**
     * 创建证书响应
     *
     * @param pkcs7 签名证书（PKCS#7格式）
     * @param pfx   加密证书（PKCS#12格式）
     */
    public PKCS7AndPFXCertResponse(Context context, byte[] pkcs7, byte[] pfx, String pfxPassword) {
        this.context = context;
        this.pkcs7 = pkcs7;
        // Bytes are stored as given; a null pfx here likewise disables the encryption step.
        this.pfx = pfx;
        this.pfxPassword = pfxPassword;
    }

    public PKCS7AndPFXCertResponse(Context context, byte[] pkcs7) {
        this(context, pkcs7, null, null);
    }

    // 安装加密证书
    private void installCryptCert(Container container) throws CertResponseInstallException {
        try {
            InputStream is = new ByteArrayInputStream(pfx);
            KeyStore p12 = KeyStore.getInstance("PKCS12", BC);
            // A null pfxPassword makes toCharArray throw a NullPointerException, which the catch
            // below turns into CertResponseInstallException.
            p12.load(is, pfxPassword.toCharArray());

            Enumeration<String> aliases = p12.aliases();
            // An empty store gets its own detail message rather than failing later on a missing
            // entry.
            if (!aliases.hasMoreElements()) {
                CertResponseInstallException e = new CertResponseInstallException();
                e.setDetailMessage("加密证书和密钥不存在");
                throw e;
            }

            // Only the first alias is examined; any further entries in the store are ignored.
            String alias = aliases.nextElement();
            // The cast assumes the first entry is a private key entry. A certificate-only entry
            // fails the cast and surfaces as CertResponseInstallException.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) p12.getEntry(alias,
                    new KeyStore.PasswordProtection(pfxPassword.toCharArray()));
            Certificate cert = entry.getCertificate();

            PrivateKey privateKey = entry.getPrivateKey();
            // The public key comes from the entry's certificate rather than from the store
            // separately, so the imported pair matches the installed certificate.
            PublicKey publicKey = entry.getCertificate().getPublicKey();
            container.importKeyPair(privateKey.getEncoded(), publicKey.getEncoded());
            // The boolean picks the certificate slot: false here for the encryption certificate,
            // true in installSignCert for the signing one.
            container.setCert(false, Cert.Creator.create(context, cert.getEncoded()));
        } catch (Exception e) {
            // Every failure, including the empty-store exception thrown above, is wrapped again
            // here, so callers see a CertResponseInstallException whose cause carries the detail
            // message.
            throw new CertResponseInstallException(e);
        }
    }

    // 安装签名证书
    private void installSignCert(Container container) throws CertResponseInstallException {
        try {
            // Only the certificate set of the CMS signed data is used; any signed content and
            // signer information are not read.
            CMSSignedData signData = new CMSSignedData(pkcs7);
            // Passing null as the selector to getMatches returns every certificate in the set.
            @SuppressWarnings({"unchecked"})
            Collection<X509CertificateHolder> certCol = signData.getCertificates().getMatches(null);

            if (certCol.isEmpty()) {
                CertResponseInstallException e = new CertResponseInstallException();
                e.setDetailMessage("签名证书不存在");
                throw e;
            }

            // If the set holds several certificates, for example a leaf plus its issuing CA, only
            // the first in iteration order is installed.
            X509CertificateHolder x509CertHolder = certCol.iterator().next();
            // Running the holder's encoding through a CertificateFactory produces a standard
            // X509Certificate, whose encoding is what Cert.Creator receives.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
            InputStream is = new ByteArrayInputStream(x509CertHolder.toASN1Structure().getEncoded());
            X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(is);
            is.close();
            container.setCert(true, Cert.Creator.create(context, x509Cert.getEncoded()));
        } catch (Exception e) {
            // As in installCryptCert, the empty-set exception above is caught and wrapped too.
            throw new CertResponseInstallException(e);
        }
    }

    @Override
    public void install(Container container) throws CertResponseInstallException {
        // An exception from the signing step propagates out of install, so the encryption step
        // below never runs.
        installSignCert(container);
        // 如果有加密证书，则导入
        if (pfx != null) {
            installCryptCert(container);
        }
    }


    /**
     * Parses a sample PKCS#7 and PKCS#12 the way install does, printing the first signing
     * certificate's subject and each alias in the store, without touching any Container.
     */
    public static void main(String[] args) throws Exception {
        String pkcs7 = "MIID8QYJKoZIhvcNAQcCoIID4jCCA94CAQExADALBgkqhkiG9w0BBwGgggPGMIIDwjCCAqqgAwIBAgIIS7gA1QAAImYwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTMxMTExMDc0NTQ4WhcNMTgxMTEwMDc0NTQ4WjBnMQswCQYDVQQGEwJDTjEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRIwEAYDVQQLDAnor7fpgInmi6kxFDASBgNVBCoMC3Rlc3Q0MjA5MDYzMQ4wDAYDVQQDDAV0ZXN0NDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAz2CDbtmviUhO/t5h1PtWlAgUnTerzHMAmz0yIR5SxJduBIMYazoKGWzjXfhkCgudtGLzWpoZ8BGhYN/gFGR685AtUevtaVhkGXrUwHI6cuELHWSGzqr/QtYuBajZiEMzqx7OdzRI4HZxsBxfDbe5C4q29zJhyf6DinMRe83tIO0CAwEAAaOCATYwggEyMAwGA1UdEwQFMAMBAQAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAsGA1UdDwQEAwIAwDARBglghkgBhvhCAQEEBAMCAIAwHwYDVR0jBBgwFoAU7qyMBBMcmek8nilMlokboesp4fAwSwYDVR0fBEQwQjBAoD6gPIY6aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZWJjYVN1YkNBUlNBLmNybDBWBggrBgEFBQcBAQRKMEgwRgYIKwYBBQUHMAKGOmh0dHA6Ly9jZXJ0LnB1Ymxpc2guc2VydmVyOjg4ODAvZG93bmxvYWQvSGViY2FTdWJDQVJTQS5jZXIwHQYDVR0OBBYEFIws5X3gkD/dQX3bgdCH2zspIhwtMA0GCSqGSIb3DQEBBQUAA4IBAQANZoDxXMDfbvSfXRSFA/AL1Q45A4BpFsqWqO0tAnGqgtWCC3L4Q135Uq0JraWxbobf3RTqXeEpRTumhIbOKc3hcl/b7Bdc35xjfX/MKatAZ6NrHuYuPlOxigFnXmtw9h+El39dO0cS/nzE8qeX9OMmrzR4yBElwI6/RfXSBmcic7mFfj3xhHSEHMNRRcRObW0NnbxDltb8qeVXUqzo730g9f6M46qyjL3oDIS24jCI1OtaqEsKRdNdOBxOZ8iZIUwf/4kbLI54rbMugGhEXPRZy7dHbptewQNYSd786ihMvFw6wMwrnlorhaVACipYk7zlu+z3qqO8wzKw6hVctwZZMQA=";
        CMSSignedData signData = new CMSSignedData(Base64.decode(pkcs7));
        @SuppressWarnings({"unchecked"})
        Collection<X509CertificateHolder> certCol = signData.getCertificates().getMatches(null);

        if (certCol.isEmpty()) {
            CertResponseInstallException e = new CertResponseInstallException();
            e.setDetailMessage("签名证书不存在");
            throw e;
        }

        X509CertificateHolder x509CertHolder = certCol.iterator().next();
        System.out.println("SignCert: " + x509CertHolder.getSubject().toString());

        InputStream is = new ByteArrayInputStream(Base64.decode("MIIHtwIBAzCCB7AGCSqGSIb3DQEHAaCCB6EEggedMIIHmTCCAx8GCSqGSIb3DQEHAaCCAxAEggMMMIIDCDCCAwQGCyqGSIb3DQEMCgECoIICsTCCAq0wJwYKKoZIhvcNAQwBAzAZBBQ3HclW7U599N6nIZ82bHCGTxvv1gIBFASCAoAoEKOomOsUOFj8pgpGhCQDPPgNGtBngcRrIiJy+ZT/kSPjRmI9CKRXKhlv7un0cYaa1fU03uPESl0eJ1SXJlVvmXRsxhai4PmHr7qNLIuRVgJ1gGaH+jHcuGktipO7zcH5w6PnAqSTK0ngtKEslyeiWu2Hdyb8r79XN33qdhwqTvkDuW2pAuj29atG1UpF/IEyJ1RM4lI+vJk7xZ8pd1w6xlGNXeOgBGFfuu93w7IcgWOMYOPAqbersB5iKq7xdqcqG748e7Wm/2/lA3RotP/shRGydsKI1e/mZwwnrJ6LbUaYKJ1WIOGcy7Eni2sUu3gw0YKNRQqC+vs9J/eZgHEKPjwf+zn0AavITn8vfOfoUkH3NBZCeHMbPlQLFmP3nqAKGakd0T5q1ivn2GXd6d4vugcYYYEiuj7wFLu2ftx1WiGtCPQE+ST9//di0vzqfNteyMALUzObI/QF4gTMDP7DvmdupMzMQx5uMNjfdb59DOTU9VkcbAbV+SDq490zGIU3To8SbBl02AGT7HQIBCRlBaSMmf41OyrH3Cr8TRmJs4d85v/pbjpJ/TOUR2qvWjrqX442CffrEvxkZxQ7Cm4/OS4SWMHPVTViOJza1IgzlhlFBjkq11r7HNYkzvpnR+fS1MBbvrwvlcEibKZEu8AQJNixFrHcjv4zQaFzO2eKNstjAuFuRdxMmFhxX0EHUxBWRCo44GW0UWlXRt/DS/8IZ4m0rb5lVoVB+FUgqDMUE9KssX7IwFQLooUFTS9fKxDCXrOZdRk8JzAehXBzWTSW3ZG+5r5smauNbNUX5rtv6vTEQNSVdc4xlEgQLvznT0wDX+jafxP1YmUx1TWCQUbeMUAwGQYJKoZIhvcNAQkUMQweCgB0AGUAcwB0ADQwIwYJKoZIhvcNAQkVMRYEFICnJ10KfAqWWwH8bxw/46Lqzvl4MIIEcgYJKoZIhvcNAQcGoIIEYzCCBF8CAQAwggRYBgkqhkiG9w0BBwEwJwYKKoZIhvcNAQwBBjAZBBTXIkHQ4KHGbIry32Hv1Ix1CNILhQIBFICCBCDVKW9qhvriCg4qe5+OUYb1NuIGdQLuGTVuolMFjRkbDFIhCe0sdGkjW+OCthBaL3BTdgi1dY9luGWGj2t3/Xu/VsPxqFZmjLijGFKuyaVNTxXFDd505ifB56gVVvCHnPLRhfq1Gb3SioR1T721AT+SZ8/VUN4WBm056QycM8THdVem4xdfMHkuEQjcZVTJJgG5nEWCdoSs2Xhlh60tF7kFd4Y2ccFgNXCJEUeRBLK5hMO20tOyO3NYQgdL4iEgcRvsc6a3oKqDyhzZi1HYA5RsTJ7GpPg3vHjgH1vRY8gyfzUdPSnC3HSsgoozG4JEnZErQ+88XzRNKlq7B3wq9kl8a+uOvOxq0KHL1xrC3lnpCu3cKU3Wkw/PPxOu6YjlI6K59Zp2fehDa5RinuigSu24uKbdEcR2z/Wv1U9TYmy91RDR7zlfWTHLaNdwGvF30eUPdZGkLCO8HPe7CjfUel6VtRRT+ZF3AOEEDbjAhQPi9PLssqSfeJ3lS8FQeIrHgA+9+UbuFvkWJe9sqX0/3cdpSr5s8PCdSjDKXTter2gtjlWXkmaQmGmMrQ6AuePzY6b+SzCrWKWVLR4lQofG4ruNLGzCWtgvPNMBMRacKePIL0n0InMSCQBonT5QT6v2jOy8H7ZxG7tkld2TIsAK9WmYEszrFVa0QPO7Hvj5lmUdQIK3yYjTSllxMO5HyBNuG1ntC8ADT4MLUNLQ3ojoBTFuNJe76WDUSppYmYhIcLZA2xq+H6bmSwcK6Lq7Ds1C8S8j4/pD6SfvI9ueorZqGjK9YzARJvRQf/UJphnynujKvFSzYKpuvx5s3lGe3NRR9Exfj0kh4Gda2GUd8hxSE5N2WCF63wxT93xy5XKT6GvGOei/kUhPa7og2DGmz5H7m6skAZePJuh01XTAQ+m+Y/SIFa9XIRdPSdFIZpQukL86veIVqH/JjHAEFWe7UiFopO+hV/6/dz9c+w1C3rjzIN5LnwLue5iuSzGa4VaUKYeIfBIBwVRjU6WfxKyESCdjVoA2zEpmYrrG3208VWopjH85/C/XcH0mOH0LXeKT27nxjewopJ8vwMrMV4649Q4FZ4qzx9rUwaOF1LnbmJhNTtSMVpD2XaILE+bvvCvyTgG5CSDrMb7iRwORq33UFOYJ9EM7oxiRD82AGRX44XelnzNfuHZDaeAemOmuJv8ESU89l6LkXaCCfP4NWccxUkZPJ4eoUg827MGSM9ImxwChDaHV/gONT7WUkkOiNa84vmFgPWgXzBzrI2UX7AbbjdaA4hjuPIcCUym9JrlRQSPUUtJO/xROer9l/SZGuFjyo29fBfK4NFCLvpoGrdoOICmIUsAVa3wYX5KxnTB3k4p6s3VBoeKItOdPjOr7wTmeajiZIFjFzQDNkP8cNHmUohR6tsE="));
        // Unlike installCryptCert, this uses the default PKCS12 provider instead of naming BC, and
        // it walks all aliases instead of only the first.
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(is, "123456".toCharArray());

        Enumeration<String> aliases = p12.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            System.out.println(alias);
            p12.getCertificate(alias);
        }

    }
}
