/*
 * Turns a JSON reply holding an "acceptInfo" array into a list of AcceptInfo objects, one per
 * array element and in array order. The static parse method does all the work; the getter and
 * setter only hold the resulting list.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.EnrollException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptNoQueryBySerialResponse {
	
	private List infos;
	
	public static AcceptNoQueryBySerialResponse parse(JSONObject json) throws EnrollException {
		try {
			AcceptNoQueryBySerialResponse array = new AcceptNoQueryBySerialResponse();
			List infos = new ArrayList();
			
			JSONArray acceptInfo = json.getJSONArray("acceptInfo");
			for (int i = 0; i < acceptInfo.length(); i++) {
				JSONObject certJSON = acceptInfo.getJSONObject(i);
				
				AcceptInfo info = new AcceptInfo();
				info.setAcceptNo(certJSON.getString("acceptNo"));
				info.setUserName(certJSON.getString("userName"));
				info.setProjectName(certJSON.getString("projectName"));
				// The status is read from the all-lowercase key "certstatus"; if that key is
				// missing, getString throws and the whole parse fails.
				info.setCertStatus(certJSON.getString("certstatus"));
						
				
				infos.add(info);
			}
			array.setInfos(infos);
	
			return array;
		} catch (Exception e) {
			throw new EnrollException(e.getMessage());
		}
	}

	public List getInfos() {
		return infos;
	}

	public void setInfos(List infos) {
		this.infos = infos;
	}

}
