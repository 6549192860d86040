/*
 * Parses a JSON array of template groups into WebTemplateInfo objects. Each pairs a templateKind
 * string with the TemplateInfo list that parseList builds from its templateInfo array. parse
 * stores the groups in webTemplates in array order. Any failure, including a ResponseDataException
 * from parseList, surfaces as a ResponseDataException with the original message.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListWebTemplateResponse {

	private List<String> templateKinds;
	private List<TemplateInfo> Templates;
	private List<WebTemplateInfo> webTemplates;

	public List<String> getTemplateKinds() {
		return templateKinds;
	}

	public void setTemplateKinds(List<String> templateKinds) {
		this.templateKinds = templateKinds;
	}

	public List<TemplateInfo> getTemplates() {
		return Templates;
	}

	public void setTemplates(List<TemplateInfo> templates) {
		Templates = templates;
	}

	public List<WebTemplateInfo> getWebTemplates() {
		return webTemplates;
	}

	public void setWebTemplates(List<WebTemplateInfo> webTemplates) {
		this.webTemplates = webTemplates;
	}

	public static ListWebTemplateResponse parse(JSONArray obj)
			throws ResponseDataException {
		try {
			ListWebTemplateResponse r = new ListWebTemplateResponse();
			List<WebTemplateInfo> templates = new ArrayList<WebTemplateInfo>();
			for (int i = 0; i < obj.length(); i++) {
				List<TemplateInfo> infos = new ArrayList<TemplateInfo>();
				WebTemplateInfo info = new WebTemplateInfo();
				JSONObject jsonitem = obj.getJSONObject(i);
				String kinds = new String();
				kinds = jsonitem.getString("templateKind");
				// getJSONArray requires templateInfo, so a group without it fails the whole parse.
				infos.addAll(parseList(jsonitem.getJSONArray("templateInfo")));
				info.setTemplateKind(kinds);
				info.setInfo(infos);
				templates.add(info);
			}
			r.setWebTemplates(templates);
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}

	/**
	 * 解析模板JSONArray
	 */
	private static List<TemplateInfo> parseList(JSONArray obj)
			throws ResponseDataException {
		// A null array gives an empty list. Each element needs templateID, name and digest, and
		// one bad element fails the whole list.
		try {
			List<TemplateInfo> list = new ArrayList<TemplateInfo>();
			if (obj != null) {
				for (int i = 0; i < obj.length(); i++) {
					JSONObject jsonitem = obj.getJSONObject(i);
					TemplateInfo info = new TemplateInfo();
					info.setTemplateID(jsonitem.getInt("templateID"));
					info.setName(jsonitem.getString("name"));
					info.setDigest(jsonitem.getString("digest"));
					//解析“是否归档”和“所属箱子”
					if(jsonitem.has("archiveisForced")){
						info.setArchiveisForced(jsonitem.getString("archiveisForced"));
					};
					if(jsonitem.has("archiveMailbox")){
						info.setArchiveMailbox(jsonitem.getString("archiveMailbox"));
					};
					list.add(info);
				}
			}
			return list;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}

}
