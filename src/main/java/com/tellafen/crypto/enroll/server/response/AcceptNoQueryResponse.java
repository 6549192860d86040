/*
 * Builds an AcceptNoQueryResponse from a JSON reply whose "acceptInfo" array lists accept records,
 * mapping each element to an AcceptInfo in array order.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.EnrollException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptNoQueryResponse {
	private List info;
	
	public static AcceptNoQueryResponse parse(JSONObject json) throws EnrollException {
		try {
			AcceptNoQueryResponse acception = new AcceptNoQueryResponse();
			List infos = new ArrayList();
			
			JSONArray accceptInfo = json.getJSONArray("acceptInfo");
			for (int i = 0; i < accceptInfo.length(); i++) {
				JSONObject jsonSon = accceptInfo.getJSONObject(i);
				
				AcceptInfo info = new AcceptInfo();
				info.setAcceptNo(jsonSon.getString("acceptNo"));
				info.setProjectName(jsonSon.getString("projectName"));
				info.setUserName(jsonSon.getString("userName"));
				info.setCertStatus(jsonSon.getString("certStatus"));
				
				infos.add(info);
			}
			acception.setInfo(infos);
			
			return acception;
		} catch (Exception e) {
			// Any failure, such as a missing "acceptInfo" array or a missing key in one element,
			// discards everything parsed so far and is rethrown as EnrollException carrying only
			// the original message, not the cause.
			throw new EnrollException(e.getMessage());
		}
	}

	public List getInfo() {
		return info;
	}

	public void setInfo(List info) {
		this.info = info;
	}
}
