/*
 * Reads two lists of certificate strings from a JSON object: those with the mail blind-copy
 * permission set and those without. parse uses only the opt accessors, so a missing or non-array
 * value yields an empty list instead of an error, and the result never holds null lists.
 */
package com.tellafen.mail.server.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 返回信息定义
 */
public class GetProtectCertResponse {
    // 已设置邮件密送权限的证书
    private List<String> protectedCerts;
    // 未设置密送权限的证书
    private List<String> unprotectedCerts;

    /**
     * @return 已设置邮件密送权限的证书
     */
    public List<String> getProtectedCerts() {
        return protectedCerts;
    }

    public void setProtectedCerts(List<String> protectedCerts) {
        this.protectedCerts = protectedCerts;
    }

    /**
     * @return 未设置密送权限的证书
     */
    public List<String> getUnprotectedCerts() {
        return unprotectedCerts;
    }

    public void setUnprotectedCerts(List<String> unprotectedCerts) {
        this.unprotectedCerts = unprotectedCerts;
    }

    /**
     * 解析GetProtectCert的返回信息
     * @param ret 返回数据
     * @return 解析后的GetProtectCertResponse对象
     */
    public static GetProtectCertResponse parse(JSONObject ret) {
        // 实例化GetProtectCertResponse对象
        GetProtectCertResponse response = new GetProtectCertResponse();

        // 初始化字段
        response.protectedCerts = new ArrayList<String>();
        // Both lists exist before any reading, so callers can iterate them even when the JSON
        // lacks the arrays.
        response.unprotectedCerts = new ArrayList<String>();

        // 遍历返回报文中的已设置密送权限证书信息，转化为对象加入到对应列表当中
        JSONArray certArray = ret.optJSONArray("protectCerts");
        // The JSON key is protectCerts, not the field name; when it is absent or not an array,
        // certArray is null and the list stays empty.
        if(certArray!=null) {
            for (int i = 0; i < certArray.length(); i++) {
                // Elements are added in array order and duplicates are kept.
                response.protectedCerts.add(certArray.optString(i));
            }
        }
        // 遍历返回报文中的未设置密送权限证书信息，转化为对象加入到对应列表当中
        certArray = ret.optJSONArray("unprotectCerts");
        // Same handling for the unprotectCerts key, reusing certArray for the second list.
        if(certArray!=null) {
            for (int i = 0; i < certArray.length(); i++) {
                response.unprotectedCerts.add(certArray.optString(i));
            }
        }
        return response;
    }

}
