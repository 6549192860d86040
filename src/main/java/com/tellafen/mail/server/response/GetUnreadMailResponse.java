/*
 * Converts a JSON array of unread mails into a list of UnreadMailInfo, keeping array order; each
 * element must have an integer id and a size, read as a string, or the whole parse fails with
 * ResponseDataException.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUnreadMailResponse {
	private List<UnreadMailInfo> unreadMailInfoes;

	public List<UnreadMailInfo> getUnreadMailInfoes() {
		return unreadMailInfoes;
	}

	public void setUnreadMailInfos(List<UnreadMailInfo> unreadMailInfoes) {
		this.unreadMailInfoes = unreadMailInfoes;
	}
	public static GetUnreadMailResponse parse(JSONArray obj) throws ResponseDataException{
		try{
			GetUnreadMailResponse r=new GetUnreadMailResponse();
			List<UnreadMailInfo> infoes=new ArrayList<UnreadMailInfo>();
			for(int i=0;i<obj.length();i++){
				JSONObject item=obj.getJSONObject(i);
				UnreadMailInfo info=new UnreadMailInfo();
				info.setId(item.getInt("id"));
				info.setSize(item.getString("size"));
				infoes.add(info);
			}
			r.setUnreadMailInfos(infoes);
			return r;
		}catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
}
