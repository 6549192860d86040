/*
 * Turns a JSON array of per-recipient status records into a list of MailStatusInfo, one per
 * element in array order; an empty array gives an empty list.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMailStatusResponse {
	private List<MailStatusInfo>  status;

	public List<MailStatusInfo> getStatus() {
		return status;
	}
	public void setStatus(List<MailStatusInfo> status) {
		this.status = status;
	}
	public static GetMailStatusResponse parse(JSONArray obj) throws ResponseDataException{
		try{
			GetMailStatusResponse r=new GetMailStatusResponse();
			List<MailStatusInfo> list=new ArrayList<MailStatusInfo>();
			for(int i=0;i<obj.length();i++){
				JSONObject item=obj.getJSONObject(i);
				MailStatusInfo info=new MailStatusInfo();
				// Each element must have to, status, notification and phone; any missing key fails
				// the whole parse with ResponseDataException.
				info.setTo(item.getString("to"));
				info.setStatus(item.getString("status"));
				info.setNotification(item.getString("notification"));
				info.setPhone(item.getString("phone"));
				list.add(info);
			}
			r.setStatus(list);
			return r;
		}catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
	
}
