/*
 * Collects phrase entries from two sources into one list: a comma-separated "public" string and a
 * "myself" array of objects.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.cache.model.WordsInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonLanguageResponse {
	
	private List<WordsInfo> cls;
	
	public CommonLanguageResponse(){
		this.cls = new ArrayList<WordsInfo>();
	}
	
	public List<WordsInfo> getCls() {
		return cls;
	}
	
	public static CommonLanguageResponse parse(JSONObject obj) throws Exception{
		CommonLanguageResponse r = new CommonLanguageResponse();

		// Public phrases are added first and get no id. For example, "a,b" adds two entries, "a"
		// and "b", and split drops trailing empty pieces.
		String pub = obj.getString("public");
		if (pub != null && !pub.trim().equals("")) {
			String[] pcls = pub.split(",");
			for (String pcl : pcls) {
				WordsInfo cl = new WordsInfo();
				cl.setWordsText(pcl);
				r.cls.add(cl);
			}
		}
		// Each "myself" item must have a long "id" and a string "cont". Any missing key throws,
		// and the exception is propagated unwrapped.
		JSONArray array = obj.getJSONArray("myself");
		for (int i = 0; i < array.length(); i++) {
			JSONObject meCL = array.getJSONObject(i);
			WordsInfo cl = new WordsInfo();
			cl.setId(meCL.getLong("id"));
			cl.setWordsText(meCL.getString("cont"));
			r.cls.add(cl);
		}
		return r;
	}

}
