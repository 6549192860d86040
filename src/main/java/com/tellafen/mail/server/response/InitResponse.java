/*
 * Builds the client's start-up state from a server JSON object: update flags, skin images, audit
 * states, per-certificate domain lists, a push flag, a random string and a subdomain. parse fills
 * a new instance in three stages: two try blocks that print and swallow any exception, then two
 * plain optString reads. A failure stops only the rest of its own block. Fields set before it keep
 * their values, and later fields keep Java defaults (0 or null).
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitResponse {
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	
	private List<ImageInfo> imageInfos;
	
	//更新标记
	private int IsUpdate;
	private int IsForceUpdate;
	private String apkID;
	
	//图片更新说明
	private String remarks; 
	
	//随机字符串
	private String randomString;
	
	private ApplyAudit applyAudit;
	private DelayAudit delayAudit;
	private List<OtherAudit> otherAudit;
	
	//推送开关
	private int pushEnabled;
	
	//子域名
	private String domain;
	
	//多证书域名
	private Map<String, List<String>> domainMap;
	
	public List<ImageInfo> getImageInfos() {
		return imageInfos;
	}

	public void setImageInfos(List<ImageInfo> imageInfos) {
		this.imageInfos = imageInfos;
	}
	
	public int getIsUpdate() {
		return IsUpdate;
	}

	public void setIsUpdate(int isUpdate) {
		IsUpdate = isUpdate;
	}

	public int getIsForceUpdate() {
		return IsForceUpdate;
	}

	public void setIsForceUpdate(int isForceUpdate) {
		IsForceUpdate = isForceUpdate;
	}

	public String getApkID() {
		return apkID;
	}

	public void setApkID(String apkID) {
		this.apkID = apkID;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getRandomString() {
		return randomString;
	}

	public void setRandomString(String randomString) {
		this.randomString = randomString;
	}
	
	public ApplyAudit getApplyAudit() {
		return applyAudit;
	}

	public void setApplyAudit(ApplyAudit applyAudit) {
		this.applyAudit = applyAudit;
	}

	public DelayAudit getDelayAudit() {
		return delayAudit;
	}

	public void setDelayAudit(DelayAudit delayAudit) {
		this.delayAudit = delayAudit;
	}

	public List<OtherAudit> getOtherAudit() {
		return otherAudit;
	}

	public void setOtherAudit(List<OtherAudit> otherAudit) {
		this.otherAudit = otherAudit;
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Map<String, List<String>> getDomainMap() {
		return domainMap;
	}

	public void setDomainMap(Map<String, List<String>> domainMap) {
		this.domainMap = domainMap;
	}

	public int getPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(int pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public static InitResponse parse(JSONObject obj)
			throws ResponseDataException {
		InitResponse response = new InitResponse();
		// 客户端更新标记解析
		try {
			// isUpdate, isForceUpdate and apkID are required. If isForceUpdate is missing,
			// IsUpdate is already set, but apkID, remarks and the images are all skipped.
			response.setIsUpdate(obj.getInt("isUpdate"));
			response.setIsForceUpdate(obj.getInt("isForceUpdate"));
			response.setApkID(obj.getString("apkID"));
			response.setRemarks(obj.optString("remarks"));
			
			// mobileSkin is optional, and when it is absent imageInfos stays null rather than
			// becoming an empty list. Each element needs key, value and desc, which map to name,
			// url and update.
			JSONArray imageArray = obj.optJSONArray("mobileSkin");
			if (imageArray!=null) {
				List<ImageInfo> imageInfos = new ArrayList<ImageInfo>();
				for (int i=0; i<imageArray.length(); i++) {
					JSONObject imageObj = imageArray.getJSONObject(i);
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setName(imageObj.getString("key"));
					imageInfo.setUrl(imageObj.getString("value"));
					imageInfo.setUpdate(imageObj.getString("desc"));
					imageInfos.add(imageInfo);
				}
				response.setImageInfos(imageInfos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception in this block skips the rest of it, including pushEnabled, which is read
		// last and then stays 0.
		try {
			// A missing auditStates is read as empty, so domainOfCertCN and pushEnabled are still
			// parsed.
			JSONObject auditStates = obj.optJSONObject("auditStates");
			if (auditStates == null) {
				auditStates = new JSONObject();
			}
			JSONArray applyArray = auditStates.optJSONArray("applyAudit");
			// Only the first element of applyAudit is read and any later ones are ignored. Missing
			// fields fall back to 0 and the empty string.
			if(applyArray != null && applyArray.length() > 0) {
				JSONObject applyObject = applyArray.optJSONObject(0);
				ApplyAudit applyAudit = new ApplyAudit();
				applyAudit.setAuditState(applyObject.optInt("auditState"));
				applyAudit.setAuditMessage(applyObject.optString("auditMessage"));
				response.setApplyAudit(applyAudit);
			}
			JSONArray delayArray = auditStates.optJSONArray("delayAudit");
			// As with applyAudit, only the first entry counts, and certCN is read as well.
			if (delayArray != null && delayArray.length() > 0) {
				JSONObject delayObject = delayArray.optJSONObject(0);
				DelayAudit delayAudit = new DelayAudit();
				delayAudit.setAuditState(delayObject.optInt("auditState"));
				delayAudit.setAuditMessage(delayObject.optString("auditMessage"));
				delayAudit.setCertCN(delayObject.optString("certCN"));
				response.setDelayAudit(delayAudit);
			}
			JSONArray otherArray = auditStates.optJSONArray("otherAudit");
			// Unlike the other two, every otherAudit entry becomes an OtherAudit, kept in array
			// order. A missing auditId becomes 0.
			if (otherArray != null && otherArray.length() > 0) {
				List<OtherAudit> otherAuditList = new ArrayList<OtherAudit>();
				for (int i = 0; i < otherArray.length(); i++) {
					JSONObject otherObject = otherArray.optJSONObject(i);
					OtherAudit otherAudit = new OtherAudit();
					otherAudit.setAuditState(otherObject.optInt("auditState"));
					otherAudit.setCertCN(otherObject.optString("certCN"));
					otherAudit.setAuditId(otherObject.optLong("auditId"));
					otherAuditList.add(otherAudit);
				}
				response.setOtherAudit(otherAuditList);
			}
			//多证书域名
			JSONArray certArray = obj.optJSONArray("domainOfCertCN");
			if(certArray != null) {
				// The map is created even for an empty domainOfCertCN array, so callers see an
				// empty map rather than null. With no array at all, domainMap stays null.
				response.setDomainMap(new HashMap<String, List<String>>());
				for(int i=0; i<certArray.length(); i++) {
					JSONObject certObject = certArray.optJSONObject(i);
					String certCN = certObject.optString("certCN", null);
					// An entry without a certCN is skipped.
					if (certCN == null) {
						continue;
					}
					// A certCN whose domain array is missing or empty maps to null, not to an
					// empty list.
					List<String> domainList = null;
					JSONArray domainArray = certObject.optJSONArray("domain");
					if(domainArray != null && domainArray.length() > 0) {
						domainList = new ArrayList<String>();
						for(int j=0; j<domainArray.length(); j++) {
							domainList.add(domainArray.getString(j));
						}
					}
					// A repeated certCN replaces the earlier entry, so the last one in the array
					// wins.
					response.getDomainMap().put(certCN, domainList);
				}
			}
			//推送开关
			response.setPushEnabled(obj.optInt("pushEnabled"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		//随机字符串
		//子域名
		response.setRandomString(obj.optString("randomString"));
		// randomString and domain are read outside both try blocks, so a failure above never skips
		// them. Each becomes the empty string when absent.
		response.setDomain(obj.optString("domain"));
		return response;
	}


}
