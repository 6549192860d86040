/*
 * Builds a flat list of TreeData nodes from the data array of a JSON object, each linked to its
 * parent by pId, with the unread count attached as the node's data.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.tree.TreeData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailTraceResponse {
	/**
	 * Created eagerly so getData is never null and parse can append to it directly.
	 */
	private List<TreeData> data = new ArrayList<TreeData>();

	public static GetMailTraceResponse parse(JSONObject json) {
		try {
			GetMailTraceResponse r = new GetMailTraceResponse();
			JSONArray array = json.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String id = obj.getString("id");
				String pId = obj.getString("pId");
				String label = obj.getString("name");
				int unread = obj.getInt("unread");

				TreeData d = new TreeData(id, pId, label);
				d.setData(unread);
				r.getData().add(d);
			}
			return r;
		} catch (JSONException e) {
			// Unlike the other parsers here, failures surface as an unchecked RuntimeException
			// wrapping the JSONException.
			throw new RuntimeException(e);
		}
	}

	public List<TreeData> getData() {
		return data;
	}
}
