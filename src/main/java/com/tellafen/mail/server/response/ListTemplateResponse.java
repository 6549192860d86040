/*
 * Builds a list of TemplateInfo from a top-level JSON array, taking templateID, name and digest
 * from each element. All three are required, and any bad element discards the whole result by
 * rethrowing as ResponseDataException. An empty array gives an empty list.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListTemplateResponse {

	private List<TemplateInfo> templates;

	public List<TemplateInfo> getTemplates() {
		return templates;
	}

	public void setTemplates(List<TemplateInfo> templates) {
		this.templates = templates;
	}

	public static ListTemplateResponse parse(JSONArray obj)
			throws ResponseDataException {
		try {
			ListTemplateResponse r = new ListTemplateResponse();
			List<TemplateInfo> list = new ArrayList<TemplateInfo>();
			for (int i = 0; i < obj.length(); i++) {
				JSONObject jsonitem = obj.getJSONObject(i);
				TemplateInfo info = new TemplateInfo();
				info.setTemplateID(jsonitem.getInt("templateID"));
				info.setName(jsonitem.getString("name"));
				info.setDigest(jsonitem.getString("digest"));
				list.add(info);
			}
			r.setTemplates(list);
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}

}
