/*
 * Parses the "applyForm" array of a JSON reply into ApplyForm field descriptions, one per element,
 * kept in formlist. When a field carries a "columnValue" array, parseValue turns it into
 * ColumnValue code/name pairs attached to that field.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.EnrollException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyFormResponse {
	private List formlist;
	
	public static ApplyFormResponse parse(JSONObject json) throws EnrollException {
		try {
			ApplyFormResponse applyForm = new ApplyFormResponse();
			List forms = new ArrayList();
			
			JSONArray arrForm = json.getJSONArray("applyForm");
			for (int i = 0; i < arrForm.length(); i++) {
				JSONObject jsonSon = arrForm.getJSONObject(i);
				
				ApplyForm form = new ApplyForm();
				// columnName, columnNameCN, columnType and isNull are required; if any one is
				// missing, getString throws and the whole form is rejected.
				form.setColumnName(jsonSon.getString("columnName"));
				form.setColumnNameCN(jsonSon.getString("columnNameCN"));
				form.setColumnType(jsonSon.getString("columnType"));
				// columnWidth and columnValue are optional and are set to null explicitly when
				// absent, so callers must null-check both.
				if(jsonSon.has("columnWidth")){
					form.setColumnWidth(jsonSon.getString("columnWidth"));
				}else{
					form.setColumnWidth(null);
				}
				
				form.setIsNULL(jsonSon.getString("isNull"));
				if(jsonSon.has("columnValue")){
					form.setColumnValues(parseValue(jsonSon.getJSONArray("columnValue")));
				}else{
					form.setColumnValues(null);
				}
				
				forms.add(form);
			}
			
			applyForm.setFormlist(forms);
			return applyForm;
		} catch (Exception e) {
			throw new EnrollException(e.getMessage());
		}		
	}
	
	/**
	 * Builds one ColumnValue per element from its "codeId" and "codeName". On a JSONException it
	 * prints the stack trace and rethrows, and parse then wraps the error as EnrollException.
	 */
	private static List parseValue(JSONArray json)
		throws JSONException
	{
		try
		{
			List columnValues = new ArrayList();
			for (int i = 0; i < json.length(); ++i) {
				ColumnValue items = new ColumnValue();
				JSONObject jo = json.getJSONObject(i);
				items.setCodeId(jo.getString("codeId"));
				items.setCodeName(jo.getString("codeName"));
				columnValues.add(items);
			}
			return columnValues;
		}
		catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public List getFormlist() {
		return formlist;
	}

	public void setFormlist(List formlist) {
		this.formlist = formlist;
	}
	
}
