/*
 * Parses a contacts-sync reply: a modified flag, an update timestamp, and, when modified, a
 * recursive tree of named groups, each holding subgroups and contacts. The String overload keeps
 * the raw JSON text on the result so it can be stored and re-parsed later. The JSONObject overload
 * does the field work, and parseGroup, parseGroups and parseUsers recurse through the tree.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.mime.UserEmailInfo;
import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetContactsResponse {
	
	private boolean modified;
	/**
	 * Defaults to true when the reply lacks the key, unlike the other booleans.
	 */
	private boolean isExistUnitContacts = true;
	private String updatedTime;
	/**
	 * Set only by parse(String); parse(JSONObject) leaves it null.
	 */
	private String jsonString;
	private GroupInfo group;
	
	public boolean isExistUnitContacts() {
		return isExistUnitContacts;
	}

	public void setIsExistUnitContacts(boolean isExistUnitContacts) {
		this.isExistUnitContacts = isExistUnitContacts;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public String getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(String updatedTime) {
		this.updatedTime = updatedTime;
	}

	public GroupInfo getGroup() {
		return group;
	}

	public void setGroup(GroupInfo group) {
		this.group = group;
	}
	
	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * Only JSONException is converted to ResponseDataException at this level. Failures inside the
	 * object parse are already ResponseDataException.
	 */
	public static GetContactsResponse parse(String jsonString) throws ResponseDataException{
		try{
			GetContactsResponse r = GetContactsResponse.parse((JSONObject) new JSONTokener(jsonString).nextValue());
			r.setJsonString(jsonString);
			return r;
		}catch(JSONException e){
			throw new ResponseDataException(e.getMessage());
		}
	}
	/**
	 * "modified" and "updatedTime" are required, and missing either throws. The group tree is read
	 * only when modified is true. For example, {"modified":false,"updatedTime":"x","group":{...}}
	 * leaves group null.
	 */
	public static GetContactsResponse parse(JSONObject obj) throws ResponseDataException{
		try{
			GetContactsResponse r = new GetContactsResponse();
			r.setModified(obj.getBoolean("modified"));
			r.setUpdatedTime(obj.getString("updatedTime"));
			if(obj.has("isExistUnitContacts") ){
				r.setIsExistUnitContacts(obj.getBoolean("isExistUnitContacts"));
			}
			if(r.isModified() && obj.has("group")){
				r.setGroup(parseGroup(obj.getJSONObject("group")));
			}
			return r;
		}catch(Exception e){
			throw new ResponseDataException(e.getMessage());
		}
	}
	/**
	 * Each item needs "name", "groups" and "contacts". Recursion continues until a "groups" array
	 * is empty. An error deep in the tree is re-wrapped at every level, keeping only the innermost
	 * message.
	 */
	private static List<GroupInfo> parseGroups(JSONArray obj) throws ResponseDataException{
		try{
			List<GroupInfo> list = new ArrayList<GroupInfo>();
			if(obj != null){
				for(int i=0; i<obj.length(); i++){
					JSONObject item = obj.getJSONObject(i);
					GroupInfo info = new GroupInfo();
					info.setName(item.getString("name"));
					info.setGroups(parseGroups(item.getJSONArray("groups")));
					info.setContacts(parseUsers(item.getJSONArray("contacts")));
					list.add(info);
				}
			}
			return list;
		}catch(Exception e){
			throw new ResponseDataException(e.getMessage());
		}
	}
	/**
	 * Parses the root group. A null argument yields null instead of throwing.
	 */
	private static GroupInfo parseGroup(JSONObject obj) throws ResponseDataException{
		if(obj == null) return null;
		try{
			GroupInfo info = new GroupInfo();
			info.setName(obj.getString("name"));
			info.setGroups(parseGroups(obj.getJSONArray("groups")));
			info.setContacts(parseUsers(obj.getJSONArray("contacts")));
			return info;
		}catch(Exception e){
			throw new ResponseDataException(e.getMessage());
		}
	}
	/**
	 * "name" and "email" are required for every contact. "cellphone" is set only if present, so
	 * otherwise it keeps the UserEmailInfo default.
	 */
	private static List<UserEmailInfo> parseUsers(JSONArray obj) throws ResponseDataException{
		try{
			List<UserEmailInfo> list = new ArrayList<UserEmailInfo>();
			if(obj != null){
				for(int i=0; i<obj.length(); i++){
					JSONObject item = obj.getJSONObject(i);
					UserEmailInfo info = new UserEmailInfo();
					info.setName(item.getString("name"));
					info.setEmail(item.getString("email"));
					if(item.has("cellphone")){
						info.setCellphone(item.getString("cellphone"));
					}
					list.add(info);
				}
			}
			return list;
		}catch(Exception e){
			throw new ResponseDataException(e.getMessage());
		}
	}

}
