/*
 * Collects the certificates listed under cnList whose softCert value reads as true, keeping each
 * one's certId as the CN along with its deviceType. A missing cnList gives an empty list, never
 * null.
 */
package com.tellafen.mail.server.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserCertCNResponse {
    private List<GetUserCertInfo> certInfos;

    public List<GetUserCertInfo> getCertInfos() {
        return certInfos;
    }

    public void setCertInfos(List<GetUserCertInfo> certInfos) {
        this.certInfos = certInfos;
    }

    public static GetUserCertCNResponse parse(JSONObject ret) {
        GetUserCertCNResponse response = new GetUserCertCNResponse();
        response.certInfos = new ArrayList<GetUserCertInfo>();
        JSONArray certArray = ret.optJSONArray("cnList");
        if(certArray!=null) {
            for (int i = 0; i < certArray.length(); i++) {
                JSONObject certObject = certArray.optJSONObject(i);
                // The string form is compared, so both a JSON true and the string "true" pass,
                // while any other value or a missing key skips the entry.
                if ("true".equals(certObject.optString("softCert"))) {
                    GetUserCertInfo certInfo = new GetUserCertInfo();
                    certInfo.setCertCN(certObject.optString("certId"));
                    certInfo.setDeviceType(certObject.optString("deviceType"));
                    response.certInfos.add(certInfo);
                }
            }
        }
        return response;
    }
}
