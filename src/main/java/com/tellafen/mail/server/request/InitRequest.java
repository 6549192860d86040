/*
 * Builds the query for an initialisation call from optional apply, delay, other and
 * certificate-list data, plus phoneID, apkVersion and market. Each optional part is added only
 * when its field is non-null, and market is optional as well. phoneID and apkVersion are always
 * added.
 */
package com.tellafen.mail.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;
import com.tellafen.mail.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class InitRequest implements UrlParam {

	private ApplyInfo applyInfo;
	private DelayInfo delayInfo;
	private List<String> otherInfo;
	private List<String> certList;
	private String phoneID;
	private String apkVersion;
	private String market;

	public ApplyInfo getApplyInfo() {
		return applyInfo;
	}

	public void setApplyInfo(ApplyInfo applyInfo) {
		this.applyInfo = applyInfo;
	}

	public DelayInfo getDelayInfo() {
		return delayInfo;
	}

	public void setDelayInfo(DelayInfo delayInfo) {
		this.delayInfo = delayInfo;
	}

	public List<String> getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(List<String> otherInfo) {
		this.otherInfo = otherInfo;
	}

	public List<String> getCertList() {
		return certList;
	}

	public void setCertList(List<String> certList) {
		this.certList = certList;
	}

	public String getPhoneID() {
		return phoneID;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	public String getApkVersion() {
		return apkVersion;
	}

	public void setApkVersion(String apkVersion) {
		this.apkVersion = apkVersion;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		if (applyInfo != null) {
			String fullName = applyInfo.getFullName();
			String userRandom = applyInfo.getUserRandom();
			userRandom = userRandom == null ? "" : userRandom;
			// applyInfo is sent as "fullName,userRandom", and a null userRandom becomes empty, so
			// a name with no random gives "name,". fullName gets no such default, so a null one is
			// written as the text "null".
			param.addParam("applyInfo", fullName + "," + userRandom);
		}
		if (delayInfo != null) {
			// Only the certCN of delayInfo is sent.
			param.addParam("delayInfo", delayInfo.getCertCN());
		}
		if (otherInfo != null) {
			param.addParam("otherInfo", StringUtil.getListString(otherInfo));
		}
		if (certList != null) {
			// certList is sent under the parameter name certCN, not certList.
			param.addParam("certCN", StringUtil.getListString(certList));
		}
		param.addParam("phoneID", phoneID);
		param.addParam("apkVersion", apkVersion);
		// market is the only one of the three plain strings that is left out when null.
		if (market != null) {
			param.addParam("market", market);
		}
		return param.getParam();
	}

}
