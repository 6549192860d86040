/*
 * Mutable record for one cached mail: its id, size, last access time, and the template id and name
 * linked to it. Each accessor reads or writes its field directly, and the numeric fields stay zero
 * until set.
 */
package com.tellafen.mail.cache.model;

public class CacheMailInfo {

	private int Template_id_pc;

	private int mailId;

	private long mailSize;

	private long accessTime;

	private String templateName;

	public int getTemplate_id_pc() {
		return Template_id_pc;
	}

	public void setTemplate_id_pc(int template_id_pc) {
		Template_id_pc = template_id_pc;
	}

	public int getMailId() {
		return mailId;
	}

	public void setMailId(int mailId) {
		this.mailId = mailId;
	}

	public long getMailSize() {
		return mailSize;
	}

	public void setMailSize(long mailSize) {
		this.mailSize = mailSize;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

}
