/*
 * Maps a bind-query JSON object to the user's name, phone and identity fields plus a list of
 * certificate-device entries. Each device entry is built by CertDeviceInfo.parse.
 */
package com.tellafen.mail.server.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindResponse {
	
	private String fullName;
	private String phoneNumber;
	private String identitiyCard;
	private List<CertDeviceInfo> infoList;
	
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getIdentitiyCard() {
		return identitiyCard;
	}
	public void setIdentitiyCard(String identitiyCard) {
		this.identitiyCard = identitiyCard;
	}
	public List<CertDeviceInfo> getInfoList() {
		return infoList;
	}
	public void setInfoList(List<CertDeviceInfo> infoList) {
		this.infoList = infoList;
	}
	
	/**
	 * Absent top-level strings become "" via optString. If there is no "device" array, infoList
	 * stays null rather than empty. A device element that is not a JSON object makes getJSONObject
	 * throw JSONException, which is propagated.
	 */
	public static BindResponse parse(JSONObject obj) throws JSONException{
		BindResponse response = new BindResponse();
		
		response.setFullName(obj.optString("fullName"));
		response.setPhoneNumber(obj.optString("phoneNumber"));
		response.setIdentitiyCard(obj.optString("identitiyCard"));
		
		JSONArray array = obj.optJSONArray("device");
		if(array!=null){
			List<CertDeviceInfo> deviceList = new ArrayList<CertDeviceInfo>();
			for(int i=0;i<array.length();i++){
				// The parameter obj is overwritten with each device element, which is why the
				// three top-level fields are read before this loop.
				obj = array.getJSONObject(i);
				CertDeviceInfo device = CertDeviceInfo.parse(obj);
				deviceList.add(device);
			}
			response.setInfoList(deviceList);
		}
		return response;
	}

}
