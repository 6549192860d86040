/*
 * Stand-in for the app's mail server, which can't be had: a small HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 that answers every endpoint com.tellafen.mail.server.ServerManager
 * calls, under /mail/interface/<x>.do, with the client's conventions: GET query, form and multipart
 * POST (chunked, Expect: 100-continue, gzip bodies), replies as JSON or raw streams, errors in the
 * Result-Code and URL-encoded errorMessage headers, 201 for a lost session, a JSESSIONID cookie.
 * Its state lives in MailStore. It trusts no licence and needs none; check codes go to its log.
 * Written from the app's callers; start it with MailServer.start(port).
 */
package stub.mailserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stub.caserver.CaServer;
import stub.mailserver.MailStore.Account;
import stub.mailserver.MailStore.Application;
import stub.mailserver.MailStore.CertEntry;
import stub.mailserver.MailStore.Code;
import stub.mailserver.MailStore.Folder;
import stub.mailserver.MailStore.Mail;
import stub.mailserver.MailStore.Template;

public class MailServer {
    /** Result codes: 201 is the one the client treats as a lost session. */
    public static final int SESSION_LOST = 201, FAILED = 1, UNKNOWN_USER = 101, WRONG_CODE = 102, BAD_SIGNATURE = 103,
            NOT_BOUND = 104, BAD_REQUEST = 105;
    /** The endpoints that work without a logged-in session. */
    static final Set<String> OPEN = new HashSet<String>(Arrays.asList("getRandom", "initEnvironment", "downloadAPK", "apk",
            "checkUserRepeated", "checkCertBinded", "getRegistCode", "regist", "bindCert", "getBindCode", "getBindCodeByPhone",
            "bind", "updateCertDevice", "disableCert", "getUnlockCode", "unlockCert", "bindAccount", "activiteAccount",
            "applyCertAndUser", "auditRemind", "getApplyAudit", "getCertIdByUserAction", "getProtectedCert",
            "getDomainByCertCN", "checkCertDevice", "bindCertDevice", "login", "getOnlineVCode", "checkNewMail", "bugreport",
            "checkUserProtected", "getValidateCode", "getBackCert"));
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mailserver");
        t.setDaemon(true);
        return t;
    });
    private final MailStore store;
    private final Map<String, Sess> sessions = new HashMap<String, Sess>();
    private String lastOnlineVCode;

    static class Sess {
        String id, random;
        Account account;
    }

    /** A failed call: its code and message go to the Result-Code and errorMessage headers. */
    static class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request's parameters (query, form or multipart text) and uploaded files. */
    static class Req {
        final Map<String, String> p = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final Map<String, String> fileNames = new HashMap<String, String>();
        Sess s;

        String get(String k) {
            return p.get(k);
        }

        String need(String k) throws Fault {
            String v = p.get(k);
            if (v == null || v.trim().isEmpty())
                throw new Fault(BAD_REQUEST, "缺少参数" + k);
            return v.trim();
        }

        /** A field the client URL-encodes itself before the form encodes it again. */
        String twice(String k) throws Fault {
            try {
                return p.get(k) == null ? null : URLDecoder.decode(p.get(k), "UTF-8");
            } catch (IOException e) {
                throw new Fault(BAD_REQUEST, e.getMessage());
            }
        }

        boolean flag(String k) {
            return "true".equalsIgnoreCase(p.get(k)) || "1".equals(p.get(k));
        }

        long num(String k, long def) {
            try {
                return Long.parseLong(p.get(k).trim());
            } catch (Exception e) {
                return def;
            }
        }

        List<String> list(String k) {
            List<String> l = new ArrayList<String>();
            if (p.get(k) != null)
                for (String x : p.get(k).split("[,;]"))
                    if (!x.trim().isEmpty())
                        l.add(x.trim());
            return l;
        }
    }

    private MailServer(HttpServer http, MailStore store) {
        this.http = http;
        this.store = store;
        http.createContext("/mail/", this::exchange);
        http.setExecutor(pool);
        http.start();
        store.log("listening on http://127.0.0.1:" + port() + "/mail/interface");
    }

    /** Starts a server on 127.0.0.1:port serving the domain of mail.properties; a busy port is retried for up to 60 s. */
    public static MailServer start(int port) throws IOException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return new MailServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), new MailStore("tellafen.example"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public MailStore store() {
        return store;
    }

    // ---- accessors for tests and the start command

    /** Adds an account with a sign and an encryption certificate bound to it (crypt may be null). */
    public synchronized Account addAccount(String email, String name, String phone, X509Certificate sign, X509Certificate crypt)
            throws Exception {
        Account a = store.addAccount(email, name, phone);
        if (sign != null)
            store.bindCert(a, sign.getEncoded(), crypt == null ? null : crypt.getEncoded());
        return a;
    }

    /** The last check code sent (by SMS or mail). */
    public synchronized String lastSmsCode() {
        return store.lastCode;
    }

    /** The mails of an account's folder, newest first. */
    public synchronized List<Mail> listBox(String email, String folder) {
        Account a = store.account(email);
        return store.box(a, a.folder(folder));
    }

    /** Drops every session, as when the server's sessions time out. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized String lastOnlineVCode() {
        return lastOnlineVCode;
    }

    // ---- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        int code = 0;
        String message = null;
        Object result = null;
        Req r = new Req();
        boolean newSession = false;
        synchronized (this) {
            r.s = session(ex);
            if (r.s == null) {
                r.s = new Sess();
                r.s.id = MailStore.random();
                sessions.put(r.s.id, r.s);
                newSession = true;
            }
        }
        try {
            read(ex, r);
            synchronized (this) {
                if (!OPEN.contains(name) && r.s.account == null) {
                    r.s.random = MailStore.random();
                    result = obj("randomString", r.s.random);
                    throw new Fault(SESSION_LOST, "会话已失效，请重新登录");
                }
                result = call(name, r);
            }
        } catch (Fault f) {
            code = f.code;
            message = f.getMessage();
            if (code != SESSION_LOST)
                result = null;
        } catch (Exception e) {
            e.printStackTrace();
            code = FAILED;
            message = "服务器错误：" + e;
            result = null;
        }
        if (code != 0)
            store.log(name + " -> " + code + " " + message);
        byte[] body = result == null ? new byte[0]
                : result instanceof byte[] ? (byte[]) result : GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "application/octet-stream" : "text/plain; charset=UTF-8");
        ex.getResponseHeaders().set("Result-Code", String.valueOf(code));
        if (message != null)
            ex.getResponseHeaders().set("errorMessage", URLEncoder.encode(message, "UTF-8"));
        if (newSession)
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.s.id + "; Path=/");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The session of the request's JSESSIONID cookie, or null. */
    private Sess session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null)
            for (String line : cookies)
                for (String c : line.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
                        if (sessions.containsKey(kv[1]))
                            return sessions.get(kv[1]);
                    }
                }
        return null;
    }

    private static void read(HttpExchange ex, Req r) throws Exception {
        decode(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = MailStore.readAll(ex.getRequestBody());
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            body = MailStore.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0)
            return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(body, StandardCharsets.ISO_8859_1), r.p);
        } else if (type.startsWith("multipart/")) {
            MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(body, type));
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart part = mp.getBodyPart(i);
                ContentDisposition cd = new ContentDisposition(part.getHeader("Content-Disposition")[0]);
                byte[] data = MailStore.readAll(part.getInputStream());
                if (cd.getParameter("filename") != null) {
                    r.files.put(cd.getParameter("name"), data);
                    r.fileNames.put(cd.getParameter("name"), cd.getParameter("filename"));
                } else
                    r.p.put(cd.getParameter("name"), new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    private static void decode(String s, Map<String, String> into) throws IOException {
        if (s == null)
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(String s) {
        return s == null ? "" : s;
    }

    // ---- endpoints

    private Object call(String name, Req r) throws Exception {
        Account a = r.s.account;
        switch (name) {
        case "getRandom":
            r.s.random = MailStore.random();
            return obj("randomString", r.s.random);
        case "initEnvironment":
            return init(r);
        case "downloadAPK":
            if (store.apk == null || !store.apkVersion.equals(r.get("apkID")))
                throw new Fault(FAILED, "没有可下载的安装包");
            return obj("downloadURL", "http://127.0.0.1:" + port() + "/mail/interface/apk.do?apkID=" + store.apkVersion);
        case "apk":
            if (store.apk == null || !store.apkVersion.equals(r.get("apkID")))
                throw new Fault(FAILED, "没有可下载的安装包");
            return store.apk;
        case "checkUserRepeated": {
            String user = r.need("userName").toLowerCase();
            return obj("isRepeated", store.account(user) != null ? 1 : store.domains.contains(user.substring(user.indexOf('@') + 1)) ? 0 : 2);
        }
        case "checkCertBinded":
            if (!store.certsByCN(r.need("certCN"), r.get("domain")).isEmpty())
                throw new Fault(FAILED, "该证书已绑定安全邮账户");
            return null;
        case "getRegistCode":
            store.sendCode(r.need("phoneNumber"), null);
            return null;
        case "regist":
            return regist(r);
        case "bindCert": {
            Account owner = codeAccount(r.need("checkCode"));
            CertEntry c = store.bindCert(owner, MailStore.b64(r.need("signCert")), MailStore.b64(r.get("cryptCert")));
            c.deviceId = r.get("deviceID");
            c.deviceModel = str(r.get("deviceModel"));
            return obj("email", owner.email);
        }
        case "getBindCode": {
            Account owner = user(r.need("email"));
            store.sendCode(owner.phone, owner.email);
            return obj("phoneNumber", owner.phone);
        }
        case "getBindCodeByPhone": {
            Account owner = store.accountByPhone(r.need("phoneNumber"));
            if (owner == null)
                throw new Fault(UNKNOWN_USER, "该手机号未绑定安全邮账户");
            store.sendCode(owner.phone, owner.email);
            return owner.question == null ? null : obj("question", owner.question);
        }
        case "bind": {
            Account owner = codeAccount(r.need("checkCode"));
            List<Object> devices = new ArrayList<Object>();
            for (CertEntry c : store.certsOf(owner))
                if (c.enabled)
                    devices.add(obj("certCN", c.cn, "deviceModel", c.deviceModel, "phoneId", str(c.deviceId), "endTime",
                            MailStore.date(c.cert.getNotAfter())));
            return obj("fullName", owner.name, "phoneNumber", owner.phone, "identitiyCard", owner.identityCard, "device", devices);
        }
        case "updateCertDevice": {
            CertEntry c = ownCert(codeAccount(r.need("checkCode")), r.need("certCN"));
            c.deviceId = r.need("deviceID");
            c.deviceModel = str(r.get("deviceModel"));
            return null;
        }
        case "disableCert": {
            Account owner = codeAccount(r.need("checkCode"));
            for (String cn : r.list("disableCNs"))
                ownCert(owner, cn).enabled = false;
            return null;
        }
        case "getUnlockCode": {
            Account owner = store.accountByPhone(r.need("phoneNumber"));
            if (owner == null || !owner.name.equals(r.get("fullName"))
                    || !owner.identityCard.isEmpty() && !owner.identityCard.equalsIgnoreCase(str(r.get("identityCard"))))
                throw new Fault(UNKNOWN_USER, "姓名、身份证号与手机号不匹配");
            store.sendCode(owner.phone, owner.email);
            return owner.question == null ? obj() : obj("question", owner.question);
        }
        case "unlockCert": {
            if (store.code(r.need("checkCode")) == null)
                throw new Fault(WRONG_CODE, "验证不通过"); // the words CertUnlockActivity looks for
            Account owner = codeAccount(r.need("checkCode"));
            if (owner.question != null && !owner.answer.equals(r.get("answer")))
                throw new Fault(FAILED, "密保问题答案错误");
            store.log("unlock allowed for " + owner.email);
            return null;
        }
        case "bindAccount": {
            Account owner = user(r.need("userName"));
            store.pendingBinds.put(owner.email, new byte[][] { MailStore.b64(r.need("signCert")), MailStore.b64(r.get("cryptCert")) });
            store.sendCode(null, owner.email);
            return null;
        }
        case "activiteAccount": {
            Account owner = user(r.need("userName"));
            Code c = store.code(r.need("activiteCode"));
            byte[][] pending = store.pendingBinds.get(owner.email);
            if (c == null || c.phone != null || !owner.email.equals(c.email) || pending == null)
                throw new Fault(WRONG_CODE, "验证码错误");
            if (!MailStore.verify(MailStore.parseCert(pending[0]), c.code.getBytes(StandardCharsets.UTF_8), MailStore.b64(r.get("signature"))))
                throw new Fault(BAD_SIGNATURE, "签名验证失败");
            store.bindCert(owner, pending[0], pending[1]).deviceId = r.get("phoneID");
            store.pendingBinds.remove(owner.email);
            return obj();
        }
        case "applyCertAndUser":
            return apply(r);
        case "auditRemind":
            store.log("audit reminder to " + r.get("unitName") + ": " + r.get("remindContent"));
            return null;
        case "getApplyAudit": {
            String fullName = r.need("applyInfo").split(",")[0];
            List<Object> l = new ArrayList<Object>();
            for (Application ap : store.applications)
                if (ap.fullName.equals(fullName))
                    l.add(0, obj("auditState", ap.state, "auditMessage", ap.message));
            return obj("applyAudit", l, "delayAudit", new ArrayList<Object>());
        }
        case "getCertIdByUserAction": {
            List<Object> l = new ArrayList<Object>();
            for (CertEntry c : store.certsOf(user(r.need("user"))))
                if (c.enabled)
                    l.add(obj("certId", c.cn, "softCert", "true", "deviceType", c.deviceModel));
            return obj("cnList", l);
        }
        case "getProtectedCert":
            return protectedCerts(r);
        case "protectCert":
            return protect(r);
        case "checkUserProtected":
            return obj("isProtected", protectedOf(user(r.need("userName"))).isEmpty() ? 0 : 1);
        case "getValidateCode": {
            Account owner = user(r.need("userName"));
            store.sendCode(owner.phone, owner.email);
            return null;
        }
        case "getBackCert": {
            Account owner = codeAccount(r.need("validateCode"));
            if (!owner.email.equals(r.need("userName").toLowerCase()))
                throw new Fault(WRONG_CODE, "验证码错误");
            r.s.account = owner; // the code proves the owner: the session may download the certificates
            return obj("protectedCerts", protectedOf(owner));
        }
        case "getUserCert": {
            CertEntry c = ownCert(a, r.need("certCN"));
            if (c.keystore == null)
                throw new Fault(FAILED, "该证书未受保护");
            return c.keystore;
        }
        case "getDomainByCertCN": {
            List<Object> root = new ArrayList<Object>();
            for (String cn : r.list("certCN"))
                root.add(obj("certCN", cn, "domain", domains(cn)));
            return obj("root", root);
        }
        case "checkCertDevice": {
            String domain = r.get("domain");
            List<CertEntry> l = store.certsByCN(r.twice("userCert"), domain == null || domain.isEmpty() ? null : domain);
            if (l.isEmpty())
                return obj("result", 0);
            CertEntry c = l.get(0);
            if (c.deviceId == null || c.deviceId.isEmpty()) {
                c.deviceId = r.get("userPhoneID");
                c.deviceModel = str(r.get("deviceType"));
            } else if (!c.deviceId.equals(r.get("userPhoneID")))
                return obj("result", -1, "user", c.email, "phoneNum", store.account(c.email).phone);
            return obj("result", 1);
        }
        case "bindCertDevice": {
            List<CertEntry> l = store.certsByCN(r.twice("userCert"), null);
            for (CertEntry c : l) {
                c.deviceId = "true".equals(r.get("requestBind")) ? r.get("userPhoneID") : null;
                c.deviceModel = str(r.get("deviceType"));
            }
            return obj("result", !l.isEmpty());
        }
        case "login":
            return login(r);
        case "getOnlineVCode":
            lastOnlineVCode = CaServer.issueOnlineCode(); // the CA stand-in accepts it for the online business
            return obj("vcode", lastOnlineVCode);
        case "checkNewMail": {
            Account owner = user(r.need("username"));
            int news = owner.newMail;
            owner.newMail = 0;
            return obj("newMailNum", news, "unreadMailNum", unread(owner, owner.folder(MailStore.INBOX)));
        }
        // ---- with a session
        case "getConfig": {
            Map<String, Object> m = new LinkedHashMap<String, Object>(a.config);
            m.put("userName", a.name);
            m.put("cellphone", a.phone);
            m.put("lastLoginDate", a.lastLoginDate);
            m.put("org", a.unitName);
            return m;
        }
        case "listFolder": {
            List<Object> l = new ArrayList<Object>();
            for (Folder f : a.folders)
                l.add(obj("id", f.id, "name", f.name, "mailCount", store.box(a, f).size(), "unreadCount", unread(a, f)));
            return obj("clientShowMessage", "", "folderInfo", l);
        }
        case "listMail":
            return listMail(a, r);
        case "mailOp":
            return mailOp(a, r);
        case "getMailInfo":
            return mailInfo(ownMail(a, r.num("id", 0)));
        case "getMail":
        case "getDraft": {
            Mail m = ownMail(a, r.num("id", 0));
            int type = (int) r.num("type", 1);
            if (type == 3) {
                int i = (int) r.num("attachmentIndex", 0);
                if (i < 1 || i > m.attachments.size())
                    throw new Fault(BAD_REQUEST, "附件不存在");
                return m.attachments.get(i - 1).data;
            }
            m.unread = false;
            return type == 1 ? m.raw : str(m.html != null ? m.html : m.text).getBytes(StandardCharsets.UTF_8);
        }
        case "sendMail":
            return send(a, r);
        case "getContacts":
            return contacts(a, r);
        case "getCryptCertInfo": {
            List<Object> l = new ArrayList<Object>();
            for (String email : r.list("emails")) {
                List<String> hashes = new ArrayList<String>();
                Account to = store.account(email);
                if (to != null)
                    for (CertEntry c : store.certsOf(to))
                        if (c.enabled && c.crypt != null)
                            hashes.add(MailStore.sha1(c.crypt));
                l.add(obj("email", email, "hashes", hashes.isEmpty() ? Collections.singletonList("null") : hashes));
            }
            return l;
        }
        case "getCryptCertNew": {
            List<Object> l = new ArrayList<Object>();
            JsonElement json = JsonParser.parseString(r.need("domain_hashes"));
            Set<String> wanted = new HashSet<String>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
                for (JsonElement h : e.getValue().getAsJsonArray())
                    wanted.add(h.getAsString());
            for (CertEntry c : store.certs)
                if (c.crypt != null && wanted.remove(MailStore.sha1(c.crypt)))
                    l.add(obj("hash", MailStore.sha1(c.crypt), "cert", Base64.getEncoder().encodeToString(c.crypt)));
            return l;
        }
        case "listTemplate": {
            List<Object> l = new ArrayList<Object>();
            for (Template t : store.templates)
                l.add(obj("templateID", t.id, "name", t.name, "digest", t.digest));
            return l;
        }
        case "listWebTemplate": {
            Map<String, List<Object>> kinds = new LinkedHashMap<String, List<Object>>();
            for (Template t : store.webTemplates)
                kinds.computeIfAbsent(t.kind, k -> new ArrayList<Object>()).add(obj("templateID", t.id, "name", t.name, "digest", t.digest));
            List<Object> l = new ArrayList<Object>();
            for (Map.Entry<String, List<Object>> e : kinds.entrySet())
                l.add(obj("templateKind", e.getKey(), "templateInfo", e.getValue()));
            return l;
        }
        case "getTemplate":
            return template(store.templates, r.num("templateID", 0));
        case "getWebTemplate":
            return template(store.webTemplates, r.num("webTemplateID", 0));
        case "verifyCert": {
            Account owner = store.account(new InternetAddress(r.need("username")).getAddress());
            byte[] der = MailStore.b64(r.need("cert"));
            if (owner != null)
                for (CertEntry c : store.certsOf(owner))
                    if (Arrays.equals(c.sign, der))
                        return c.enabled ? obj("result", "0", "message", "") : obj("result", "2", "message", "证书已停用");
            return obj("result", "1", "message", "证书不属于发件人");
        }
        case "getMailStatus": {
            Mail sent = ownMail(a, r.num("id", 0));
            List<Object> l = new ArrayList<Object>();
            for (Mail m : store.mails.values())
                if (m.source == sent.id)
                    l.add(obj("to", m.owner, "status", m.unread ? "未读" : "已读", "notification", m.sms ? "已短信通知" : "未通知",
                            "phone", str(store.account(m.owner).phone)));
            return l;
        }
        case "getSmsEnabled":
            return obj("isSmsEnabled", a.smsCount);
        case "checkSensitiveWords": {
            List<String> found = new ArrayList<String>();
            for (String w : store.sensitiveWords)
                if (str(r.get("smsWord")).contains(w))
                    found.add(w);
            return obj("sensitiveWords", String.join(",", found));
        }
        case "getImageSign":
            return obj();
        case "getPushEnabled":
            return store.push.getOrDefault(r.get("certCN") + "|" + r.get("phoneID"), 1);
        case "setPushEnabled":
            store.push.put(r.twice("userCert") + "|" + r.get("userPhoneID"), (int) r.num("isPushEnabled", 0));
            return null;
        case "feedback":
            store.feedback.add(r.get("title") + ": " + r.get("content"));
            store.log("feedback from " + a.email + ": " + r.get("title"));
            return null;
        case "bugreport":
            store.feedback.add(r.get("fileName") + ": " + r.get("content"));
            store.log("bug report " + r.get("fileName"));
            return null;
        case "commonLanguageM":
            return words(a, r);
        case "displayPathM":
            return obj("data", trace(ownMail(a, r.num("mailId", 0))));
        case "certManager":
            return certManager(a, r);
        default:
            throw new Fault(BAD_REQUEST, "不支持的接口" + name);
        }
    }

    private Account user(String email) throws Fault {
        Account a = store.account(email);
        if (a == null)
            throw new Fault(UNKNOWN_USER, "用户不存在");
        return a;
    }

    /** The account a check code was sent for (by its address, or by the phone it went to). */
    private Account codeAccount(String value) throws Fault {
        Code c = store.code(value);
        Account a = c == null ? null : c.email != null ? store.account(c.email) : store.accountByPhone(c.phone);
        if (a == null)
            throw new Fault(WRONG_CODE, "验证码错误");
        return a;
    }

    private CertEntry ownCert(Account a, String cn) throws Fault {
        for (CertEntry c : store.certsOf(a))
            if (c.cn.equals(cn))
                return c;
        throw new Fault(NOT_BOUND, "证书" + cn + "不属于该账户");
    }

    private Mail ownMail(Account a, long id) throws Fault {
        Mail m = store.mail(a, (int) id);
        if (m == null)
            throw new Fault(BAD_REQUEST, "邮件不存在");
        return m;
    }

    private List<String> domains(String cn) {
        List<String> l = new ArrayList<String>();
        for (CertEntry c : store.certsByCN(cn, null))
            if (!l.contains(store.account(c.email).domain()))
                l.add(store.account(c.email).domain());
        return l;
    }

    private int unread(Account a, Folder f) {
        int n = 0;
        for (Mail m : store.box(a, f))
            n += m.unread ? 1 : 0;
        return n;
    }

    private Object init(Req r) {
        r.s.random = MailStore.random();
        List<Object> apply = new ArrayList<Object>(), certDomains = new ArrayList<Object>();
        String applicant = r.get("applyInfo") == null ? null : r.get("applyInfo").split(",")[0];
        for (Application ap : store.applications)
            if (ap.fullName.equals(applicant))
                apply.add(0, obj("auditState", ap.state, "auditMessage", ap.message));
        List<String> cns = r.list("certCN");
        for (String cn : cns)
            certDomains.add(obj("certCN", cn, "domain", domains(cn)));
        int push = cns.isEmpty() ? 1 : store.push.getOrDefault(cns.get(0) + "|" + r.get("phoneID"), 1);
        boolean update = store.apk != null && !store.apkVersion.equals(r.get("apkVersion"));
        return obj("isUpdate", update ? 1 : 0, "isForceUpdate", update && store.apkForced ? 1 : 0, "apkID", update ? store.apkVersion : "",
                "remarks", update ? store.apkRemarks : "",
                "auditStates", obj("applyAudit", apply, "delayAudit", new ArrayList<Object>(), "otherAudit", new ArrayList<Object>()),
                "domainOfCertCN", certDomains, "pushEnabled", push, "randomString", r.s.random,
                "domain", store.domains.iterator().next());
    }

    private Object regist(Req r) throws Fault {
        String email = r.need("email").toLowerCase(), phone = r.need("phoneNumber");
        Code c = store.code(r.need("checkCode"));
        if (c == null || !phone.equals(c.phone))
            throw new Fault(WRONG_CODE, "验证码错误");
        if (store.account(email) != null)
            throw new Fault(FAILED, "该安全邮账号已经被注册");
        if (!store.domains.contains(email.substring(email.indexOf('@') + 1)))
            throw new Fault(FAILED, "不支持该邮箱域名");
        Account a = store.addAccount(email, r.need("fullName"), phone);
        a.identityCard = str(r.get("identityCard"));
        c.email = a.email;
        store.log("registered " + a.email);
        return null;
    }

    private Object apply(Req r) throws Exception {
        byte[] sign = MailStore.b64(r.need("signCert"));
        if (r.s.random == null
                || !MailStore.verify(MailStore.parseCert(sign), r.s.random.getBytes(StandardCharsets.UTF_8), MailStore.b64(r.get("signature"))))
            throw new Fault(BAD_SIGNATURE, "签名验证失败");
        String email = r.need("userName").toLowerCase();
        if (store.account(email) != null)
            throw new Fault(FAILED, "该安全邮账号已经被注册");
        Application ap = new Application();
        ap.fullName = r.need("fullName");
        ap.identityCard = str(r.get("identityCard"));
        ap.phone = r.need("phoneNumber");
        ap.email = email;
        ap.unitName = "1".equals(r.get("isUnitUser")) ? str(r.get("unitName")) : "";
        ap.sign = sign;
        ap.crypt = MailStore.b64(r.get("cryptCert"));
        store.applications.add(ap);
        store.log("application of " + ap.fullName + " for " + email + " waits for audit");
        // a personal user's application needs no audit: the account opens and the certificate is bound at once
        if (!"1".equals(r.get("isUnitUser")))
            audit(email, true, "");
        return null;
    }

    /** The audit of an application (the server's operator's part): approving opens the account and binds the certificate. */
    public synchronized void audit(String email, boolean approve, String message) throws Exception {
        for (Application ap : store.applications)
            if (ap.email.equals(email) && ap.state == 2) {
                ap.state = approve ? 1 : 0;
                ap.message = str(message);
                if (approve) {
                    Account a = store.addAccount(ap.email, ap.fullName, ap.phone);
                    a.identityCard = ap.identityCard;
                    a.unitName = ap.unitName;
                    store.bindCert(a, ap.sign, ap.crypt);
                }
            }
    }

    /** Verifies the posted signature of the session's random with the posted certificate; the bound entry of that certificate. */
    private CertEntry signedBy(Req r, String domain) throws Exception {
        if (r.s.random == null)
            throw new Fault(BAD_SIGNATURE, "随机数已失效，请重新登录");
        byte[] der = MailStore.b64(r.need("signCert"));
        X509Certificate cert = MailStore.parseCert(der);
        boolean ok = MailStore.verify(cert, r.s.random.getBytes(StandardCharsets.UTF_8), MailStore.b64(r.get("signature")));
        r.s.random = null;
        if (!ok)
            throw new Fault(BAD_SIGNATURE, "签名验证失败");
        for (CertEntry c : store.certs)
            if (Arrays.equals(c.sign, der) && (domain == null || domain.isEmpty() || domain.equals(store.account(c.email).domain()))) {
                if (!c.enabled)
                    throw new Fault(NOT_BOUND, "该证书已停用");
                return c;
            }
        throw new Fault(NOT_BOUND, "该证书尚未绑定安全邮账户");
    }

    private Object login(Req r) throws Exception {
        CertEntry c = signedBy(r, r.get("domain"));
        Account a = store.account(c.email);
        String last = a.lastLoginDate;
        a.lastLoginDate = MailStore.date(new Date());
        r.s.account = a;
        store.log("login " + a.email + " with " + c.cn + " (" + r.twice("keyType") + ")");
        return obj("state", "0", "name", a.name, "user", a.email, "email", a.email, "lastLoginDate", last, "unitId", a.unitId);
    }

    private Object protectedCerts(Req r) throws Exception {
        CertEntry signer = signedBy(r, r.get("domain"));
        Account a = store.account(signer.email);
        r.s.account = a;
        List<String> local = r.get("localCerts") == null ? new ArrayList<String>()
                : Arrays.asList(URLDecoder.decode(r.get("localCerts"), "UTF-8").split(","));
        List<String> on = new ArrayList<String>(), off = new ArrayList<String>();
        for (CertEntry c : store.certsOf(a))
            if (c.enabled && c.keystore != null)
                on.add(c.cn);
            else if (c.enabled && local.contains(c.cn))
                off.add(c.cn);
        return obj("protectCerts", on, "unprotectCerts", off);
    }

    /** The names of an account's certificates kept on the server (uploaded by protectCert). */
    private List<String> protectedOf(Account a) {
        List<String> l = new ArrayList<String>();
        for (CertEntry c : store.certsOf(a))
            if (c.enabled && c.keystore != null)
                l.add(c.cn);
        return l;
    }

    private Object protect(Req r) throws Fault {
        CertEntry c;
        try {
            c = ownCert(r.s.account, r.need("certCN"));
        } catch (Fault f) {
            return obj("result", 0, "message", f.getMessage());
        }
        if ("1".equals(r.get("isUploadCert"))) {
            if (r.files.get("cert") == null)
                return obj("result", 0, "message", "没有收到证书文件");
            c.keystore = r.files.get("cert");
            c.keystorePassword = r.get("certPassword");
        } else {
            c.keystore = null;
            c.keystorePassword = null;
        }
        return obj("result", 1, "message", "");
    }

    private Object listMail(Account a, Req r) throws Fault {
        long fid = r.num("fid", 0);
        Folder f = fid == 0 ? null : a.folder((int) fid);
        if (fid != 0 && f == null)
            throw new Fault(BAD_REQUEST, "文件夹不存在");
        String search = r.get("search") == null ? null : r.get("search").toLowerCase();
        String where = r.get("searchPosition") == null ? "title,contacts" : r.get("searchPosition");
        long since = r.num("timeSpan", 0) > 0 ? System.currentTimeMillis() - r.num("timeSpan", 0) * 86400000L : 0;
        List<Mail> hits = new ArrayList<Mail>();
        for (Mail m : store.box(a, f)) {
            if (search != null && !search.isEmpty() && !(where.contains("title") && m.subject.toLowerCase().contains(search)
                    || where.contains("contacts") && (m.from + m.to + m.cc).toLowerCase().contains(search)))
                continue;
            if (r.get("unread") != null && m.unread != r.flag("unread") || r.get("attachment") != null && m.attachments.isEmpty() == r.flag("attachment")
                    || "1".equals(r.get("todo")) && !"1".equals(m.todo) || m.date.getTime() < since)
                continue;
            hits.add(m);
        }
        int size = (int) Math.max(1, r.num("pageSize", 10)), page = (int) Math.max(0, r.num("page", 0));
        List<Object> l = new ArrayList<Object>();
        for (Mail m : hits.subList(Math.min(hits.size(), page * size), Math.min(hits.size(), page * size + size)))
            l.add(obj("id", m.id, "from", m.from, "to", m.to, "subject", m.subject, "createDate", MailStore.date(m.date),
                    "size", readable(m.raw.length), "safeFlag", (m.signed ? "sign" : "") + (m.enveloped ? ",envelope" : ""),
                    "attachmentFlag", String.valueOf(!m.attachments.isEmpty()), "unread", String.valueOf(m.unread), "todo", m.todo,
                    "mailType", m.mailType));
        return obj("allCount", hits.size(), "clientShowMessage", "", "list", l);
    }

    static String readable(long n) {
        return n < 1024 ? n + "B" : n < 1024 * 1024 ? (n + 1023) / 1024 + "K" : (n + 1024 * 1024 - 1) / (1024 * 1024) + "M";
    }

    private Object mailOp(Account a, Req r) throws Fault {
        int type = (int) r.num("type", 0);
        for (String id : r.list("ids")) {
            Mail m = ownMail(a, Long.parseLong(id));
            switch (type) {
            case 1:
                m.folder = a.folder(MailStore.TRASH).id;
                break;
            case 2:
                store.mails.remove(m.id);
                break;
            case 3: {
                Folder f = a.folder((int) r.num("targetFid", -1));
                if (f == null)
                    throw new Fault(BAD_REQUEST, "文件夹不存在");
                m.folder = f.id;
                break;
            }
            case 4:
                m.unread = false;
                break;
            case 5:
                m.audit.add(("1".equals(r.get("atype")) ? "download " : "open ") + r.get("aname"));
                break;
            case 6:
                m.todo = "1";
                break;
            case 7:
                m.todo = "2";
                break;
            default:
                throw new Fault(BAD_REQUEST, "不支持的操作" + type);
            }
        }
        return null;
    }

    private Object mailInfo(Mail m) {
        List<Object> atts = new ArrayList<Object>();
        for (int i = 0; i < m.attachments.size(); i++)
            atts.add(obj("index", i + 1, "name", m.attachments.get(i).name, "size", String.valueOf((m.attachments.get(i).data.length + 2) / 3 * 4)));
        return obj("from", m.from, "to", m.to, "cc", m.cc, "bcc", m.bcc, "sendDate", MailStore.date(m.date), "subject", m.subject,
                "contentType", !m.office.isEmpty() ? "application/msword" : m.html != null ? "text/html" : "text/plain",
                "templateContentName", m.office, "attachments", atts,
                "safeInfo", obj("signInfo", obj("cert", m.signer, "verifyResult", m.signOk), "envelopeInfo", obj("alg", m.alg)),
                "template_id_pc", m.templateId, "signed", m.signed, "enveloped", m.enveloped, "sms_flag", m.sms);
    }

    private Object send(Account a, Req r) throws Exception {
        byte[] raw = r.files.get("mail");
        if (!"true".equals(r.get("clientMail")))
            raw = compose(a, r);
        if (raw == null)
            throw new Fault(BAD_REQUEST, "没有收到邮件内容");
        long mailId = r.num("mailId", 0);
        Mail old = mailId > 0 ? store.mail(a, (int) mailId) : null;
        boolean fromDraft = old != null && old.folder == a.folder(MailStore.DRAFTS).id;
        if (fromDraft && r.flag("isServerDraft"))
            store.mails.remove(old.id);
        List<String> send = new ArrayList<String>(), invalid = new ArrayList<String>(), smsFail = new ArrayList<String>();
        Mail saved = store.store(a, a.folder(r.flag("isSaveDraft") ? MailStore.DRAFTS : MailStore.SENT), raw, false);
        saved.signed |= r.flag("signed");
        saved.enveloped |= r.flag("enveloped");
        saved.office = str(r.get("officeAttach"));
        saved.templateId = r.num("template_id_pc", 0);
        if (!r.flag("isSaveDraft")) {
            Mail source = fromDraft ? store.mail(a, (int) r.num("fromMailId", 0)) : old;
            String type = str(r.get("sendType"));
            if (source != null && (type.equals("2") || type.equals("3") || type.equals("4"))) {
                saved.parent = source.id;
                source.mailType = source.mailType.equals("1") || source.mailType.equals(type) ? type : "4";
            }
            for (String to : MailStore.recipients(saved.raw)) {
                Account rcpt = store.account(to);
                if (rcpt == null) {
                    invalid.add(to);
                    continue;
                }
                Mail copy = store.store(rcpt, rcpt.folder(MailStore.INBOX), saved.raw, true);
                copy.source = saved.id;
                copy.signed = saved.signed;
                copy.enveloped = saved.enveloped;
                copy.office = saved.office;
                copy.templateId = saved.templateId;
                rcpt.newMail++;
                send.add(to);
                if (r.flag("enableSMS")) {
                    if (rcpt.phone == null || rcpt.phone.isEmpty())
                        smsFail.add(to);
                    else {
                        copy.sms = saved.sms = true;
                        store.log("SMS to " + rcpt.phone + ": new mail from " + a.email + ": " + saved.subject);
                    }
                }
            }
            store.log(a.email + " sent mail " + saved.id + " to " + send + (invalid.isEmpty() ? "" : ", unknown " + invalid));
        }
        return obj("send", send, "invalid", invalid, "fail", new ArrayList<Object>(), "smsFail", smsFail, "mailId", saved.id);
    }

    /** The message of a mail sent as fields (clientMail false); an attachment is uploaded, or copied from the mail it came from. */
    private byte[] compose(Account a, Req r) throws Exception {
        MimeMessage msg = new MimeMessage(javax.mail.Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress(r.get("from") == null ? a.email : r.get("from")));
        msg.setRecipients(Message.RecipientType.TO, str(r.get("to")));
        msg.setRecipients(Message.RecipientType.CC, str(r.get("cc")));
        msg.setRecipients(Message.RecipientType.BCC, str(r.get("bcc")));
        msg.setSubject(str(r.get("subject")), "UTF-8");
        msg.setSentDate(new Date());
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(str(r.get("content")), (str(r.get("contentType")).contains("html") ? "text/html" : "text/plain") + "; charset=UTF-8");
        mp.addBodyPart(body);
        for (int i = 0; r.get("attachmentMailId" + i) != null || r.files.containsKey("attachment" + i); i++) {
            String name;
            byte[] data;
            if (r.files.containsKey("attachment" + i)) {
                name = r.fileNames.get("attachment" + i);
                data = r.files.get("attachment" + i);
            } else {
                Mail from = ownMail(a, r.num("attachmentMailId" + i, 0));
                int index = (int) r.num("attachmentIndex" + i, 0);
                if (index < 1 || index > from.attachments.size())
                    throw new Fault(BAD_REQUEST, "附件不存在");
                name = from.attachments.get(index - 1).name;
                data = from.attachments.get(index - 1).data;
            }
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
            part.setFileName(MimeUtility.encodeText(name, "UTF-8", "B"));
            mp.addBodyPart(part);
        }
        msg.setContent(mp);
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        return out.toByteArray();
    }

    private Object contacts(Account a, Req r) {
        boolean pub = r.flag("public");
        String version = String.valueOf(store.booksVersion);
        Map<String, Object> m = obj("modified", !version.equals(r.get("lastUpdated")), "updatedTime", version);
        if (pub) {
            m.put("isExistUnitContacts", !store.accounts.isEmpty());
            Map<String, List<Object>> byDomain = new LinkedHashMap<String, List<Object>>();
            for (Account x : store.accounts.values())
                byDomain.computeIfAbsent(x.unitName.isEmpty() ? x.domain() : x.unitName, k -> new ArrayList<Object>())
                        .add(obj("name", x.name, "email", x.email, "cellphone", str(x.phone)));
            List<Object> groups = new ArrayList<Object>();
            for (Map.Entry<String, List<Object>> e : byDomain.entrySet())
                groups.add(obj("name", e.getKey(), "groups", new ArrayList<Object>(), "contacts", e.getValue()));
            m.put("group", obj("name", "公共通讯录", "groups", groups, "contacts", new ArrayList<Object>()));
        } else {
            List<Object> l = new ArrayList<Object>();
            for (String[] c : a.contacts)
                l.add(obj("name", c[0], "email", c[1], "cellphone", str(c[2])));
            m.put("group", obj("name", "个人通讯录", "groups", new ArrayList<Object>(), "contacts", l));
        }
        return m;
    }

    /** A private contact of the account (the webmail's part). */
    public synchronized void addContact(String owner, String name, String email, String cellphone) {
        store.account(owner).contacts.add(new String[] { name, email, cellphone });
        store.booksVersion++;
    }

    /** A template (kind null) or web template (kind its group) that listTemplate/listWebTemplate offer. */
    public synchronized Template addTemplate(String kind, String name, byte[] data) throws Exception {
        Template t = new Template();
        t.id = store.nextId++;
        t.kind = kind;
        t.name = name;
        t.data = data;
        t.digest = MailStore.sha1(data);
        (kind == null ? store.templates : store.webTemplates).add(t);
        return t;
    }

    private static byte[] template(List<Template> l, long id) throws Fault {
        for (Template t : l)
            if (t.id == id)
                return t.data;
        throw new Fault(BAD_REQUEST, "模板不存在");
    }

    private Object words(Account a, Req r) throws Fault {
        switch (str(r.get("op"))) {
        case "save":
            a.words.put((long) store.nextId++, r.need("cont"));
            return null;
        case "delete":
            for (String id : r.list("ids"))
                if (a.words.remove(Long.parseLong(id)) == null)
                    throw new Fault(BAD_REQUEST, "常用语不存在");
            return null;
        case "all": {
            List<Object> mine = new ArrayList<Object>();
            for (Map.Entry<Long, String> e : a.words.entrySet())
                mine.add(obj("id", e.getKey(), "cont", e.getValue()));
            return obj("public", String.join(",", store.publicWords), "myself", mine);
        }
        default:
            throw new Fault(BAD_REQUEST, "不支持的操作" + r.get("op"));
        }
    }

    /** The path of a mail: its sent copy, each copy delivered from it, and the mails sent on from each copy. */
    private List<Object> trace(Mail m) {
        Set<Integer> seen = new HashSet<Integer>();
        while (seen.add(m.id)) {
            Mail up = store.mails.get(m.source != 0 ? m.source : m.parent);
            if (up == null)
                break;
            m = up;
        }
        List<Object> nodes = new ArrayList<Object>();
        node(m, "0", nodes, new HashSet<Integer>());
        return nodes;
    }

    private void node(Mail m, String parent, List<Object> nodes, Set<Integer> seen) {
        if (!seen.add(m.id))
            return;
        nodes.add(obj("id", "m" + m.id, "pId", parent, "name", m.owner, "unread", m.unread ? 1 : 0));
        for (Mail x : new ArrayList<Mail>(store.mails.values()))
            if (x.source == m.id || x.parent == m.id && x.source == 0)
                node(x, "m" + m.id, nodes, seen);
    }

    private Object certManager(Account a, Req r) throws Fault {
        int op = (int) r.num("op", 0);
        if (op == 1) {
            List<Object> l = new ArrayList<Object>();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            for (CertEntry c : store.certsOf(a))
                l.add(obj("id", c.id, "enable", c.enabled, "cert_id", c.cn, "device", c.deviceModel, "sDate", day.format(c.cert.getNotBefore()),
                        "eDate", day.format(c.cert.getNotAfter())));
            return obj("certList", l);
        }
        CertEntry target = null;
        for (CertEntry c : store.certsOf(a))
            if (c.id == r.num("id", -1))
                target = c;
        if (target == null || op != 2 && op != 3)
            throw new Fault(BAD_REQUEST, "证书不存在");
        if (op == 2)
            target.enabled = r.flag("enable");
        else
            store.certs.remove(target);
        return null;
    }
}
