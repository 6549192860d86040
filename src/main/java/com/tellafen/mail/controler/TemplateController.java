/*
 * Fetches the server's template lists and template files and returns local file paths for them.
 * Each list is fetched once through ServerManager and kept in this instance. getTemplateInfo and
 * getWebTemplateInfo search those lists by id, and the two file-path methods use that lookup to
 * name a file after the template digest, then store the server's stream in the TemplateCache. A
 * single shared instance comes from getInstance.
 */
package com.tellafen.mail.controler;

import android.content.Context;

import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.TemplateCache;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetTemplateRequest;
import com.tellafen.mail.server.request.GetWebTemplateRequest;
import com.tellafen.mail.server.response.TemplateInfo;
import com.tellafen.mail.server.response.WebTemplateInfo;

import java.io.InputStream;
import java.util.List;

public class TemplateController {

	public static final String WEB_TEMPLATE = "webTemplate";
	public static final String WORD_TEMPLATE = "wordTemplate";
	
	private static TemplateController controler;

	private Context context;
	public TemplateController(Context context) {
		this.context = context;
	}

	private List<TemplateInfo> templates;
	private List<WebTemplateInfo> webTemplates;
	public List<WebTemplateInfo> getWebTemplates() {
		return webTemplates;
	}

	public void setWebTemplates(List<WebTemplateInfo> webTemplates) {
		this.webTemplates = webTemplates;
	}

	/**
	 * The word list is fetched only while it is still null and type is WORD_TEMPLATE; after that
	 * it is returned for any type. Before the first fetch, a call with WEB_TEMPLATE returns null.
	 */
	public List<TemplateInfo> getTemplates(String type) throws Exception {
		if (this.templates == null && type.equals(WORD_TEMPLATE)) {
			this.templates = ServerManager.getManager(context).listTemplate().getTemplates();
		}
		return templates;
	}
	
	

	/**
	 * Loaded only on a WEB_TEMPLATE call while still null, so a list given to setWebTemplates is
	 * returned without a fetch.
	 */
	public List<WebTemplateInfo> getWebTemplates(String type) throws Exception {
		if (this.webTemplates == null && type.equals(WEB_TEMPLATE)) {
			this.webTemplates = ServerManager.getManager(context).listWebTemplate().getWebTemplates();
		}
		return webTemplates;
	}
	
	/**
	 * With digest d, a word template is stored as d.doc and served from the cache on later calls;
	 * any other type is named d.html.
	 */
	public String getTemplateFilePath(int templateId,String type) throws Exception {
		TemplateInfo info = getTemplateInfo(templateId, type);
		if (info == null) {
			throw new Exception("无法获取模板");
		}
		String fileName = "";
		if (type.equals(WORD_TEMPLATE)) {
			fileName = info.getDigest() + ".doc";
		} else {
			fileName = info.getDigest() + ".html";
		}
		TemplateCache tc = CacheManager.getTemplateCache(context);
		if (tc.isCached(fileName))
			return tc.getTemplateFile(fileName);
		GetTemplateRequest request = new GetTemplateRequest();
		request.setTemplateID(templateId);
		InputStream is = null;
		try {
			is = ServerManager.getManager(context).getTemplate(request);
			tc.setTemplateFile(fileName, is);
			return tc.getTemplateFile(fileName);
		} finally {
			if (is != null)
				is.close();
		}
	}
	
	/**
	 * WEB_TEMPLATE files end in .htm and other types in .doc; the cache entry is rewritten on
	 * every call.
	 */
	public String getWebTemplateFilePath(int templateId,String type,String kind) throws Exception {
		TemplateInfo info = getWebTemplateInfo(templateId, type, kind);
		if (info == null) {
			throw new Exception("无法获取模板");
		}
		String fileName = "";
		if (type.equals(WEB_TEMPLATE)) {
			fileName = info.getDigest() + ".htm";
		} else {
			fileName = info.getDigest() + ".doc";
		}
		TemplateCache tc = CacheManager.getTemplateCache(context);
		
		// web templates are always downloaded again
		GetWebTemplateRequest request = new GetWebTemplateRequest();
		request.setTemplateID(templateId);
		InputStream is = null;
		try {
			is = ServerManager.getManager(context).getWebTemplate(request);
			tc.setTemplateFile(fileName, is);
			return tc.getTemplateFile(fileName);
		} finally {
			if (is != null)
				is.close();
		}
	}

	public TemplateInfo getTemplateInfo(int templateId,String type) throws Exception {
		TemplateInfo info = null;
		List<TemplateInfo> ts = getTemplates(type);
		if (ts == null)
			return null;
		for (TemplateInfo t : ts) {
			if (t.getTemplateID() == templateId) {
				info = t;
				break;
			}
		}
		return info;
	}
	
	/**
	 * Only groups whose kind equals kind are searched, in list order; a miss moves on to the next
	 * such group, and the first hit ends both loops.
	 */
	public TemplateInfo getWebTemplateInfo(int webTemplateID,String type,String kind) throws Exception {
		TemplateInfo info = null;

		List<WebTemplateInfo> ws = getWebTemplates(type);
		if (ws == null)
			return null;
		
		for (int i = 0; i < ws.size(); i++)
		{
			if (ws.get(i).getTemplateKind().equals(kind))
			{
				List<TemplateInfo> infos = ws.get(i).getInfo();
				for (TemplateInfo t : infos) {
					if (t.getTemplateID() == webTemplateID) {
						info = t;
						break;
					}
				}
				if (info != null)
					break;
			}
		}
		return info;
	}
	
	/**
	 * The context argument is used only when the instance is first created; later calls ignore it.
	 */
	public static TemplateController getInstance(Context context) {
		if (controler == null)
			controler = new TemplateController(context);
		return controler;
	}

}
