/*
 * Stand-in for the CA's online enrolment server (the "online_url" of mail.properties), which can't
 * be had. It speaks the protocol that com.tellafen.crypto.enroll.server.EnrollClient and
 * HttpTransport use: GET/multipart-POST requests to <base>/<name>.action, replies that are a
 * URL-encoded JSON object with "success"/"msg", and the Result-Code/errorMessage headers for
 * request errors. It keeps the applications in memory, runs their status flow, sends check codes
 * to its log instead of a phone, and issues real X.509 certificates (BouncyCastle 1.46) from the
 * PKCS#10 it receives, with a server-generated encryption key returned as a PFX.
 */
package stub.caserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class CaServer {

    /** The issuer of every certificate (mail.properties issuerFilter names this CN). */
    public static final String ISSUER_DN = "CN=Tellafen Test CA,O=Tellafen,C=CN";

    /** Status of an application, as certStatusQuery reports it. */
    public static final String UNPAID = "0", UNINSTALLED = "2", COMPLETED = "3";

    /** Business types (the first two characters of an accept number). */
    static final String NEW = "04", POSTPONE = "05", RENEW = "06", REGAIN = "07", UNLOCK = "00";

    /** The password of every PFX that carries an encryption key. */
    static final String PFX_PASSWORD = "123456";

    /** Fee plans: id, name, charges, validTime, validTimeUnit. */
    private static final String[][] PLANS = {
            {"P0", "免费试用", "0", "1", "M"},
            {"P1", "一年", "100", "1", "Y"}};

    /** The project's application form: name, label, required for which business types. */
    private static final String[][] FORM = {
            {"ProjectID", "项目编号", "0405060700"},
            {"DivID", "单位", "0405060700"},
            {"UserName", "姓名", "0405060700"},
            {"OperatorPhone", "手机号码", "0405060700"},
            {"IdentityCard", "身份证号码", "0405060700"},
            {"certCN", "证书编号", "05060700"}};

    /** Check codes the mail server hands out (getOnlineVCode); each is good for any application. */
    private static final Set<String> onlineCodes = Collections.synchronizedSet(new HashSet<String>());

    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    private static final SecureRandom random = new SecureRandom();

    private final BouncyCastleProvider bc = new BouncyCastleProvider();
    private final Map<String, Application> applications = new LinkedHashMap<String, Application>();
    private final Map<String, Holder> holders = new TreeMap<String, Holder>(String.CASE_INSENSITIVE_ORDER);
    private final Map<BigInteger, X509Certificate> issued = new LinkedHashMap<BigInteger, X509Certificate>();
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private HttpServer server;

    /** One certificate application. */
    public static final class Application {
        public final String acceptNo;
        public final String businessType;
        public final Map<String, String> form = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        public volatile String status;
        public volatile String checkCode;
        public volatile String planId;
        public volatile String installError;
        JsonObject installReply;

        Application(String acceptNo, String businessType) {
            this.acceptNo = acceptNo;
            this.businessType = businessType;
        }
    }

    /** What the CA keeps of a certificate holder: the escrowed encryption key and the latest certificates. */
    public static final class Holder {
        public final String certCN;
        public KeyPair encKeys;
        public X509Certificate signCert;
        public X509Certificate encCert;
        public String identityCard;

        Holder(String certCN) {
            this.certCN = certCN;
        }
    }

    private CaServer() throws Exception {
        caKeys = rsaKeys(2048);
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal(ISSUER_DN));
        gen.setSubjectDN(new X500Principal(ISSUER_DN));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3650L * 86400000L));
        gen.setPublicKey(caKeys.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSA");
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCert = gen.generate(caKeys.getPrivate());
    }

    /**
     * Starts a CA on 127.0.0.1:port, path /Enroll. A busy port is tried again for up to 60 s, since
     * other test runs on this machine may hold it for a while.
     */
    public static CaServer start(int port) throws Exception {
        CaServer ca = new CaServer();
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                ca.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        ca.server.createContext("/Enroll/", ca::handle);
        ca.server.start();
        return ca;
    }

    public void stop() {
        server.stop(0);
    }

    /** A fresh check code, as the mail server gives one to its user for an online business. */
    public static String issueOnlineCode() {
        String code = newCode();
        onlineCodes.add(code);
        return code;
    }

    public synchronized Application application(String acceptNo) {
        return applications.get(acceptNo);
    }

    public synchronized List<String> acceptNos() {
        return new ArrayList<String>(applications.keySet());
    }

    public synchronized Holder holder(String certCN) {
        return holders.get(certCN);
    }

    public X509Certificate caCertificate() {
        return caCert;
    }

    /** A request error: sent as Result-Code and errorMessage headers. */
    private static final class RequestError extends Exception {
        final int code;
        final JsonObject body;

        RequestError(int code, String message, JsonObject body) {
            super(message);
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring("/Enroll/".length());
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
                params.putAll(multipart(exchange.getRequestBody(), type));
            }
            JsonObject reply;
            synchronized (this) {
                reply = dispatch(name, params);
            }
            if (reply == null) {
                send(exchange, 404, "");
                return;
            }
            if (!reply.has("success")) {
                reply.addProperty("success", "true");
                reply.addProperty("msg", "");
            }
            send(exchange, 200, reply.toString());
        } catch (RequestError e) {
            exchange.getResponseHeaders().add("Result-Code", Integer.toString(e.code));
            exchange.getResponseHeaders().add("errorMessage", URLEncoder.encode(e.getMessage(), "UTF-8"));
            send(exchange, 200, e.body == null ? "" : e.body.toString());
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length != 0 && accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject dispatch(String name, Map<String, String> p) throws Exception {
        switch (name) {
            case "certApply.action":
                return certApply(p);
            case "acceptNoQuery.action":
                return acceptInfo(p, "certStatus", "operatorname", "operatorphone", "identitycard");
            case "acceptNoQueryBySerial.action":
                return acceptInfo(p, "certstatus", "serialnumber");
            case "certStatusQuery.action": {
                JsonObject reply = new JsonObject();
                reply.addProperty("certStatus", find(p).status);
                return reply;
            }
            case "getChargePlan.action":
                find(p);
                return chargePlans();
            case "chargeplanApply.action":
                return applyPlan(find(p), required(p, "planid"));
            case "getCheckCode.action": {
                Application app = find(p);
                app.checkCode = newCode();
                System.out.println("CaServer: SMS to " + app.form.get("OperatorPhone") + ": check code "
                        + app.checkCode + " for " + app.acceptNo);
                return new JsonObject();
            }
            case "certInstallCheck.action":
                return checkCode(installable(find(p)), p);
            case "getApplyData.action":
                return applyData(find(p), required(p, "columnnames").split(","));
            case "getApplyDataAll.action": {
                Application app = find(p);
                return applyData(app, app.form.keySet().toArray(new String[0]));
            }
            case "getApplyForm.action":
                return applyForm(p.get("type"));
            case "certInstall.action":
                return certInstall(installable(find(p)), p);
            case "certInstallCallBack.action": {
                Application app = find(p);
                if ("1".equals(p.get("issuccess"))) {
                    app.status = COMPLETED;
                } else {
                    app.installError = p.get("errormsg");
                }
                return new JsonObject();
            }
            default:
                return null;
        }
    }

    private static String required(Map<String, String> p, String key) throws RequestError {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new RequestError(1, "缺少参数：" + key, null);
        }
        return value;
    }

    private Application find(Map<String, String> p) throws RequestError {
        Application app = applications.get(required(p, "acceptno"));
        if (app == null) {
            throw new RequestError(2, "受理号不存在", null);
        }
        return app;
    }

    /** An application that is approved and not yet installed; else Result-Code 3 with its status. */
    private static Application installable(Application app) throws RequestError {
        if (!UNINSTALLED.equals(app.status)) {
            JsonObject body = new JsonObject();
            body.addProperty("randomstring", app.status);
            throw new RequestError(3, "申请当前状态不能办理此业务", body);
        }
        return app;
    }

    private static JsonObject failure(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "false");
        reply.addProperty("msg", msg);
        return reply;
    }

    private JsonObject certApply(Map<String, String> form) throws Exception {
        String type = required(form, "businesstype");
        for (String[] field : FORM) {
            if (field[2].contains(type)) {
                required(form, field[0]);
            }
        }
        Application app = new Application(type + sequence.incrementAndGet(), type);
        app.form.putAll(form);
        app.form.remove("businesstype");
        if (type.equals(NEW)) {
            app.form.put("certCN", "TF" + sequence.incrementAndGet());
        } else {
            Holder holder = holders.get(form.get("certCN"));
            if (holder == null || !type.equals(POSTPONE) && !holder.identityCard.equals(form.get("IdentityCard"))) {
                return failure("申请信息与证书记录不符");
            }
            if (type.equals(POSTPONE) && !provesKey(holder, form)) {
                return failure("签名验证失败");
            }
        }
        boolean charged = (type.equals(NEW) || type.equals(POSTPONE)) && !"0".equals(form.get("appopenmoney"));
        app.status = charged ? UNPAID : UNINSTALLED;
        applications.put(app.acceptNo, app);
        JsonObject reply = new JsonObject();
        reply.addProperty("acceptNo", app.acceptNo);
        return reply;
    }

    /**
     * A renewal proves the old key: signData is a SHA1withRSA signature, by the key of the submitted
     * signCert (one this CA issued to the holder), over originalData or, without it, over the
     * applicant's data as DelayActivity joins it.
     */
    private boolean provesKey(Holder holder, Map<String, String> form) throws Exception {
        String signCert = form.get("signCert");
        String signData = form.get("signData");
        if (signCert == null || signData == null) {
            return false;
        }
        X509Certificate cert = parseCert(signCert);
        if (!cert.equals(issued.get(cert.getSerialNumber())) || !cert.equals(holder.signCert)) {
            return false;
        }
        String data = form.get("originalData");
        if (data == null) {
            data = form.get("UserName") + form.get("OperatorPhone") + form.get("SerialNumber")
                    + form.get("IdentityCard") + form.get("UserName") + form.get("DivID");
        }
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getMimeDecoder().decode(signData));
    }

    private JsonObject acceptInfo(Map<String, String> p, String statusKey, String... filters) {
        JsonArray infos = new JsonArray();
        for (Application app : applications.values()) {
            boolean match = !COMPLETED.equals(app.status)
                    && app.businessType.equals(p.get("businesstype"))
                    && app.form.get("ProjectID").equals(p.get("projectid"));
            for (String filter : filters) {
                match &= p.get(filter) != null && p.get(filter).equals(app.form.get(filter));
            }
            if (match) {
                JsonObject info = new JsonObject();
                info.addProperty("acceptNo", app.acceptNo);
                info.addProperty("userName", app.form.get("UserName"));
                info.addProperty("projectName", "项目" + app.form.get("ProjectID"));
                info.addProperty(statusKey, app.status);
                infos.add(info);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("acceptInfo", infos);
        return reply;
    }

    private static JsonObject chargePlans() {
        JsonArray plans = new JsonArray();
        for (String[] plan : PLANS) {
            JsonObject info = new JsonObject();
            info.addProperty("planID", plan[0]);
            info.addProperty("planName", plan[1]);
            info.addProperty("charges", plan[2]);
            info.addProperty("validTime", plan[3]);
            info.addProperty("validTimeUnit", plan[4]);
            plans.add(info);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "0");
        reply.add("planInfo", plans);
        return reply;
    }

    /** A free plan approves the application; a paid one waits for a payment, which never comes. */
    private static JsonObject applyPlan(Application app, String planId) throws RequestError {
        if (!UNPAID.equals(app.status)) {
            JsonObject body = new JsonObject();
            body.addProperty("randomstring", app.status);
            throw new RequestError(3, "申请当前状态不能办理此业务", body);
        }
        for (String[] plan : PLANS) {
            if (plan[0].equals(planId)) {
                app.planId = planId;
                if (Double.parseDouble(plan[2]) == 0d) {
                    app.status = UNINSTALLED;
                }
                return new JsonObject();
            }
        }
        return failure("收费方案不存在");
    }

    private static JsonObject checkCode(Application app, Map<String, String> p) throws RequestError {
        String code = required(p, "checkcode");
        if (!code.equals(app.checkCode) && !onlineCodes.contains(code)) {
            return failure("验证码错误");
        }
        return new JsonObject();
    }

    private static JsonObject applyData(Application app, String[] columns) {
        JsonArray data = new JsonArray();
        for (String column : columns) {
            JsonObject item = new JsonObject();
            item.addProperty("columnName", column);
            for (String[] field : FORM) {
                if (field[0].equalsIgnoreCase(column)) {
                    item.addProperty("columnNameCN", field[1]);
                }
            }
            item.addProperty("columnData", app.form.get(column));
            data.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("applyData", data);
        return reply;
    }

    private static JsonObject applyForm(String type) {
        JsonArray form = new JsonArray();
        for (String[] field : FORM) {
            JsonObject item = new JsonObject();
            item.addProperty("columnName", field[0]);
            item.addProperty("columnNameCN", field[1]);
            item.addProperty("columnType", "string");
            item.addProperty("isNull", type != null && field[2].contains(type) ? "0" : "1");
            form.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("applyForm", form);
        return reply;
    }

    /**
     * Issues the certificates. New, renew and regain: a sign certificate for the key of the
     * PKCS#10 and an encryption key of the CA's own (kept for regain), sent back as
     * lrainfo = PKCS#7|PFX. Postpone: both certificates again for the holder's present keys.
     */
    private JsonObject certInstall(Application app, Map<String, String> p) throws Exception {
        JsonObject checked = checkCode(app, p);
        if (checked.has("success")) {
            return checked;
        }
        if (app.installReply != null) {
            return app.installReply;
        }
        if (app.businessType.equals(UNLOCK)) {
            throw new RequestError(3, "解锁业务不下载证书", null);
        }
        String certCN = app.form.get("certCN");
        Holder holder = holders.get(certCN);
        JsonObject reply = new JsonObject();
        if (app.businessType.equals(POSTPONE)) {
            X500Principal subject = holder.signCert.getSubjectX500Principal();
            holder.signCert = issue(subject, holder.signCert.getPublicKey(), true);
            holder.encCert = issue(subject, holder.encCert.getPublicKey(), false);
            reply.addProperty("lrainfo", "");
        } else {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                    Base64.getMimeDecoder().decode(required(p, "certreq")));
            if (!request.verify((String) null)) {
                return failure("证书请求验证失败");
            }
            if (holder == null) {
                holder = new Holder(certCN);
                holder.identityCard = app.form.get("IdentityCard");
                holders.put(certCN, holder);
            }
            if (holder.encKeys == null || !app.businessType.equals(REGAIN)) {
                holder.encKeys = rsaKeys(1024);
            }
            X500Principal subject = subject(app, certCN);
            holder.signCert = issue(subject, request.getPublicKey(null), true);
            holder.encCert = issue(subject, holder.encKeys.getPublic(), false);
            reply.addProperty("lrainfo", b64(pkcs7(holder.signCert)) + "|" + b64(pfx(holder)));
        }
        reply.addProperty("signCert", b64(holder.signCert.getEncoded()));
        reply.addProperty("encryptCert", b64(holder.encCert.getEncoded()));
        app.installReply = reply;
        return reply;
    }

    /** C=CN,O=Tellafen,OU=<DivID>,GIVENNAME=<certCN>,CN=<UserName>. */
    private static X500Principal subject(Application app, String certCN) throws IOException {
        Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
        Vector<String> values = new Vector<String>();
        oids.add(X509Name.C);
        values.add("CN");
        oids.add(X509Name.O);
        values.add("Tellafen");
        oids.add(X509Name.OU);
        values.add(app.form.get("DivID"));
        oids.add(X509Name.GIVENNAME);
        values.add(certCN);
        oids.add(X509Name.CN);
        values.add(app.form.get("UserName"));
        return new X500Principal(new X509Name(oids, values).getEncoded());
    }

    private X509Certificate issue(X500Principal subject, PublicKey key, boolean sign) throws Exception {
        BigInteger serial;
        do {
            serial = new BigInteger(63, random);
        } while (issued.containsKey(serial));
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(serial);
        gen.setIssuerDN(caCert.getSubjectX500Principal());
        gen.setSubjectDN(subject);
        long now = System.currentTimeMillis();
        gen.setNotBefore(new Date(now - 60000));
        gen.setNotAfter(new Date(now + 365L * 86400000L));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256WithRSA");
        if (sign) {
            gen.addExtension(X509Extensions.KeyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(
                    new Vector<KeyPurposeId>(List.of(KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection))));
        } else {
            gen.addExtension(X509Extensions.KeyUsage, true,
                    new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
            gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
        }
        X509Certificate cert = gen.generate(caKeys.getPrivate());
        issued.put(serial, cert);
        return cert;
    }

    /** A certs-only PKCS#7 SignedData holding just the end-entity certificate. */
    private static byte[] pkcs7(X509Certificate cert) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        return gen.generate(new CMSAbsentContent()).getEncoded();
    }

    /** A PKCS#12 (legacy PBE, as BouncyCastle writes it) with the encryption key and certificate. */
    private byte[] pfx(Holder holder) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", bc);
        store.load(null, null);
        store.setKeyEntry(holder.certCN, holder.encKeys.getPrivate(), PFX_PASSWORD.toCharArray(),
                new Certificate[] {holder.encCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, PFX_PASSWORD.toCharArray());
        return out.toByteArray();
    }

    private static X509Certificate parseCert(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
    }

    private static KeyPair rsaKeys(int bits) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(bits);
        return gen.generateKeyPair();
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** Query parameters, names case-insensitive (the client sends acceptno and acceptNo). */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    /** The text parts of a multipart/form-data body (file parts are kept as Base64). */
    private static Map<String, String> multipart(InputStream in, String contentType) throws IOException {
        Map<String, String> parts = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name, headers.contains("filename=") ? b64(bytes) : new String(bytes, StandardCharsets.UTF_8));
        }
        return parts;
    }
}
