/*
 * Holds one certificate entry built by GetUserCertCNResponse: its CN, taken from the certId key,
 * and its device type.
 */
package com.tellafen.mail.server.response;

public class GetUserCertInfo {
    private String certCN;
    private String deviceType;

    public String getCertCN() {
        return certCN;
    }

    public void setCertCN(String certCN) {
        this.certCN = certCN;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
