/*
 * Client-side gateway through which the app talks to its mail and certificate server over HTTP.
 * Each public method turns its arguments or a request object into a URL: the App property
 * "server_base_url", then an endpoint path, then encoded query parameters. It sends that URL, with
 * a body for POST calls, through one lazily created HttpHandler and turns the returned JSON, text
 * or stream into a response object or a plain value. Many calls first stamp the request with
 * device data from PhoneInfo. Mail calls run inside doAutoLoginAction: on SessionInvalidException
 * it fetches a fresh random string with getRandom, signs in again through login(String), and
 * repeats the call once. login(String, Cert, String) stores the UserContext in App, and
 * login(String) later reads it back to find the signing certificate. Callers get the single
 * instance from getManager, which replaces the shared context on every call.
 */
package com.tellafen.mail.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.mail.App;
import com.tellafen.mail.LoginActivity;
import com.tellafen.mail.MailBaseActivity;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.server.request.ActivateAccountRequest;
import com.tellafen.mail.server.request.ApplyAuditRequest;
import com.tellafen.mail.server.request.ApplyCertAndUserRequest;
import com.tellafen.mail.server.request.ApplyCertForBindRequest;
import com.tellafen.mail.server.request.AuditRemindRequest;
import com.tellafen.crypto.enroll.server.request.BasicUrlParam;
import com.tellafen.mail.server.request.BindAccountRequest;
import com.tellafen.mail.server.request.BindCertRequest;
import com.tellafen.mail.server.request.BindRequest;
import com.tellafen.mail.server.request.BugReportRequest;
import com.tellafen.mail.server.request.CertDeviceRequest;
import com.tellafen.mail.server.request.CertManagerRequest;
import com.tellafen.mail.server.request.ChangePhoneRequest;
import com.tellafen.mail.server.request.CheckSensitiveWordsRequest;
import com.tellafen.mail.server.request.CheckUserInfoRequest;
import com.tellafen.mail.server.request.CommonLanguageRequest;
import com.tellafen.mail.server.request.DelayCertRequest;
import com.tellafen.mail.server.request.DisableCertRequest;
import com.tellafen.mail.server.request.FeedbackRequest;
import com.tellafen.mail.server.request.GetBackCertRequest;
import com.tellafen.mail.server.request.GetContactsRequest;
import com.tellafen.mail.server.request.GetCryptCertInfoRequest;
import com.tellafen.mail.server.request.GetCryptCertNewRequest;
import com.tellafen.mail.server.request.GetCryptCertRequest;
import com.tellafen.mail.server.request.GetMailInfoRequest;
import com.tellafen.mail.server.request.GetMailRequest;
import com.tellafen.mail.server.request.GetMailStatusRequest;
import com.tellafen.mail.server.request.GetMailTraceRequest;
import com.tellafen.mail.server.request.GetProtectCertRequest;
import com.tellafen.mail.server.request.GetPushEnabledRequest;
import com.tellafen.mail.server.request.GetTemplateRequest;
import com.tellafen.mail.server.request.GetUnlockCodeRequest;
import com.tellafen.mail.server.request.GetUserCertRequest;
import com.tellafen.mail.server.request.GetWebTemplateRequest;
import com.tellafen.mail.server.request.InitRequest;
import com.tellafen.mail.server.request.ListFolderRequest;
import com.tellafen.mail.server.request.ListMailRequest;
import com.tellafen.mail.server.request.LoginRequest;
import com.tellafen.mail.server.request.MailOpRequest;
import com.tellafen.mail.server.request.ProtectCertRequest;
import com.tellafen.mail.server.request.RegistRequest;
import com.tellafen.mail.server.request.RegisterUserRequest;
import com.tellafen.mail.server.request.SendMailRequest;
import com.tellafen.mail.server.request.SetPushEnabledRequest;
import com.tellafen.mail.server.request.SetQuestionRequest;
import com.tellafen.mail.server.request.UpdateCertDeviceRequest;
import com.tellafen.mail.server.request.UrlParam;
import com.tellafen.mail.server.request.VerifyCertRequest;
import com.tellafen.mail.server.response.ActivateAccountResponse;
import com.tellafen.mail.server.response.ApplyAuditResponse;
import com.tellafen.mail.server.response.BindResponse;
import com.tellafen.mail.server.response.CertManagerResponse;
import com.tellafen.mail.server.response.CheckAllowRegeditResponse;
import com.tellafen.mail.server.response.CheckSensitiveWordsResponse;
import com.tellafen.mail.server.response.CommonLanguageResponse;
import com.tellafen.mail.server.response.GetConfigResponse;
import com.tellafen.mail.server.response.GetContactsResponse;
import com.tellafen.mail.server.response.GetCryptCertInfoResponse;
import com.tellafen.mail.server.response.GetCryptCertResponse;
import com.tellafen.mail.server.response.GetMailInfoResponse;
import com.tellafen.mail.server.response.GetMailStatusResponse;
import com.tellafen.mail.server.response.GetMailTraceResponse;
import com.tellafen.mail.server.response.GetProtectCertResponse;
import com.tellafen.mail.server.response.GetServerDraftResponse;
import com.tellafen.mail.server.response.GetSmsEnabledResponse;
import com.tellafen.mail.server.response.GetUnreadMailResponse;
import com.tellafen.mail.server.response.GetUserCertCNResponse;
import com.tellafen.mail.server.response.InitResponse;
import com.tellafen.mail.server.response.ListFolderResponse;
import com.tellafen.mail.server.response.ListMailResponse;
import com.tellafen.mail.server.response.ListTemplateResponse;
import com.tellafen.mail.server.response.ListWebTemplateResponse;
import com.tellafen.mail.server.response.LoginResponse;
import com.tellafen.mail.server.response.NewMailResponse;
import com.tellafen.mail.server.response.ProtectCertResponse;
import com.tellafen.mail.server.response.SendMailResponse;
import com.tellafen.mail.server.response.VerifyCertResponse;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.PhoneInfo;
import com.tellafen.mail.util.StringUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerManager {
    /**
     * The one instance, built when the class loads; the private constructor keeps any other from
     * being made.
     */
    private static ServerManager manager = new ServerManager();
    /**
     * Overwritten by each getManager call, so every method uses the context of the most recent
     * caller. It supplies the base URL, PhoneInfo, the App instance, the PackageManager and
     * startActivity.
     */
    private Context context;
    /**
     * Built in getHandler from whatever context is set at that moment and then reused for the life
     * of the process. A later context change does not reach the handler.
     */
    private HttpHandler handler;

    private ServerManager() {
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Looked up on every call rather than cached, so a change to the App property takes effect on
     * the next request. The application context must be an App, and a context has to be set
     * through getManager or setContext before any request is made.
     */
    public String getBaseUrl() {
        return ((App) context.getApplicationContext()).getProperty("server_base_url");
    }

    public HttpHandler getHandler() {
        // Lazy creation: the first request or shutdown/closeClient call decides which context the
        // handler receives.
        if (handler == null) {
            handler = new HttpHandler(context);
        }

        return handler;
    }

    /**
     * Plain concatenation with no separator added, so every path starts with "/". For example,
     * base "B" and "/login.do" give "B/login.do".
     */
    private String getAbsoluteUrl(String url) {
        String requrl = getBaseUrl() + url;
        return requrl;
    }

    /**
     * Puts urlParam.getParam() directly after the path, so getParam must supply the leading
     * separator itself. The encoding exception it may throw is passed on to the caller.
     */
    private String getAbsoluteUrl(String url, UrlParam urlParam)
            throws UnsupportedEncodingException {
        String requrl = getBaseUrl() + url + urlParam.getParam();
        return requrl;
    }

    private void debug(String msg) {
        // All debug output shares the simple class name as its log tag.
        Log.d(ServerManager.class.getSimpleName(), msg);
    }

    /**
     * Fetches a server-issued random string and keeps a copy in App through setRandomString before
     * returning it. login and registerUser sign this value, and doAutoLoginAction calls this
     * method before each re-login. getString throws if "randomString" is missing from the reply.
     */
    public String getRandom() throws Exception {
        debug("begin to getRandom");
        JSONObject retJSON = (JSONObject) getHandler()
                .doGet(getAbsoluteUrl("/getRandom.do"));

        String random = retJSON.getString("randomString");
        debug("getRandom=" + random);

        App app = (App) context.getApplicationContext();

        app.setRandomString(random);

        return random;
    }

    /**
     * Sends the device ID together with the request's own parameters. Any failure in the GET or in
     * InitResponse.parse is printed and replaced by a new Exception carrying a fixed message that
     * asks the user to check the network. Only the printed stack trace keeps the original cause.
     */
    public InitResponse initEnvironment(InitRequest request) throws Exception {
        debug("begin to checkUpdate");
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setPhoneID(phoneInfo.getImei());

        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/initEnvironment.do")).append(
                request.getParam());

        try {
            JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
            InitResponse response = InitResponse.parse(ret);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("无法连接到服务器，请检测您的网络是否正常");
        }
    }

    /**
     * Resolves an APK id into the download address the server reports in "downloadURL"; getString
     * throws if that field is absent.
     */
    public String getDownloadUrl(String apkId) throws Exception {
        debug("begin to getDownloadUrl");
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("apkID", apkId);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/downloadAPK.do")).append(
                urlParam.getParam());
        JSONObject json = (JSONObject) getHandler().doGet(url.toString());
        return json.getString("downloadURL");
    }

    public List getDownloadFileInfo(String url) throws Exception {
        // Passes the absolute URL straight to the handler and returns its untyped List unchanged.
        // getUserCert uses this as well.
        return getHandler().doGetAttachmentStream(url);
    }

    public void bugReport(BugReportRequest form) throws Exception {
        // The server's reply is discarded, so the caller learns of a problem only if doPost
        // throws.
        getHandler().doPost("bugReport", getAbsoluteUrl("/bugreport.do"),
                form);
    }

    public int checkUserProtected(String userName) throws Exception {
        debug("begin to checkUserRepeated");
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("userName", userName);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/checkUserProtected.do")).append(
                urlParam.getParam());
        // The URL carries only "userName"; the int in "isProtected" is returned as the server sent
        // it, with no mapping.
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
        int isProtected = ret.getInt("isProtected");
        debug("isProtected=" + isProtected);
        return isProtected;
    }

    public GetUserCertCNResponse getUserCertCN(String user) throws Exception {
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("user", user);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getCertIdByUserAction.do")).append(
                urlParam.getParam());
        // GetUserCertCNResponse.parse does all interpretation of the JSON reply.
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
        GetUserCertCNResponse response = GetUserCertCNResponse.parse(ret);
        return response;
    }

    public GetProtectCertResponse getProtectedCert(GetProtectCertRequest request)
            throws Exception {
        debug("begin to getProtectedCert");
        // Sent as a POST whose first argument names the call, unlike protectCert, which posts a
        // prepared form map.
        JSONObject ret = (JSONObject) getHandler().doPost("getProtectedCert",
                getAbsoluteUrl("/getProtectedCert.do"), request);
        GetProtectCertResponse response = GetProtectCertResponse.parse(ret);
        return response;
    }

    public ProtectCertResponse protectCert(ProtectCertRequest request)
            throws Exception {
        debug("begin to getProtectedCert");
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setPhoneID(phoneInfo.getImei());

        int i = 0;

        // Trace: the first failure sets i=1 and sleeps 2000 ms, the second sets i=2 and sleeps
        // 4000 ms, and the third sets i=3 and sleeps 6000 ms. The loop then ends, so a complete
        // failure blocks the calling thread for about 12 seconds before throwing.
        while (i < 3) {
            try {
                JSONObject ret = (JSONObject) getHandler().doPost(
                        getAbsoluteUrl("/protectCert.do"), request.getForm());
                // Uses the doPost overload that takes a URL and the request's getForm() output
                // instead of the named-request form.
                return ProtectCertResponse.parse(ret);
            } catch (NotRetryHttpException e) {
                i++;
                Thread.sleep(i * 2000);
            }
        }
        // Reached only after three NotRetryHttpExceptions; the user-facing message reports a
        // failed certificate upload, and the last HTTP exception is not attached.
        throw new Exception("证书上传失败：服务器连接错误，请重试");
    }

    public List<String> getBackCert(GetBackCertRequest request)
            throws Exception {
        debug("begin to getBackCert");
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setPhoneID(phoneInfo.getImei());
        List<String> certIds = new ArrayList<String>();
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getBackCert.do")).append(
                request.getParam());
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
        JSONArray array = ret.optJSONArray("protectedCerts");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                certIds.add(array.getString(i));
            }
        }
        return certIds;
    }

    public void getValidateCode(String user) throws Exception {
        // Sends the user name with this device's ID and ignores the reply; nothing is returned to
        // the caller.
        debug("begin to getActivateCode");
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("userName", user);
        urlParam.addParam("phoneID", phoneInfo.getImei());
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getValidateCode.do")).append(
                urlParam.getParam());
        getHandler().doGet(url.toString());
    }

    public void checkCertBinded(String certCN, String domain)
            throws Exception {
        debug("begin to checkCertBinded");
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("certCN", certCN);
        urlParam.addParam("domain", domain);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/checkCertBinded.do")).append(
                urlParam.getParam());
        getHandler().doGet(url.toString());
    }

    public int checkUserRepeated(String user) throws Exception {
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("userName", user);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/checkUserRepeated.do")).append(
                urlParam.getParam());
        // getInt requires "isRepeated" in the reply, and the raw int is returned.
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
        int isRepeated = ret.getInt("isRepeated");
        debug("isRepeated=" + isRepeated);
        return isRepeated;
    }

    public void getRegistCode(String phoneNumber) throws Exception {
        // Only the phone number is sent and the response body is ignored.
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("phoneNumber", phoneNumber);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getRegistCode.do")).append(
                urlParam.getParam());
        getHandler().doGet(url.toString());
    }

    public void regist(RegistRequest form) throws Exception {
        // The device ID is written into the caller's form before posting, so the form object is
        // modified as a side effect.
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        form.setPhoneID(phoneInfo.getImei());

        getHandler().doPost("regist", getAbsoluteUrl("/regist.do"), form);
    }

    public String getBindCode(String email) throws Exception {
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("email", email);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getBindCode.do")).append(
                urlParam.getParam());
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
        // Returns the "phoneNumber" field of the reply, and getString throws if that field is
        // absent.
        return ret.getString("phoneNumber");
    }

    public BindResponse bind(BindRequest form) throws Exception {
        // BindResponse.parse interprets the POST reply.
        JSONObject ret = (JSONObject) getHandler().doPost("bind",
                getAbsoluteUrl("/bind.do"), form);
        BindResponse response = BindResponse.parse(ret);
        return response;
    }

    public String bindCert(BindCertRequest form) throws Exception {
        // Device ID and model are taken from PhoneInfo. The e-mail address in the reply's "email"
        // field is returned, and getString throws if it is missing.
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        form.setDeviceID(phoneInfo.getImei());
        form.setDeviceModel(phoneInfo.getMobiletype());

        JSONObject ret = (JSONObject) getHandler().doPost("bindCert",
                getAbsoluteUrl("/bindCert.do"), form);
        return ret.getString("email");
    }

    public void disableCert(DisableCertRequest form) throws Exception {
        // Fire-and-forget POST; no part of the reply is read.
        getHandler().doPost("disableCert", getAbsoluteUrl("/disableCert.do"),
                form);
    }

    public void setQuestion(SetQuestionRequest form) throws Exception {
        // Fire-and-forget POST; no part of the reply is read.
        getHandler().doPost("setQuestion",
                getAbsoluteUrl("/setQuestion.do"), form);
    }

    public String getUnlockCode(GetUnlockCodeRequest request) throws Exception {
        // optString gives "" rather than null when the reply has no "question", so callers test
        // for an empty string.
        JSONObject ret = (JSONObject) getHandler().doPost("getUnlockCode",
                getAbsoluteUrl("/getUnlockCode.do"), request);
        return ret.optString("question");
    }

    public void unlockCert(String checkCode, String answer) throws Exception {
        // checkCode is always sent. "answer" is added only when it is neither null nor empty, so a
        // blank answer sends checkCode alone.
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("checkCode", checkCode);

        if (!StringUtil.isNullOrEmpty(answer)) {
            urlParam.addParam("answer", answer);
        }
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/unlockCert.do")).append(
                urlParam.getParam());
        getHandler().doGet(url.toString());
    }

    public String getBindCodeByPhone(String phoneNumber, String answer) throws Exception {
        // Unlike unlockCert, "answer" is added without any empty check.
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("phoneNumber", phoneNumber);
        urlParam.addParam("answer", answer);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getBindCodeByPhone.do")).append(
                urlParam.getParam());
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());

        // Returns null when the handler returned no JSON and "" when the reply lacks "question".
        return ret != null ? ret.optString("question") : null;
    }

    public String checkUserInfo(CheckUserInfoRequest request) throws Exception {
        // The request object builds its own query string through getParam.
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/checkUserInfo.do")).append(
                request.getParam());
        // Returns "question" from the reply, or "" when the field is absent.
        return ((JSONObject) getHandler().doGet(url.toString()))
                .optString("question");
    }

    public void changePhone(ChangePhoneRequest request) throws Exception {
        // POST whose reply is discarded.
        getHandler().doPost("changePhone", getAbsoluteUrl("/changePhone.do"),
                request);
    }

    public void bindAccount(BindAccountRequest form) throws Exception {
        // Sets the device ID on the caller's form, then posts it and discards the reply.
        debug("begin to bindAccount");
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        form.setPhoneID(phoneInfo.getImei());

        getHandler().doPost("bindAccount", getAbsoluteUrl("/bindAccount.do"),
                form);
    }

    public ActivateAccountResponse activateAccount(ActivateAccountRequest request)
            throws Exception {
        debug("begin to activiteAccount");
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setPhoneID(phoneInfo.getImei());

        StringBuffer url = new StringBuffer();
        // Endpoint path used exactly as the server expects it.
        url.append(getAbsoluteUrl("/activiteAccount.do")).append(
                request.getParam());

        ActivateAccountResponse response = null;

        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());

        if (ret != null)
            response = ActivateAccountResponse.parse(ret);

        return response;
    }

    public String applyCertForBind(ApplyCertForBindRequest request)
            throws Exception {
        debug("begin to applyCertForBind");
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setPhoneID(phoneInfo.getImei());

        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/applyCertForBind.do")).append(
                request.getParam());
        return ((JSONObject) getHandler().doGet(url.toString()))
                .getString("cryptUserName");
    }

    public String getUnitInfo(String unitId) throws Exception {
        // Looks up a unit by id and returns only its "unitName" field.
        debug("begin to getUnitInfo");
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("unitId", unitId);
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getUnitInfo.do")).append(
                urlParam.getParam());
        return ((JSONObject) getHandler().doGet(url.toString()))
                .getString("unitName");
    }

    public void applyCertAndUser(ApplyCertAndUserRequest form) throws Exception {
        // Sets the device ID on the caller's form, then posts it; nothing from the reply is
        // returned.
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        form.setPhoneID(phoneInfo.getImei());

        getHandler().doPost("applyCertAndUser",
                getAbsoluteUrl("/applyCertAndUser.do"), form);
    }

    public void delayCert(DelayCertRequest request) throws Exception {
        // Uses the URL-plus-form-map POST overload, the same form protectCert uses, but with no
        // retry; the reply is ignored.
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setPhoneID(phoneInfo.getImei());

        getHandler().doPost(getAbsoluteUrl("/delayCert.do"), request.getForm());

    }

    public void auditRemind(String unitName, String remindContent)
            throws Exception {
        AuditRemindRequest form = new AuditRemindRequest();
        form.setUnitName(unitName);
        form.setRemindContent(remindContent);

        getHandler().doPost("auditRemind", getAbsoluteUrl("/auditRemind.do"),
                form);
    }

    public ApplyAuditResponse getApplyAudit(ApplyAuditRequest request)
            throws Exception {
        debug("begin to getApplyAudit");
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setPhoneID(phoneInfo.getImei());
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getApplyAudit.do")).append(
                request.getParam());
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
        return ApplyAuditResponse.parse(ret);
    }

    public List getUserCert(GetUserCertRequest request) throws Exception {
        // The certificate arrives through the attachment download path rather than as JSON, so the
        // raw List that getDownloadFileInfo gives is returned.
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setPhoneID(phoneInfo.getImei());
        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getUserCert.do")).append(
                request.getParam());
        return getDownloadFileInfo(url.toString());
    }

    public CheckAllowRegeditResponse checkAllowRegedit(String unitId) throws Exception {
        // Single "unitId" parameter; CheckAllowRegeditResponse.parse interprets the reply.
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("unitId", unitId);

        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/checkAllowRegedit.do")).append(
                urlParam.getParam());
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
        CheckAllowRegeditResponse response = CheckAllowRegeditResponse
                .parse(ret);
        return response;
    }

    public NewMailResponse checkNewMail(String username) throws Exception {
        // Only the user name is sent; NewMailResponse.parse interprets the reply.
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("username", username);

        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/checkNewMail.do")).append(
                urlParam.getParam());
        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
        NewMailResponse response = NewMailResponse.parse(ret);
        return response;
    }

    /**
     * All names travel in one "certCN" parameter joined by StringUtil.getArrayString. The result
     * is null when the reply has no "root" array. Each entry maps its certCN to that entry's
     * domain list, or to null when "domain" is absent or empty. A repeated certCN keeps the later
     * entry. Example: root [{certCN:"A",domain:["x","y"]},{certCN:"B",domain:[]}] gives {A:[x,y],
     * B:null}.
     */
    public Map<String, List<String>> getDomainByCertCN(String[] certCNs) throws Exception {
        BasicUrlParam urlParam = new BasicUrlParam();
        urlParam.addParam("certCN", StringUtil.getArrayString(certCNs));

        StringBuffer url = new StringBuffer();
        url.append(getAbsoluteUrl("/getDomainByCertCN.do")).append(
                urlParam.getParam());
        JSONArray ret = ((JSONObject) getHandler().doGet(url.toString()))
                .optJSONArray("root");
        Map<String, List<String>> result = null;
        if (ret != null) {
            result = new HashMap<String, List<String>>();
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.optJSONObject(i);
                String certCN = obj.getString("certCN");
                List<String> domains = null;
                JSONArray array = obj.optJSONArray("domain");

                if (array != null && array.length() > 0) {
                    domains = new ArrayList<String>();
                    for (int j = 0; j < array.length(); j++) {
                        domains.add(array.getString(j));
                    }
                }

                result.put(certCN, domains);
            }
        }

        return result;
    }

    public LoginResponse login(LoginRequest request) throws Exception {
        // Only sends and parses; the caller decides what the returned state means.
        JSONObject ret = (JSONObject) getHandler().doPost("login",
                getAbsoluteUrl("/login.do"), request);
        LoginResponse response = LoginResponse.parse(ret);
        return response;
    }

    /**
     * Re-login entry used by doAutoLoginAction. When App still holds a UserContext with a signing
     * certificate, it signs randomString again with that certificate and the App's domain.
     * Otherwise it opens LoginActivity, calls selectSignCert(false) and ignores its result. In
     * that case it returns without throwing, so doAutoLoginAction goes on to its retry.
     */
    public void login(String randomString) throws Exception {
        ProviderManager providerManager = ProviderManager.Factory
                .getInstance(context);
        App app = (App) context.getApplicationContext();
        UserContext uc = app.getUserContext();
        String domain = app.getDomain();

        if (uc != null && uc.getSignCert() != null) {
            Cert signCert = uc.getSignCert();

            login(randomString, signCert, domain);
        } else {
            // No signing certificate in the session: return to the login screen
            Intent intent = new Intent(context, LoginActivity.class);
            // CLEAR_TOP lets an existing LoginActivity in the task come to the front instead of
            // stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Android requires NEW_TASK when an activity is started from a context that is not an
            // Activity, such as a service or the application.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);

            providerManager.selectSignCert(false);
        }
    }

    public void updateCertDevice(String certCN, String vcode) throws Exception {
        // Ties the certificate to this device by sending its ID and model with the verification
        // code; the reply is not read.
        UpdateCertDeviceRequest form = new UpdateCertDeviceRequest();
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        form.setCertCN(certCN);
        form.setCheckCode(vcode);
        form.setDeviceID(phoneInfo.getImei());
        form.setDeviceModel(phoneInfo.getMobiletype());
        getHandler().doPost("updateCertDevice",
                getAbsoluteUrl("/updateCertDevice.do"), form);
    }

    public JSONObject checkCertDevice(String certCN, String domain) throws Exception {
        // Sends the certificate name, domain and device data with the token saved under
        // "userTokenId" in the "config" preferences. The raw JSON reply is returned for the caller
        // to interpret.
        CertDeviceRequest form = new CertDeviceRequest();
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        form.setUserCert(certCN);
        form.setDomain(domain);
        form.setUserPhoneID(phoneInfo.getImei());
        form.setDeviceType(phoneInfo.getMobiletype());
        form.setUserTokenID(ConfigUtil.getString(this.context, "config", "userTokenId"));
        JSONObject result = (JSONObject) getHandler().doPost("checkCertDevice",
                getAbsoluteUrl("/checkCertDevice.do"), form);

        return result;
    }

    public boolean bindCertDevice(String certCN, String requestBind)
            throws Exception {
        CertDeviceRequest form = new CertDeviceRequest();
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        form.setUserCert(certCN);
        form.setUserPhoneID(phoneInfo.getImei());
        form.setDeviceType(phoneInfo.getMobiletype());
        form.setUserTokenID(ConfigUtil.getString(this.context, "config", "userTokenId"));
        form.setRequestBind(requestBind);

        JSONObject ret = (JSONObject) getHandler().doPost("bindCertDevice",
                getAbsoluteUrl("/bindCertDevice.do"), form);
        return ret.getBoolean("result");
    }

    // Unbinds the certificate by posting an empty token
    public void unbindCertDevice(String certCN)
            throws Exception {
        CertDeviceRequest form = new CertDeviceRequest();
        // Sent under the same endpoint and name as bindCertDevice. Only the blank token and the
        // missing requestBind set this request apart, and the reply is ignored.
        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        form.setUserCert(certCN);
        form.setUserPhoneID(phoneInfo.getImei());
        form.setDeviceType(phoneInfo.getMobiletype());
        form.setUserTokenID("");

        getHandler().doPost("bindCertDevice",
                getAbsoluteUrl("/bindCertDevice.do"), form);
    }

    /**
     * Full sign-in. It signs the server random with the certificate, collects the device and app
     * details, posts the LoginRequest, and on state "0" replaces the App's UserContext with a new
     * one built from the reply. Any other state throws before App is touched, so the previous
     * session data stays in place.
     */
    public void login(String randomString, Cert signCert, String domain)
            throws Exception {
        debug("begin to login server");

        // The signature covers randomString's bytes in the platform default charset, so the server
        // can check it only against the random it issued through getRandom.
        String signature = signCert.createSigner("SHA1WithRSA").signB64(
                randomString.getBytes());
        String signCertStr = signCert.getCertB64();
        String cryptCertStr = "";
        Cert cryptCert = null;
        // Any failure reading encryption slot 0 of the device, such as a single-certificate setup,
        // leaves cryptCertStr as "" and cryptCert as null. The login then goes ahead with the
        // signing certificate alone.
        try {
            cryptCert = signCert.getContainer().getDevice()
                    .getEncryptCert(0);
            cryptCertStr = cryptCert.getCertB64();
        } catch (Exception e) {
            Log.d(ServerManager.class.toString(), "单证书没有加密证书");
        }
        // The key type sent is the name the device reports in its device info.
        String keyType = signCert.getContainer().getDevice()
                .getDeviceInfo().getDeviceName();
        int version = signCert.getContainer().getDevice()
                .getKeystoreVersion();
        PhoneInfo info = PhoneInfo.get(context);
        String apkVersion = null;
        PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, apkVersion stays null and is sent as null.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            apkVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setSignCert(signCertStr);
        loginRequest.setSignature(signature);
        loginRequest.setCryptCert(cryptCertStr);
        loginRequest.setDeviceType(info.getMobiletype());
        loginRequest.setKeyType(keyType);
        loginRequest.setPlatform(info.getOsversion());
        loginRequest.setApkVersion(apkVersion);
        // The int keystore version is sent as its decimal string, for example 3 becomes "3".
        loginRequest.setKeystoreVersion(version + "");
        loginRequest.setDomain(domain);
        LoginResponse loginResponse = login(loginRequest);

        // Only the exact string "0" passes; any other value, including a null state, raises the
        // no-permission exception.
        if (!"0".equals(loginResponse.getState()))
            throw new Exception("您还没有权限！");

        App appliction = (App) context.getApplicationContext();

        // A fresh UserContext holds the reply's identity fields plus both certificates; cryptCert
        // may be null. login(String) later reads signCert back from it.
        UserContext uc = new UserContext();
        uc.setName(loginResponse.getName());
        uc.setUser(loginResponse.getUser());
        uc.setEmail(loginResponse.getEmail());
        uc.setLastLoginDate(loginResponse.getLastLoginDate());
        uc.setSignCert(signCert);
        uc.setCryptCert(cryptCert);
        uc.setUnitId(loginResponse.getUnitId());
        appliction.setUserContext(uc);

        debug("login server success, user:" + uc.getUser());
    }

    public void registerUser(RegisterUserRequest request) throws Exception {
        // The POST's first argument is the call name the handler receives. The reply is ignored,
        // and the success message is logged only if doPost returns normally.
        debug("begin registe user:" + request.getUser());
        getHandler().doPost("regiseerUser",
                getAbsoluteUrl("/mail/register.do"), request);

        debug("registe user " + request.getUser() + " success");
    }

    public void registerUser(String user, String random) throws Exception {
        // Chooses the signing certificate through ProviderManager with selectSignCert(false), then
        // registers with it.
        ProviderManager providerManager = ProviderManager.Factory
                .getInstance(context);
        Cert signCert = providerManager.selectSignCert(false);

        registerUser(user, random, signCert);
    }

    /**
     * Builds a registration much like login(String, Cert, String), but the encryption certificate
     * comes from the container's getCert(false) rather than the device's slot 0. No APK or
     * keystore version is sent.
     */
    public void registerUser(String user, String random, Cert signCert)
            throws Exception {
        String signature = signCert.createSigner("SHA1WithRSA").signB64(
                random.getBytes());
        String signCertStr = signCert.getCertB64();
        String cryptCertStr = "";
        try {
            // As in login, any failure here leaves cryptCertStr as "" so that single-certificate
            // setups can still register.
            Cert cryptCert = signCert.getContainer().getCert(false);
            cryptCertStr = cryptCert.getCertB64();
        } catch (Exception e) {
            Log.d(ServerManager.class.toString(), "单证书没有加密证书");
        }
        String keyType = signCert.getContainer().getDevice()
                .getDeviceInfo().getDeviceName();
        PhoneInfo info = PhoneInfo.get(context);

        RegisterUserRequest request = new RegisterUserRequest();
        request.setUser(user);
        request.setSignCert(signCertStr);
        request.setSignature(signature);
        request.setCryptCert(cryptCertStr);
        request.setDeviceType(info.getMobiletype());
        request.setKeyType(keyType);
        request.setPlatform(info.getOsversion());

        registerUser(request);
    }

    public void registerUser(String user, String phoneNumber,
                             String random, Cert signCert) throws Exception {
        String signature = signCert.createSigner("SHA1WithRSA").signB64(
                random.getBytes());
        String signCertStr = signCert.getCertB64();
        String cryptCertStr = "";
        try {
            Cert cryptCert = signCert.getContainer().getCert(false);
            cryptCertStr = cryptCert.getCertB64();
        } catch (Exception e) {
            Log.d(ServerManager.class.toString(), "单证书没有加密证书");
        }
        String keyType = signCert.getContainer().getDevice()
                .getDeviceInfo().getDeviceName();
        PhoneInfo info = PhoneInfo.get(context);

        RegisterUserRequest request = new RegisterUserRequest();
        request.setUser(user);
        request.setPhoneNumber(phoneNumber);
        request.setSignCert(signCertStr);
        request.setSignature(signature);
        request.setCryptCert(cryptCertStr);
        request.setDeviceType(info.getMobiletype());
        request.setKeyType(keyType);
        request.setPlatform(info.getOsversion());

        registerUser(request);
    }

    public void logout() throws Exception {
        // The UserContext is cleared only after the GET returns. If the server call throws, the
        // local session data is kept.
        getHandler().doGet(getAbsoluteUrl("/logout.do"));

        debug("logout from server");
        ((App) context.getApplicationContext()).setUserContext(null);
    }

    /**
     * One server call wrapped so that doAutoLoginAction can run it again. doAction may be invoked
     * twice with the same request object, so implementations must tolerate a second run on an
     * already-used request.
     */
    interface AutoLoginAction<Request, Response> {
        Response doAction(final Request request) throws Exception;
    }

    // Runs the action; on an invalid session logs in again and retries once
    private <Request, Response> Response doAutoLoginAction(
            String actionName, AutoLoginAction<Request, Response> action,
            Request request) throws Exception {
        Response result;

        try {
            debug("begin to " + actionName);
            // The first attempt. Any exception other than SessionInvalidException propagates
            // unchanged.
            result = action.doAction(request);
            debug("end " + actionName + " success");
        } catch (SessionInvalidException e) {
            debug("call server " + actionName
                    + " with sessioInvalidException, retry it");
            // A fresh random is needed because login signs it; getRandom also stores it in App.
            String randomString = getRandom();
            login(randomString);
            debug("begin redo action: " + actionName);
            // The second attempt is not guarded, so another SessionInvalidException or any other
            // failure propagates to the caller. Exceptions from getRandom or login also propagate
            // and the action is not retried.
            result = action.doAction(request);
            debug("redo action " + actionName + " success");
        }
        return result;
    }

    public void sendFeedback(FeedbackRequest request) throws Exception {
        // The version name comes from the installed package; NameNotFoundException propagates if
        // the lookup fails. Device and platform fields are filled before the action, so a retry
        // sends the same values.
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        request.setPackageVersion(pi.versionName);

        PhoneInfo phoneInfo = PhoneInfo.get(this.context);
        request.setDeviceType(phoneInfo.getMobiletype());
        request.setPlatform(phoneInfo.getOsversion());

        doAutoLoginAction("sendFeedback",
                new AutoLoginAction<FeedbackRequest, Void>() {
                    public Void doAction(FeedbackRequest request)
                            throws Exception {
                        getHandler().doPost("sendFeedback",
                                getAbsoluteUrl("/feedback.do"), request);
                        return null;
                    }
                }, request);
    }

    public SendMailResponse sendMail(SendMailRequest form) throws Exception {
        // Posts the request's form map. A session-expired failure retries the same form after
        // re-login, so the mail may go out twice only if the first POST was carried out on the
        // server side and still raised the exception.
        return doAutoLoginAction("sendMail",
                new AutoLoginAction<SendMailRequest, SendMailResponse>() {
                    public SendMailResponse doAction(SendMailRequest form)
                            throws Exception {
                        JSONObject ret = (JSONObject) getHandler().doPost(
                                getAbsoluteUrl("/mail/sendMail.do"),
                                form.getForm());
                        return SendMailResponse.parse(ret);
                    }
                }, form);
    }

    public ListMailResponse listMail(ListMailRequest request) throws Exception {
        // The request itself serves as the UrlParam, so its fields become the query string.
        return doAutoLoginAction("listMail",
                new AutoLoginAction<ListMailRequest, ListMailResponse>() {
                    public ListMailResponse doAction(ListMailRequest request)
                            throws Exception {

                        JSONObject ret = (JSONObject) getHandler().doGet(
                                getAbsoluteUrl("/mail/listMail.do", request));
                        return ListMailResponse.parse(ret);
                    }
                }, request);
    }

    public ListFolderResponse listFolder(ListFolderRequest request)
            throws Exception {
        return doAutoLoginAction("listFolder",
                new AutoLoginAction<ListFolderRequest, ListFolderResponse>() {
                    public ListFolderResponse doAction(
                            ListFolderRequest request) throws Exception {

                        JSONObject ret = (JSONObject) getHandler()
                                .doGet(getAbsoluteUrl("/mail/listFolder.do",
                                        request));
                        return ListFolderResponse.parse(ret);
                    }
                }, request);
    }

    public void mailOp(MailOpRequest form) throws Exception {
        doAutoLoginAction("mailOp",
                new AutoLoginAction<MailOpRequest, Void>() {
                    public Void doAction(MailOpRequest request)
                            throws Exception {
                        getHandler().doPost("mailOp",
                                getAbsoluteUrl("/mail/mailOp.do"), request);
                        return null;
                    }
                }, form);
    }

    public GetContactsResponse getContacts(GetContactsRequest request)
            throws Exception {
        return doAutoLoginAction("getContacts",
                new AutoLoginAction<GetContactsRequest, GetContactsResponse>() {
                    public GetContactsResponse doAction(
                            GetContactsRequest request) throws Exception {
                        return GetContactsResponse
                                .parse(getHandler().doGetString(
                                        getAbsoluteUrl("/mail/getContacts.do",
                                                request)));
                    }
                }, request);
    }

    public GetCryptCertInfoResponse getCryptCertInfo(
            GetCryptCertInfoRequest request) throws Exception {
        return doAutoLoginAction(
                "getCryptCertInfo",
                new AutoLoginAction<GetCryptCertInfoRequest, GetCryptCertInfoResponse>() {
                    public GetCryptCertInfoResponse doAction(
                            GetCryptCertInfoRequest request) throws Exception {
                        JSONArray ret = (JSONArray) getHandler().doGet(
                                getAbsoluteUrl("/mail/getCryptCertInfo.do",
                                        request));
                        return GetCryptCertInfoResponse.parse(ret);
                    }
                }, request);
    }

    public GetCryptCertResponse getCryptCert(GetCryptCertRequest request)
            throws Exception {
        return doAutoLoginAction("getCryptCert",
                new AutoLoginAction<GetCryptCertRequest, GetCryptCertResponse>() {
                    public GetCryptCertResponse doAction(
                            GetCryptCertRequest request) throws Exception {
                        JSONArray ret = (JSONArray) getHandler().doGet(
                                getAbsoluteUrl("/mail/getCryptCert.do",
                                        request));
                        return GetCryptCertResponse.parse(ret);
                    }
                }, request);
    }

    public GetCryptCertResponse getCryptCertNew(GetCryptCertNewRequest request)
            throws Exception {
        return doAutoLoginAction("getCryptCertNew",
                new AutoLoginAction<GetCryptCertNewRequest, GetCryptCertResponse>() {
                    public GetCryptCertResponse doAction(
                            GetCryptCertNewRequest request) throws Exception {
                        JSONArray ret = (JSONArray) getHandler().doGet(
                                getAbsoluteUrl("/mail/getCryptCertNew.do",
                                        request));
                        return GetCryptCertResponse.parse(ret);
                    }
                }, request);
    }

    public ListTemplateResponse listTemplate() throws Exception {
        // No request is needed, so null is passed and the Void parameter goes unused.
        return doAutoLoginAction("listTemplate",
                new AutoLoginAction<Void, ListTemplateResponse>() {
                    public ListTemplateResponse doAction(Void v)
                            throws Exception {

                        JSONArray ret = (JSONArray) getHandler().doGet(
                                getAbsoluteUrl("/mail/listTemplate.do"));
                        return ListTemplateResponse.parse(ret);
                    }
                }, null);
    }

    public ListWebTemplateResponse listWebTemplate() throws Exception {
        // Same as listTemplate for the web template list endpoint.
        return doAutoLoginAction("listWebTemplate",
                new AutoLoginAction<Void, ListWebTemplateResponse>() {
                    public ListWebTemplateResponse doAction(Void v)
                            throws Exception {

                        JSONArray ret = (JSONArray) getHandler().doGet(
                                getAbsoluteUrl("/mail/listWebTemplate.do"));
                        return ListWebTemplateResponse.parse(ret);
                    }
                }, null);
    }

    public InputStream getTemplate(
            GetTemplateRequest request) throws Exception {
        return doAutoLoginAction("getTemplate",
                new AutoLoginAction<GetTemplateRequest, InputStream>() {
                    public InputStream doAction(GetTemplateRequest request)
                            throws Exception {
                        return getHandler().doGetStream(
                                getAbsoluteUrl("/mail/getTemplate.do", request));
                    }
                }, request);
    }

    public InputStream getWebTemplate(
            GetWebTemplateRequest request) throws Exception {
        return doAutoLoginAction("getWebTemplate",
                new AutoLoginAction<GetWebTemplateRequest, InputStream>() {
                    public InputStream doAction(GetWebTemplateRequest request)
                            throws Exception {
                        return getHandler().doGetStream(
                                getAbsoluteUrl("/mail/getWebTemplate.do", request));
                    }
                }, request);
    }

    public GetMailInfoResponse GetMailInfo(GetMailInfoRequest request)
            throws Exception {
        return doAutoLoginAction("getMailInfo",
                new AutoLoginAction<GetMailInfoRequest, GetMailInfoResponse>() {
                    public GetMailInfoResponse doAction(
                            GetMailInfoRequest request) throws Exception {
                        JSONObject ret = (JSONObject) getHandler().doGet(
                                getAbsoluteUrl("/mail/getMailInfo.do", request));
                        return GetMailInfoResponse.parse(ret);
                    }
                }, request);
    }

    public VerifyCertResponse verifyCert(VerifyCertRequest request)
            throws Exception {
        return doAutoLoginAction("VerifyCert",
                new AutoLoginAction<VerifyCertRequest, VerifyCertResponse>() {
                    public VerifyCertResponse doAction(VerifyCertRequest request)
                            throws Exception {
                        JSONObject ret = (JSONObject) getHandler().doGet(
                                getAbsoluteUrl("/mail/verifyCert.do", request));
                        return VerifyCertResponse.parse(ret);
                    }
                }, request);
    }

    public InputStream GetMail(GetMailRequest request) throws Exception {
        // Returns the raw mail stream unread; the caller reads it.
        return doAutoLoginAction("getMail",
                new AutoLoginAction<GetMailRequest, InputStream>() {
                    public InputStream doAction(GetMailRequest request)
                            throws Exception {

                        return getHandler().doGetStream(
                                getAbsoluteUrl("/mail/getMail.do", request));
                    }
                }, request);
    }

    public InputStream GetDraft(GetMailRequest request) throws Exception {
        // Opens the draft endpoint and returns the stream unread, leaving parsing to the caller,
        // unlike GetServerDraft.
        return doAutoLoginAction("getDraft",
                new AutoLoginAction<GetMailRequest, InputStream>() {
                    public InputStream doAction(GetMailRequest request)
                            throws Exception {

                        return getHandler().doGetStream(
                                getAbsoluteUrl("/mail/getDraft.do", request));
                    }
                }, request);
    }

    public DraftInfo GetServerDraft(GetMailRequest request) throws Exception {
        // Reads the same draft endpoint as GetDraft but parses inside the action, passing the
        // context and the request's id. A retry therefore repeats both the download and the parse.
        return doAutoLoginAction("getServerDraft",
                new AutoLoginAction<GetMailRequest, DraftInfo>() {
                    public DraftInfo doAction(GetMailRequest request)
                            throws Exception {

                        InputStream in = getHandler().doGetStream(
                                getAbsoluteUrl("/mail/getDraft.do", request));
                        return GetServerDraftResponse.parse(in, context,
                                request.getId());
                    }
                }, request);
    }

    public List GetAttachment(GetMailRequest request) throws Exception {
        // Hits the same getMail endpoint as GetMail but through the attachment download path, and
        // logs under the name "getMail".
        return doAutoLoginAction("getMail",
                new AutoLoginAction<GetMailRequest, List>() {
                    public List doAction(GetMailRequest request)
                            throws Exception {

                        return getHandler().doGetAttachmentStream(
                                getAbsoluteUrl("/mail/getMail.do", request));
                    }
                }, request);
    }

    public GetConfigResponse getConfig() throws Exception {
        // Not wrapped in doAutoLoginAction, so a SessionInvalidException reaches the caller with
        // no re-login.
        JSONObject ret = (JSONObject) getHandler().doGet(
                getAbsoluteUrl("/mail/getConfig.do"));

        return GetConfigResponse.parse(ret);
    }

    public GetMailStatusResponse GetMailStatus(GetMailStatusRequest request)
            throws Exception {
        return doAutoLoginAction("getMailStatus",
                new AutoLoginAction<GetMailStatusRequest, GetMailStatusResponse>() {
                    public GetMailStatusResponse doAction(
                            GetMailStatusRequest request) throws Exception {
                        JSONArray ret = (JSONArray) getHandler().doGet(
                                getAbsoluteUrl("/mail/getMailStatus.do",
                                        request));
                        return GetMailStatusResponse.parse(ret);
                    }
                }, request);
    }

    public GetUnreadMailResponse GetUnreadMail() throws Exception {
        // No request parameters; the reply must be a JSON array.
        return doAutoLoginAction("getUnreadMail",
                new AutoLoginAction<Void, GetUnreadMailResponse>() {
                    public GetUnreadMailResponse doAction(Void v)
                            throws Exception {

                        JSONArray ret = (JSONArray) getHandler().doGet(
                                getAbsoluteUrl("/mail/getUnreadMail.do"));
                        return GetUnreadMailResponse.parse(ret);
                    }
                }, null);

    }

    public GetSmsEnabledResponse GetSmsEnabled() throws Exception {
        // No request parameters; the reply is a JSON object parsed into a GetSmsEnabledResponse.
        return doAutoLoginAction("getSmsEnabled",
                new AutoLoginAction<Void, GetSmsEnabledResponse>() {
                    public GetSmsEnabledResponse doAction(Void v)
                            throws Exception {

                        JSONObject ret = (JSONObject) getHandler().doGet(
                                getAbsoluteUrl("/mail/getSmsEnabled.do"));
                        return GetSmsEnabledResponse.parse(ret);
                    }
                }, null);
    }

    public String GetImageSign() throws Exception {
        // Path has no "/mail" prefix. Returns null when the handler yields nothing, and "" when
        // "imgUrl" is absent.
        return doAutoLoginAction("getImageSign",
                new AutoLoginAction<Void, String>() {
                    public String doAction(Void v) throws Exception {
                        Object ret = getHandler().doGet(
                                getAbsoluteUrl("/getImageSign.do"));
                        return ret != null ? ((JSONObject) ret)
                                .optString("imgUrl") : null;
                    }
                }, null);
    }

    public Integer GetPushEnabled(GetPushEnabledRequest request)
            throws Exception {
        return doAutoLoginAction("GetPushEnabled",
                new AutoLoginAction<GetPushEnabledRequest, Integer>() {
                    public Integer doAction(GetPushEnabledRequest request)
                            throws Exception {
                        Object ret = getHandler().doGet(
                                getAbsoluteUrl("/getPushEnabled.do", request));
                        return (Integer) ret;
                    }
                }, request);
    }

    public void SetPushEnabled(SetPushEnabledRequest request) throws Exception {
        // POST with no result; the reply is discarded.
        doAutoLoginAction("SetPushEnabled",
                new AutoLoginAction<SetPushEnabledRequest, Void>() {
                    public Void doAction(SetPushEnabledRequest request)
                            throws Exception {
                        getHandler().doPost("SetPushEnabled",
                                getAbsoluteUrl("/setPushEnabled.do"), request);
                        return null;
                    }
                }, request);
    }

    public CheckSensitiveWordsResponse CheckSensitiveWords(
            CheckSensitiveWordsRequest request) throws Exception {
        return doAutoLoginAction(
                "checkSensitiveWords",
                new AutoLoginAction<CheckSensitiveWordsRequest, CheckSensitiveWordsResponse>() {
                    public CheckSensitiveWordsResponse doAction(
                            CheckSensitiveWordsRequest request) throws Exception {
                        StringBuffer url = new StringBuffer();
                        url.append(
                                getAbsoluteUrl("/mail/checkSensitiveWords.do"))
                                .append(request.getParam());

                        JSONObject ret = (JSONObject) getHandler().doGet(url.toString());
                        return CheckSensitiveWordsResponse.parse(ret);
                    }
                }, request);
    }

    public CommonLanguageResponse listCommonLanguage(CommonLanguageRequest request) throws Exception {
        // List, add and delete all post the same endpoint under the same name, so whatever tells
        // the operations apart must be carried in the request's fields. Only this variant parses
        // the reply.
        return doAutoLoginAction("commonLanguageM",
                new AutoLoginAction<CommonLanguageRequest, CommonLanguageResponse>() {
                    public CommonLanguageResponse doAction(CommonLanguageRequest request)
                            throws Exception {
                        JSONObject ret = (JSONObject) getHandler().doPost("commonLanguageM",
                                getAbsoluteUrl("/commonLanguageM.do"),
                                request);
                        return CommonLanguageResponse.parse(ret);
                    }
                }, request);
    }


    public void addCommonLanguage(CommonLanguageRequest request) throws Exception {
        // Same endpoint as listCommonLanguage; the reply is discarded.
        doAutoLoginAction("commonLanguageM",
                new AutoLoginAction<CommonLanguageRequest, Void>() {
                    public Void doAction(CommonLanguageRequest request)
                            throws Exception {
                        getHandler().doPost("commonLanguageM",
                                getAbsoluteUrl("/commonLanguageM.do"),
                                request);
                        return null;
                    }
                }, request);
    }

    public GetMailTraceResponse getMailTrace(GetMailTraceRequest request) throws Exception {
        // Mail trace comes from the displayPathM endpoint, which sits outside the "/mail" path
        // prefix.
        return doAutoLoginAction("displayPathM",
                new AutoLoginAction<GetMailTraceRequest, GetMailTraceResponse>() {
                    public GetMailTraceResponse doAction(GetMailTraceRequest request)
                            throws Exception {
                        JSONObject ret = (JSONObject) getHandler()
                                .doGet(getAbsoluteUrl("/displayPathM.do", request));
                        return GetMailTraceResponse.parse(ret);
                    }
                }, request);
    }

    public void deleteCommonLanguage(CommonLanguageRequest request) throws Exception {
        // Same endpoint as list and add; only the request's contents select deletion.
        doAutoLoginAction("commonLanguageM",
                new AutoLoginAction<CommonLanguageRequest, Void>() {
                    public Void doAction(CommonLanguageRequest request)
                            throws Exception {
                        getHandler().doPost("commonLanguageM",
                                getAbsoluteUrl("/commonLanguageM.do"),
                                request);
                        return null;
                    }
                }, request);
    }


    public String getOnlineVCode() throws Exception {
        // Not auto-login wrapped. getString throws if the reply has no "vcode".
        debug("begin to getOnlineVCode");
        JSONObject ret = (JSONObject) getHandler().doGet(
                getAbsoluteUrl("/getOnlineVCode.do"));

        String vcode = ret.getString("vcode");
        debug("vcode=" + vcode);

        return vcode;
    }

    public CertManagerResponse certManager(CertManagerRequest request) throws Exception {
        // The op value is read on each attempt, so a retry after re-login takes the same branch.
        return doAutoLoginAction("certManager",
                new AutoLoginAction<CertManagerRequest, CertManagerResponse> (){
                    @Override
                    public CertManagerResponse doAction(CertManagerRequest request) throws Exception {
                        // Only op 1 returns a parsed response
                        if (request.getOp() == 1) {
                            JSONObject ret = (JSONObject) getHandler()
                                    .doGet(getAbsoluteUrl("/certManager.do", request));
                            return CertManagerResponse.parse(ret);
                        }
                        else {
                            // For any op other than 1 the request is still sent, but the reply is
                            // thrown away and the method returns null.
                            getHandler().doGet(getAbsoluteUrl("/certManager.do", request));
                        }
                        return null;
                    }
                }, request);
    }


    public static void startMailService(Context context) {
        Intent intent = new Intent();
        // stopMailService has to use the same action and package.
        intent.setAction("com.tellafen.mail.server.GetUnreadMailService");
        // Restricting the intent to this app's package makes the service intent explicit enough
        // for Android versions that reject implicit service intents.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void stopMailService(Context context) {
        // Must match startMailService's action and package, or the running service will not be
        // found.
        Intent intent = new Intent();
        intent.setAction("com.tellafen.mail.server.GetUnreadMailService");
        intent.setPackage(context.getPackageName());
        context.stopService(intent);
    }

    public void shutdown() {
        // Goes through getHandler, so calling it before any request first creates a handler and
        // then shuts it down.
        getHandler().shutdownHttp();
    }

    public void closeClient() {
        // Like shutdown, this creates the handler first if no request has been made yet.
        getHandler().closeClient();
    }

    public static ServerManager getManager(Context context) {
        // Only contexts that are MailBaseActivity instances trigger the App's sendAutoLogoutAlerm
        // call; other contexts just replace the stored context.
        if (context instanceof MailBaseActivity) {
            App app = (App) context.getApplicationContext();
            app.sendAutoLogoutAlerm();
        }
        // The stored context is overwritten on every call, so all users of the single manager
        // share whichever context came last.
        manager.setContext(context);
        return manager;
    }

}
