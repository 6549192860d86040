/*
 * Converts a mail-list JSON object into a total count, a display message and one ListMailInfo per
 * entry of its list array. Every field read with get is required, so one bad entry aborts the
 * whole parse with a ResponseDataException.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListMailResponse {
	private List<ListMailInfo> list;
	
	private int allCount;
	
	private String clientShowMessage;

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	public List<ListMailInfo> getList() {
		return list;
	}

	public void setList(List<ListMailInfo> list) {
		this.list = list;
	}
	
	

	public String getClientShowMessage() {
		return clientShowMessage;
	}

	public void setClientShowMessage(String clientShowMessage) {
		this.clientShowMessage = clientShowMessage;
	}

	public static ListMailResponse parse(JSONObject obj) throws ResponseDataException {
		try {
			ListMailResponse r = new ListMailResponse();
			r.setAllCount(obj.getInt("allCount"));
			r.setClientShowMessage(obj.getString("clientShowMessage"));
			JSONArray arr = obj.getJSONArray("list");
			List<ListMailInfo> list = new ArrayList<ListMailInfo>();
			for(int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				ListMailInfo info = new ListMailInfo();
				info.setMailId(item.getInt("id"));
				info.setFrom(item.getString("from"));
				info.setTo(item.getString("to"));
				info.setSubject(item.getString("subject"));
				info.setSendDate(item.getString("createDate"));
				info.setSize(item.getString("size"));
				info.setSafeFlag(item.getString("safeFlag"));
				// Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or
				// "yes" count as false.
				info.setAttachmentFlag(Boolean.parseBoolean(item.getString("attachmentFlag")));
				info.setUnread(Boolean.parseBoolean(item.getString("unread")));
				
				// 邮件类型
				if(item.has("mailType")) {
					info.setMailType(item.getString("mailType"));
				}else {
					info.setMailType("1");
				}
				// 请柬类型
				info.setType(item.optInt("type", 0));
				//邮件待办状态解析
				String todoState=item.getString("todo");
				if (todoState!=null&&!todoState.equals(""))
					info.setTodoState(Integer.parseInt(todoState));
				else
				{
					info.setTodoState(null);
				}
				list.add(info);
			}
			r.setList(list);
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
	

}
