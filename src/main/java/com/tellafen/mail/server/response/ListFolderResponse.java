/*
 * Turns a folder-list JSON object into ListFolderInfo entries plus a message meant for display.
 * parse requires clientShowMessage and a folderInfo array whose entries each carry id, name,
 * mailCount and unreadCount. Any missing or mistyped field aborts the whole parse with a
 * ResponseDataException. Each folder also gets an order value derived from its name.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFolderResponse {
	
	private List<ListFolderInfo> listFolderInfo;
	
	private String clientShowMessage;

	public List<ListFolderInfo> getListFolderInfo() {
		return listFolderInfo;
	}

	public void setListFolderInfo(List<ListFolderInfo> listFolderInfo) {
		this.listFolderInfo = listFolderInfo;
	}

	
	
	public String getClientShowMessage() {
		return clientShowMessage;
	}

	public void setClientShowMessage(String clientShowMessage) {
		this.clientShowMessage = clientShowMessage;
	}

	public static ListFolderResponse parse(JSONObject obj) throws ResponseDataException {
		try {
			ListFolderResponse f = new ListFolderResponse();
			
			String message = obj.getString("clientShowMessage");
			List<ListFolderInfo> info = new ArrayList<ListFolderInfo>();
			JSONArray array = obj.getJSONArray("folderInfo");
			for(int i = 0; i < array.length(); i++) {
				JSONObject jsonitem = array.getJSONObject(i);
				ListFolderInfo listFolderInfo = new ListFolderInfo();
				listFolderInfo.setId(jsonitem.getInt("id"));
				listFolderInfo.setName(jsonitem.getString("name"));
				listFolderInfo.setMailCount(jsonitem.getInt("mailCount"));
				listFolderInfo.setUnreadCount(jsonitem.getInt("unreadCount"));
				// Order ranks the four standard folders by their Chinese names: inbox 1, sent 2,
				// deleted 3, drafts 4. Any other folder gets 8, so a folder named 已删除 gets 3 and a
				// custom folder gets 8.
				if ("收件箱".equals(listFolderInfo.getName())) {
					listFolderInfo.setOrder(1);
				} else if ("已发送".equals(listFolderInfo.getName())) {
					listFolderInfo.setOrder(2);
				} else if ("已删除".equals(listFolderInfo.getName())) {
					listFolderInfo.setOrder(3);
				} else if ("草稿箱".equals(listFolderInfo.getName())) {
					listFolderInfo.setOrder(4);
				} else {
					listFolderInfo.setOrder(8);
				}
				info.add(listFolderInfo);
			}
			f.setListFolderInfo(info);
			f.setClientShowMessage(message);
			return f;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
}
