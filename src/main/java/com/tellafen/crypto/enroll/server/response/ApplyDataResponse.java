/*
 * Parses the "applyData" array of a JSON reply into ApplyData objects, one per element, and stores
 * the list for the getter.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.EnrollException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyDataResponse {
	private List applyDatas;

	public static ApplyDataResponse parse(JSONObject json) throws EnrollException {
		try {
			ApplyDataResponse applyData = new ApplyDataResponse();
			List values = new ArrayList();
			JSONArray array = json.getJSONArray("applyData");
			for (int i = 0; i < array.length(); i++) {
				
				JSONObject jsonSon = array.getJSONObject(i);
				
				ApplyData applyDataName = new ApplyData();
				
				// Each of the four keys is optional, and a missing key leaves that field unset. An
				// element with none of them still adds an empty ApplyData, so the list length
				// matches the array length.
				if(jsonSon.has("columnNameCN")){
					applyDataName.setColumnNameCN(jsonSon.getString("columnNameCN"));
				}
				
				if(jsonSon.has("columnName")){
					applyDataName.setColumnName(jsonSon.getString("columnName"));
				}
				
				if(jsonSon.has("columnWidths")){
					applyDataName.setColumnWidths(jsonSon.getString("columnWidths"));
				}
				
				if(jsonSon.has("columnData")){
					applyDataName.setColumnData(jsonSon.getString("columnData"));
				}
				
				values.add(applyDataName);
			}
			applyData.setApplyDatas(values);
			return applyData;
		} catch (Exception e) {
			// A missing "applyData" array or an element that is not a JSON object ends up here,
			// with only the message kept.
			throw new EnrollException(e.getMessage());
		}
	}

	public List getApplyDatas() {
		return applyDatas;
	}

	public void setApplyDatas(List applyDatas) {
		this.applyDatas = applyDatas;
	}
}
