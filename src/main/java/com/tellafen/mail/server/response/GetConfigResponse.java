/*
 * Maps a configuration JSON object onto typed fields: signing/envelope switches, mail footer
 * lines, the attachment size limit, the encryption algorithm name, user profile data and SMS
 * switches. The public key constants are the exact JSON names parse() looks up. Keys that are
 * absent leave the Java defaults in place (false, 0 or null). A key that is present but has the
 * wrong type aborts the whole parse with ResponseDataException.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import org.json.JSONObject;

public class GetConfigResponse {
	/**
	 * JSON keys for signing, envelope, footer, attachment and display settings. Some key strings
	 * differ from their field names, so always use the constant.
	 */
	public static final String AUTO_SIGN = "autoSign";
	public static final String AUTO_ENVELOPE = "autoEnvelope";
	public static final String FOOT_FIRST_LINE = "footFirstLine";
	public static final String FOOT_SECOND_LINE = "footSecondLine";
	public static final String FOOT_THIRD_LINE = "footThirdLine";
	public static final String ATTACHMENT_SIZE = "attachmentSize";
	public static final String ENCRYPT_ALG = "encryptAlg";
	public static final String SYSTEM_NAME = "systemName";
	public static final String DISPLAY_WORD = "displayWord";
	public static final String FORCE_SIGN = "forceSign";
	
	/**
	 * JSON keys for the user profile; PHONE maps to the JSON name "cellphone".
	 */
	public static final String LAST_LOGIN_DATE = "lastLoginDate";
	public static final String USER_NAME = "userName";
	public static final String PHONE = "cellphone";
	public static final String ORG = "org";
	public static final String ORG_UNIT = "orgUnit";
	
	/**
	 * JSON keys for the SMS switches. The key for smsInform is "isSmsInform", with the "is"
	 * prefix.
	 */
	public static final String USER_SMS_ENABLED = "userSmsEnabled";
	public static final String SMS_INFORM = "isSmsInform";
	public static final String SMS_ENABLED = "smsEnabled";
	public static final String SMS_CHECKED = "smsChecked";

	/**
	 * All primitives start as false or 0 and all strings as null. A missing key in the reply is
	 * therefore indistinguishable from false, 0 or null.
	 */
	private boolean autoSign;
	private boolean autoEnvelope;
	private boolean displayWord;
	private boolean forceSign;
	private boolean userSmsEnabled;
	private boolean smsInform;
	private boolean smsEnabled;
	private boolean smsChecked;
	private String footFirstLine;
	private String footSecondLine;
	private String footThirdLine;
	private int attachmentSize;
	private String encryptAlg;
	private String systemName;
	private String lastLoginDate;
	private String userName;
	private String phone;
	private String org;
	private String orgUnit;
	
	public boolean isAutoSign() {
		return autoSign;
	}

	public void setAutoSign(boolean autoSign) {
		this.autoSign = autoSign;
	}

	public boolean isAutoEnvelope() {
		return autoEnvelope;
	}

	public void setAutoEnvelope(boolean autoEnvelope) {
		this.autoEnvelope = autoEnvelope;
	}

	public int getAttachmentSize() {
		return attachmentSize;
	}

	public void setAttachmentSize(int attachmentSize) {
		this.attachmentSize = attachmentSize;
	}

	public String getEncryptAlg() {
		return encryptAlg;
	}

	public void setEncryptAlg(String encryptAlg) {
		this.encryptAlg = encryptAlg;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getFootFirstLine() {
		return footFirstLine;
	}

	public void setFootFirstLine(String footFirstLine) {
		this.footFirstLine = footFirstLine;
	}

	public String getFootSecondLine() {
		return footSecondLine;
	}

	public void setFootSecondLine(String footSecondLine) {
		this.footSecondLine = footSecondLine;
	}

	public String getFootThirdLine() {
		return footThirdLine;
	}

	public void setFootThirdLine(String footThirdLine) {
		this.footThirdLine = footThirdLine;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getOrgUnit() {
		return orgUnit;
	}

	public void setOrgUnit(String orgUnit) {
		this.orgUnit = orgUnit;
	}

	public String getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(String lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isUserSmsEnabled() {
		return userSmsEnabled;
	}

	public void setUserSmsEnabled(boolean userSmsEnabled) {
		this.userSmsEnabled = userSmsEnabled;
	}

	public boolean isSmsInform() {
		return smsInform;
	}

	public void setSmsInform(boolean smsInform) {
		this.smsInform = smsInform;
	}

	public boolean isDisplayWord() {
		return displayWord;
	}

	public void setDisplayWord(boolean displayWord) {
		this.displayWord = displayWord;
	}
	
	public boolean isForceSign() {
		return forceSign;
	}

	public void setForceSign(boolean forceSign) {
		this.forceSign = forceSign;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isSmsEnabled() {
		return smsEnabled;
	}

	public void setSmsEnabled(boolean smsEnabled) {
		this.smsEnabled = smsEnabled;
	}

	public boolean isSmsChecked() {
		return smsChecked;
	}

	public void setSmsChecked(boolean smsChecked) {
		this.smsChecked = smsChecked;
	}

	/**
	 * Every field is guarded by has(), so setting order does not matter and partial configs are
	 * accepted. getBoolean also accepts the strings "true" and "false" (case-insensitive), and
	 * getInt accepts numeric strings. Any other type throws and is wrapped as
	 * ResponseDataException, losing every field parsed so far.
	 */
	public static GetConfigResponse parse(JSONObject obj) throws ResponseDataException{
		try{
			GetConfigResponse r = new GetConfigResponse();
			if(obj.has(AUTO_SIGN)){
				r.setAutoSign(obj.getBoolean(AUTO_SIGN));
			}
			if(obj.has(AUTO_ENVELOPE)){
				r.setAutoEnvelope(obj.getBoolean(AUTO_ENVELOPE));
			}
			// attachmentSize stays 0 when the key is absent; its unit is not defined here.
			if(obj.has(ATTACHMENT_SIZE)){
				r.setAttachmentSize(obj.getInt(ATTACHMENT_SIZE));
			}
			if(obj.has(ENCRYPT_ALG)){
				r.setEncryptAlg(obj.getString(ENCRYPT_ALG));
			}
			if(obj.has(FOOT_FIRST_LINE)){
				r.setFootFirstLine(obj.getString(FOOT_FIRST_LINE));
			}
			if(obj.has(FOOT_SECOND_LINE)){
				r.setFootSecondLine(obj.getString(FOOT_SECOND_LINE));
			}
			if(obj.has(FOOT_THIRD_LINE)){
				r.setFootThirdLine(obj.getString(FOOT_THIRD_LINE));
			}
			// lastLoginDate is kept as the raw server string; it is not parsed into a date.
			if(obj.has(LAST_LOGIN_DATE)){
				r.setLastLoginDate(obj.getString(LAST_LOGIN_DATE));
			}
			if(obj.has(SYSTEM_NAME)){
				r.setSystemName(obj.getString(SYSTEM_NAME));
			}
			if(obj.has(DISPLAY_WORD)){
				r.setDisplayWord(obj.getBoolean(DISPLAY_WORD));
			}
			if(obj.has(FORCE_SIGN)){
				r.setForceSign(obj.getBoolean(FORCE_SIGN));
			}
			if(obj.has(USER_NAME)){
				r.setUserName(obj.getString(USER_NAME));
			}
			if(obj.has(ORG)){
				r.setOrg(obj.getString(ORG));
			}
			if(obj.has(ORG_UNIT)){
				r.setOrgUnit(obj.getString(ORG_UNIT));
			}
			if(obj.has(PHONE)){
				r.setPhone(obj.getString(PHONE));
			}
			// The four SMS booleans are read independently of each other. For example,
			// {"smsEnabled":true} alone leaves userSmsEnabled, smsInform and smsChecked false.
			if(obj.has(USER_SMS_ENABLED)){
				r.setUserSmsEnabled(obj.getBoolean(USER_SMS_ENABLED));
			}
			if(obj.has(SMS_INFORM)){
				r.setSmsInform(obj.getBoolean(SMS_INFORM));
			}
			if(obj.has(SMS_ENABLED)){
				r.setSmsEnabled(obj.getBoolean(SMS_ENABLED));
			}
			if(obj.has(SMS_CHECKED)){
				r.setSmsChecked(obj.getBoolean(SMS_CHECKED));
			}
			return r;
		}catch(Exception e){
			throw new ResponseDataException(e.getMessage());
		}
	}

}
