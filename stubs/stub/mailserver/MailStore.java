/*
 * Stand-in for the state of the app's mail server, which can't be had (see MailServer): accounts
 * with their certificates and devices, folders and mails (raw MIME as the client uploads it),
 * check codes sent by SMS or mail, applications, templates and the other data the endpoints serve.
 * Written from the app's callers (com.tellafen.mail.server.ServerManager and its response classes).
 */
package stub.mailserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class MailStore {
    public static final String INBOX = "收件箱", SENT = "已发送", TRASH = "已删除", DRAFTS = "草稿箱";
    static final SecureRandom RANDOM = new SecureRandom();
    static final Provider BC2 = new BouncyCastleProvider();

    /** An account (a mailbox) with its folders, books and settings. */
    public static class Account {
        public String email, name, phone, identityCard, unitName = "", question, answer;
        public int unitId, smsCount = 10, newMail;
        public String lastLoginDate = "";
        public final List<Folder> folders = new ArrayList<Folder>();
        public final List<String[]> contacts = new ArrayList<String[]>(); // {name, email, cellphone}
        public final Map<Long, String> words = new LinkedHashMap<Long, String>();
        /** getConfig's settings; userName, cellphone and lastLoginDate are added from the account. */
        public final Map<String, Object> config = new LinkedHashMap<String, Object>();

        public String domain() {
            return email.substring(email.indexOf('@') + 1);
        }

        public Folder folder(String name) {
            for (Folder f : folders)
                if (f.name.equals(name))
                    return f;
            return null;
        }

        public Folder folder(int id) {
            for (Folder f : folders)
                if (f.id == id)
                    return f;
            return null;
        }
    }

    /** A certificate bound to an account, with the device it was last bound to. */
    public static class CertEntry {
        public long id;
        public String cn, email, deviceId, deviceModel = "";
        public byte[] sign, crypt;
        public X509Certificate cert;
        public boolean enabled = true;
        /** The keystore and its (DES-encrypted) password uploaded by protectCert, if any. */
        public byte[] keystore;
        public String keystorePassword;
    }

    public static class Folder {
        public final int id;
        public final String name;

        Folder(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Attachment {
        public final String name;
        public final byte[] data;

        Attachment(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** One copy of a message in one account's folder. */
    public static class Mail {
        public int id, folder, source, parent; // source: the sent copy it was delivered from; parent: the mail replied to or forwarded
        public String owner, from = "", to = "", cc = "", bcc = "", subject = "", text, html, office = "";
        public String todo = "", mailType = "1";
        public byte[] raw;
        public Date date = new Date();
        public boolean unread, signed, enveloped, sms, signOk;
        public String signer = "", alg = ""; // the signer's certificate (Base64 DER) of a signed mail; the cipher OID of an enveloped one
        public long templateId;
        public final List<Attachment> attachments = new ArrayList<Attachment>();
        public final List<String> audit = new ArrayList<String>();
    }

    /** A check code sent by SMS (to a phone) or by mail (to an address). */
    public static class Code {
        public String code, phone, email;
    }

    /** An application for an account and certificate, waiting for audit. */
    public static class Application {
        public String fullName, identityCard, phone, email, unitName, message = "";
        public byte[] sign, crypt;
        public int state = 2; // 0 rejected, 1 approved, else pending
    }

    public static class Template {
        public int id;
        public String kind, name, digest;
        public byte[] data;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public final List<CertEntry> certs = new ArrayList<CertEntry>();
    public final Map<Integer, Mail> mails = new LinkedHashMap<Integer, Mail>();
    public final List<Code> codes = new ArrayList<Code>();
    public final List<Application> applications = new ArrayList<Application>();
    public final List<Template> templates = new ArrayList<Template>(), webTemplates = new ArrayList<Template>();
    public final Set<String> domains = new LinkedHashSet<String>();
    /** The newest client package the server offers (none: no update): its version, notes, force flag and bytes. */
    public String apkVersion, apkRemarks = "";
    public boolean apkForced;
    public byte[] apk;
    /** Push switch per certificate CN and phone id ("cn|phone"). */
    public final Map<String, Integer> push = new HashMap<String, Integer>();
    public final List<String> publicWords = new ArrayList<String>(), sensitiveWords = new ArrayList<String>();
    public final List<String> log = new ArrayList<String>(), feedback = new ArrayList<String>();
    /** Pending bindAccount requests, by account: {signCert, cryptCert} DER. */
    public final Map<String, byte[][]> pendingBinds = new HashMap<String, byte[][]>();
    public long booksVersion = 1;
    int nextId = 1;
    String lastCode;

    public MailStore(String... domains) {
        this.domains.addAll(Arrays.asList(domains));
    }

    synchronized void log(String line) {
        log.add(line);
        System.out.println("[mailserver] " + line);
    }

    public Account addAccount(String email, String name, String phone) {
        Account a = new Account();
        a.email = email.toLowerCase();
        a.name = name;
        a.phone = phone;
        a.identityCard = "";
        a.unitId = 1;
        for (String f : new String[] { INBOX, SENT, TRASH, DRAFTS })
            a.folders.add(new Folder(a.folders.size() + 1, f));
        a.config.put("autoSign", false);
        a.config.put("autoEnvelope", false);
        a.config.put("displayWord", true);
        a.config.put("forceSign", false);
        a.config.put("attachmentSize", 20);
        a.config.put("systemName", "安全邮件");
        a.config.put("smsEnabled", true);
        a.config.put("smsChecked", false);
        a.config.put("userSmsEnabled", true);
        a.config.put("isSmsInform", false);
        accounts.put(a.email, a);
        domains.add(a.domain());
        booksVersion++;
        return a;
    }

    public Account account(String email) {
        return email == null ? null : accounts.get(email.trim().toLowerCase());
    }

    public Account accountByPhone(String phone) {
        for (Account a : accounts.values())
            if (phone != null && phone.equals(a.phone))
                return a;
        return null;
    }

    public Folder addFolder(Account a, String name) {
        Folder f = new Folder(a.folders.size() + 1, name);
        a.folders.add(f);
        return f;
    }

    /** Binds a certificate to an account; binding it again enables it again. */
    public CertEntry bindCert(Account a, byte[] sign, byte[] crypt) throws Exception {
        for (CertEntry c : certsOf(a))
            if (Arrays.equals(c.sign, sign)) {
                c.enabled = true;
                return c;
            }
        CertEntry c = new CertEntry();
        c.id = nextId++;
        c.email = a.email;
        c.sign = sign;
        c.crypt = crypt;
        c.cert = parseCert(sign);
        c.cn = certCN(c.cert);
        certs.add(c);
        log("certificate " + c.cn + " bound to " + a.email);
        return c;
    }

    /** Enabled certificates with this CN (GIVENNAME, or CN), in the given domain if not null. */
    public List<CertEntry> certsByCN(String cn, String domain) {
        List<CertEntry> l = new ArrayList<CertEntry>();
        for (CertEntry c : certs)
            if (c.enabled && c.cn.equals(cn) && (domain == null || domain.equals(account(c.email).domain())))
                l.add(c);
        return l;
    }

    public List<CertEntry> certsOf(Account a) {
        List<CertEntry> l = new ArrayList<CertEntry>();
        for (CertEntry c : certs)
            if (c.email.equals(a.email))
                l.add(c);
        return l;
    }

    // ---- check codes

    /** Makes a 6-digit code for a phone (SMS) or an address (mail) and logs it as sent. */
    public Code sendCode(String phone, String email) {
        Code c = new Code();
        c.code = String.format("%06d", RANDOM.nextInt(1000000));
        c.phone = phone;
        c.email = email;
        codes.add(c);
        lastCode = c.code;
        log(phone != null ? "SMS to " + phone + ": check code " + c.code : "mail to " + email + ": check code " + c.code);
        return c;
    }

    public Code code(String value) {
        for (int i = codes.size() - 1; i >= 0; i--)
            if (codes.get(i).code.equals(value))
                return codes.get(i);
        return null;
    }

    // ---- mails

    public Mail mail(Account a, int id) {
        Mail m = mails.get(id);
        return m != null && m.owner.equals(a.email) ? m : null;
    }

    public List<Mail> box(Account a, Folder f) {
        List<Mail> l = new ArrayList<Mail>();
        for (Mail m : mails.values())
            if (m.owner.equals(a.email) && (f == null || m.folder == f.id))
                l.add(m);
        Collections.reverse(l);
        return l;
    }

    /** Stores a copy of the raw message in a folder of the account. */
    public Mail store(Account a, Folder f, byte[] raw, boolean unread) throws Exception {
        Mail m = parse(raw);
        m.id = nextId++;
        m.owner = a.email;
        m.folder = f.id;
        m.unread = unread;
        mails.put(m.id, m);
        return m;
    }

    /** Every address of To, Cc and Bcc. */
    public static List<String> recipients(byte[] raw) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
        List<String> l = new ArrayList<String>();
        for (Message.RecipientType t : new Message.RecipientType[] { Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC }) {
            Address[] as = msg.getRecipients(t);
            if (as != null)
                for (Address ad : as)
                    l.add(((InternetAddress) ad).getAddress());
        }
        return l;
    }

    static Mail parse(byte[] raw) throws Exception {
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
            raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        Mail m = new Mail();
        m.raw = raw;
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
        m.from = addresses(msg.getFrom());
        m.to = addresses(msg.getRecipients(Message.RecipientType.TO));
        m.cc = addresses(msg.getRecipients(Message.RecipientType.CC));
        m.bcc = addresses(msg.getRecipients(Message.RecipientType.BCC));
        m.subject = msg.getSubject() == null ? "" : msg.getSubject();
        if (msg.getSentDate() != null)
            m.date = msg.getSentDate();
        walk(msg, m);
        return m;
    }

    static String addresses(Address[] as) {
        StringBuilder b = new StringBuilder();
        if (as != null)
            for (Address a : as)
                b.append(b.length() > 0 ? "," : "").append(((InternetAddress) a).toUnicodeString());
        return b.toString();
    }

    /** Finds body text, html and attachments (in MIME order); a signed mail is read inside, an enveloped one is opaque. */
    static void walk(Part p, Mail m) throws Exception {
        if (p.isMimeType("multipart/*")) {
            MimeMultipart mp = new MimeMultipart(p.getDataHandler().getDataSource());
            if (p.isMimeType("multipart/signed")) {
                checkSign(new SMIMESigned(mp), m);
                walk(mp.getBodyPart(0), m);
                return;
            }
            for (int i = 0; i < mp.getCount(); i++)
                walk(mp.getBodyPart(i), m);
            return;
        }
        if (p.isMimeType("application/pkcs7-mime") || p.isMimeType("application/x-pkcs7-mime")) {
            String smime = new ContentType(p.getContentType()).getParameter("smime-type");
            if (smime != null && smime.equalsIgnoreCase("signed-data")) {
                SMIMESigned signed = new SMIMESigned(p);
                checkSign(signed, m);
                walk(signed.getContent(), m);
            } else {
                m.enveloped = true;
                m.alg = (p instanceof MimeMessage ? new SMIMEEnveloped((MimeMessage) p) : new SMIMEEnveloped((MimeBodyPart) p)).getEncryptionAlgOID();
            }
            return;
        }
        String name = p.getFileName() == null ? null : MimeUtility.decodeText(p.getFileName());
        boolean attachment = name != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition());
        byte[] data = readAll(p.getInputStream());
        if (!attachment && p.isMimeType("text/plain") && m.text == null)
            m.text = new String(data, charset(p));
        else if (!attachment && p.isMimeType("text/html") && m.html == null)
            m.html = new String(data, charset(p));
        else
            m.attachments.add(new Attachment(name == null ? "attachment" + (m.attachments.size() + 1) : name, data));
    }

    /** Verifies an S/MIME signature with the signer's certificate that it carries (RSA or SM2, provider "BC2"). */
    static void checkSign(SMIMESigned s, Mail m) {
        m.signed = true;
        try {
            SignerInformation si = (SignerInformation) s.getSignerInfos().getSigners().iterator().next();
            X509Certificate c = (X509Certificate) s.getCertificatesAndCRLs("Collection", BC2).getCertificates(si.getSID()).iterator().next();
            m.signer = Base64.getEncoder().encodeToString(c.getEncoded());
            m.signOk = si.verify(c.getPublicKey(), BC2);
        } catch (Exception e) {
            System.out.println("[mailserver] mail signature not verified: " + e);
        }
    }

    static Charset charset(Part p) {
        try {
            String cs = new ContentType(p.getContentType()).getParameter("charset");
            return cs == null ? StandardCharsets.UTF_8 : Charset.forName(MimeUtility.javaCharset(cs));
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    // ---- helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String random() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static String sha1(byte[] b) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(b));
    }

    static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** Base64 as the client sends it: with line breaks, or empty. */
    static byte[] b64(String s) {
        return s == null || s.trim().isEmpty() ? null : Base64.getMimeDecoder().decode(s.trim());
    }

    /** An X.509 certificate; one with a key other than RSA (SM2) is read by the project's provider "BC2". */
    static X509Certificate parseCert(byte[] der) throws Exception {
        try {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            if ("RSA".equals(c.getPublicKey().getAlgorithm()))
                return c;
        } catch (Exception e) {
            // not readable by the JDK: an SM2 key
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC2).generateCertificate(new ByteArrayInputStream(der));
    }

    /** The name the client sends for a certificate: its GIVENNAME, or its CN. */
    static String certCN(X509Certificate c) throws Exception {
        String gn = null, cn = null;
        String dn = c.getSubjectX500Principal().getName(X500Principal.RFC2253, Collections.singletonMap("2.5.4.42", "GIVENNAME"));
        for (Rdn r : new LdapName(dn).getRdns()) {
            if (r.getType().equalsIgnoreCase("GIVENNAME"))
                gn = r.getValue().toString();
            if (r.getType().equalsIgnoreCase("CN"))
                cn = r.getValue().toString();
        }
        return gn != null && !gn.isEmpty() ? gn : cn;
    }

    /** Checks a signature made by the client: SHA1withRSA for an RSA key, SM3WithSM2 (provider "BC2") for an SM2 key. */
    static boolean verify(X509Certificate c, byte[] data, byte[] sig) {
        try {
            PublicKey k = c.getPublicKey();
            Signature s = "RSA".equals(k.getAlgorithm()) ? Signature.getInstance("SHA1withRSA") : Signature.getInstance("SM3WithSM2", BC2);
            s.initVerify(k);
            s.update(data);
            return sig != null && s.verify(sig);
        } catch (Exception e) {
            System.out.println("[mailserver] signature check failed: " + e);
            return false;
        }
    }
}
