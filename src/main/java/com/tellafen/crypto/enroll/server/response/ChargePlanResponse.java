/*
 * Parses a charging-plan reply whose "type" decides its shape. Type "0" carries a "planInfo" array
 * that parseValue maps to PlanInfo objects; any other type carries an integer "lisenceNum". Only
 * the field matching the type is filled.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.EnrollException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargePlanResponse {
	private String type;
	private List planInfo;
	private int lisenceNum;
	
	public static ChargePlanResponse parse(JSONObject json) throws EnrollException {
		ChargePlanResponse response = new ChargePlanResponse();
		try {
			response.setType(json.getString("type"));
			// The comparison is on the exact string "0". For example, type "0" leaves lisenceNum
			// at 0, while type "1" leaves planInfo null.
			if(response.getType().equals("0")){
				response.setPlanInfo(parseValue(json.getJSONArray("planInfo")));
			}else{
				response.setLisenceNum(json.getInt("lisenceNum"));
			}
			
		} catch (Exception e) {
			throw new EnrollException(e.getMessage());
		}
		
		return response;
	}
	
	/**
	 * Every plan element must have all five keys; a JSONException is rethrown unchanged, and parse
	 * wraps it as EnrollException.
	 */
	private static List parseValue(JSONArray json)
		throws JSONException
	{
		try
		{
			List planInfos = new ArrayList();
			for (int i = 0; i < json.length(); ++i) {
				PlanInfo items = new PlanInfo();
				JSONObject jo = json.getJSONObject(i);
				items.setPlanID(jo.getString("planID"));
				items.setPlanName(jo.getString("planName"));
				items.setCharges(jo.getString("charges"));
				items.setValidTime(jo.getString("validTime"));
				items.setValidTimeUnit(jo.getString("validTimeUnit"));
				planInfos.add(items);
			}
			return planInfos;
		}
		catch (JSONException e) {
			throw e;
		}
	}

	public int getLisenceNum() {
		return lisenceNum;
	}

	public List getPlanInfo() {
		return planInfo;
	}

	public String getType() {
		return type;
	}

	public void setLisenceNum(int lisenceNum) {
		this.lisenceNum = lisenceNum;
	}

	public void setPlanInfo(List planInfo) {
		this.planInfo = planInfo;
	}

	public void setType(String type) {
		this.type = type;
	}

	
}
