package com.tellafen.mail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.mail.server.ServerConfig;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.server.request.LoginRequest;
import com.tellafen.mail.server.response.LoginResponse;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import stub.mailserver.MailServer;

/**
 * Test support: the state the login screen leaves behind, reached behind the licence gate. A
 * keystore of the file device holds the user's sign and encrypt certificates, the stand-in mail
 * server knows the account, the test signs the server's random itself (the library's signer is
 * gated) and sends the app's own LoginRequest through ServerManager, then App holds the
 * UserContext, the domain and login=true as LoginActivity sets them.
 */
public class LoggedIn {
    public static final String DOMAIN = "tellafen.example";

    /**
     * The phone as an install of the app finds it: READ_PHONE_STATE granted and one ANDROID_ID for
     * the whole run (PhoneInfo keeps the first device id it reads).
     */
    public static void phone(App app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    /** The stand-in mail server on the port that mail.properties names. */
    public static MailServer startMailServer(App app) throws Exception {
        return MailServer.start(new URL(app.getProperty(App.SERVER_BASE_URL)).getPort());
    }

    /** A user with certificates on the file device and an account on the server; returns the sign certificate. */
    public static Cert newUser(App app, MailServer server, String name) throws Exception {
        File file = TestKeyStores.write(app, name, name, "Tellafen Test CA");
        KeyStore store = KeyStore.getInstance("BKS", "BC2");
        FileInputStream in = new FileInputStream(file);
        store.load(in, "123456".toCharArray());
        in.close();
        server.addAccount(email(name), name, "13800000000", (X509Certificate) store.getCertificate("sign"),
                (X509Certificate) store.getCertificate("crypt"));
        ProviderManager manager = TestKeyStores.manager(app);
        for (int i = 0; i < manager.getSignCertCount(); i++) {
            Cert cert = manager.getSignCert(i);
            if (name.equals(cert.getSubjectDN().getItem("CN", 0))) {
                return cert;
            }
        }
        throw new IllegalStateException("no certificate for " + name);
    }

    public static String email(String name) {
        return name.toLowerCase() + "@" + DOMAIN;
    }

    /** Logs the user of signCert in, as LoginActivity does once the PIN and the binding are checked. */
    public static void login(App app, String name, Cert signCert) throws Exception {
        File file = new File(new File(app.getFilesDir(), "tellafen"), name + ".keystore");
        KeyStore store = KeyStore.getInstance("BKS", "BC2");
        FileInputStream in = new FileInputStream(file);
        store.load(in, "123456".toCharArray());
        in.close();
        ServerManager sm = ServerManager.getManager(app);
        String random = sm.getRandom();
        Signature s = Signature.getInstance("SHA1WithRSA");
        s.initSign((PrivateKey) store.getKey("sign", TestKeyStores.PIN.toCharArray()));
        s.update(random.getBytes());
        LoginRequest request = new LoginRequest();
        request.setSignature(Base64.encodeToString(s.sign(), Base64.NO_WRAP));
        request.setSignCert(signCert.getCertB64());
        request.setCryptCert(Base64.encodeToString(store.getCertificate("crypt").getEncoded(), Base64.NO_WRAP));
        request.setKeyType(signCert.getContainer().getDevice().getDeviceInfo().getDeviceName());
        request.setDeviceType("robolectric");
        request.setPlatform("35");
        request.setKeystoreVersion("1");
        request.setDomain(DOMAIN);
        LoginResponse response = sm.login(request);
        signCert.getContainer().getDevice().login(TestKeyStores.PIN);
        UserContext uc = new UserContext();
        uc.setName(response.getName());
        uc.setUser(response.getUser());
        uc.setEmail(response.getEmail());
        uc.setLastLoginDate(response.getLastLoginDate());
        uc.setSignCert(signCert);
        uc.setCryptCert(signCert.getContainer().getDevice().getEncryptCert(0));
        uc.setUnitId(response.getUnitId());
        app.setUserContext(uc);
        app.setDomain(DOMAIN);
        app.setLogin(true);
        ServerConfig.getConfig(app);
    }
}
