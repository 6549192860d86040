package com.tellafen.mail.server.response;

/**
 * A skin image: its name, where to fetch it and its version. Gson writes these fields under their own names.
 */
public class ImageInfo {
	private String name;
	private String url;
	private String update;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}
}
