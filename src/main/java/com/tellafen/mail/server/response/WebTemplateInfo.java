/*
 * Groups a list of TemplateInfo under one template kind, as ListWebTemplateResponse builds it.
 */
package com.tellafen.mail.server.response;

import java.util.List;

public class WebTemplateInfo {
	private String templateKind;
	private List<TemplateInfo> infoes;

	public WebTemplateInfo() {

	}

	public WebTemplateInfo(String kinds, List<TemplateInfo> list) {
		templateKind = kinds;
		// The list is stored as given, not copied, so later changes by the caller show through.
		infoes = list;
	}

	public String getTemplateKind() {
		return templateKind;
	}

	public void setTemplateKind(String kinds) {
		this.templateKind = kinds;
	}

	public List<TemplateInfo> getInfo() {
		return infoes;
	}

	public void setInfo(List<TemplateInfo> list) {
		this.infoes = list;
	}
}
