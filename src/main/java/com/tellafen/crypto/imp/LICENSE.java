/*
 * Holds the process-wide license state that gates crypto calls such as
 * DeviceBase.createSymCrypter. setLicense decodes a license string and records its edition type,
 * device limit and either a date or a package limit. checkLicense then judges those fields against
 * the current date or the app package from the stored Android Context. setLicense must run before
 * checkLicense; for a standard edition setContext must also have run, since the package name is
 * read from it.
 */
package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.util.DES;
import com.tellafen.crypto.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.bouncycastle.util.encoders.Base64;

public class LICENSE {
    private Context context;
    /**
     * Null means no license has been loaded, which checkLicense treats as refusal.
     */
    private String type = null;
    private String limitPackage = null;
    private String limitTime = null;
    private String limitDevice = null;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private static LICENSE license = null;

    /**
     * Lazily created single shared instance, so license state set once is seen by every caller.
     */
    public static LICENSE getInstance() {
        if (license == null) {
            license = new LICENSE();
        }
        return license;
    }

    public void setLicense(String license) throws CryptoConfigException {
        LogUtil.debug(this.toString(), "setLicense");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try
        {
            DocumentBuilder builder = f.newDocumentBuilder();
            // The string is DES-decrypted, its UTF-8 bytes Base64-decoded, and the result parsed
            // as XML.
            Document doc = builder.parse(new ByteArrayInputStream(Base64.decode(DES.decrypt(license).getBytes("utf-8"))));
            Element element_root = doc.getDocumentElement();
            NodeList providers = element_root.getElementsByTagName("editions");
            if (providers == null)
            {
                CryptoConfigException ex = new CryptoConfigException();
                ex.setDetailMessage("miss providers node");
                throw ex;
            }
            // getElementsByTagName returns an empty list rather than null, so zero or several
            // editions elements both fail here.
            if (providers.getLength() != 1)
            {
                CryptoConfigException ex = new CryptoConfigException();
                ex.setDetailMessage("too many providers node");
                throw ex;
            }
            Node node_providers = providers.item(0);
            // Only the first child element of editions is read.
            List<Element> proviers = ConfigUtil.childElements(node_providers);
            this.type = ConfigUtil.getAttribute(proviers.get(0), "type");
            // A debug edition carries a date limit and a standard edition a package limit; any
            // other type raises and is caught below.
            if(this.type.equals("debug"))
            {
                this.limitTime = ConfigUtil.getAttribute(proviers.get(0), "limitTime");

            }
            else if(this.type.equals("standard"))
            {
                this.limitPackage = ConfigUtil.getAttribute(proviers.get(0), "limitPackage");

            }
            else
            {
                throw new Exception("illegal type attribute");
            }
            // The device limit is read for both editions.
            this.limitDevice = ConfigUtil.getAttribute(proviers.get(0), "limitDevice");
            LogUtil.debug(this.toString(), "finishLicense");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CryptoConfigException ex = new CryptoConfigException();
            ex.setDetailMessage(e.getMessage());
            throw ex;
        }
    }

    /**
     * Result 1 means the license allows the call and 0 means it refuses, with message giving the
     * reason and empty on success.
     */
    public class CheckLicenseResult {
        private int result;
        private String message;

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public CheckLicenseResult checkLicense() {
        CheckLicenseResult result = new CheckLicenseResult();
            if (type == null) {
                result.setResult(0);
                result.setMessage("未设置License,或License错误");
                return result;
            } else {
                if (type.equals("debug")) {
                    // 调试版License
                    if(limitDevice.equals("IOS"))
                    {
                        result.setResult(0);
                        result.setMessage("该License不支持android设备");
                        return result;
                    }
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // The limit parses as midnight at the start of that day, so a limit equal
                        // to today already counts as expired once the day has begun.
                        Date limitDate = sdf.parse(limitTime);
                        if (limitDate.before(date)) {
                            result.setResult(0);
                            result.setMessage("License已过期");
                            return result;
                        }
                    } catch (ParseException e) {
                        result.setResult(0);
                        result.setMessage("License日期格式错误");
                        return result;
                    }
                } else if (type.equals("standard")) {
                    // 正式版License
                    if(limitDevice.equals("IOS"))
                    {
                        result.setResult(0);
                        result.setMessage("该License不支持android设备");
                        return result;
                    }
                    // The running app's package name must equal the licensed one exactly.
                    String packageName = context.getPackageName();
                    if (!limitPackage.equals(packageName)) {
                        result.setResult(0);
                        result.setMessage("License不支持该应用");
                        return result;
                    }
                }
                // Reached when no check for the edition refused it.
                result.setResult(1);
                result.setMessage("");
                return result;
            }
    }
}
