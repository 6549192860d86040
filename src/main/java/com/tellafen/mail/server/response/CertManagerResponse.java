package com.tellafen.mail.server.response;

import com.google.gson.Gson;
import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The certificates of the account (certManager.do op 1), read by Gson under the JSON names
 * certList, id, enable, cert_id, device, sDate, eDate.
 */
public class CertManagerResponse {
	private List<CertInfo> certList = new ArrayList<CertInfo>();

	public List<CertInfo> getCertList() {
		return certList;
	}

	public static CertManagerResponse parse(JSONObject obj) throws ResponseDataException {
		try {
			return new Gson().fromJson(obj.toString(), CertManagerResponse.class);
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}

	/**
	 * A certificate of the account; id and enable are null for one that is only on this phone.
	 */
	public static class CertInfo {
		private Long id;
		private Boolean enable;
		private String cert_id;
		private String device;
		private String sDate;
		private String eDate;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Boolean getEnable() {
			return enable;
		}

		public void setEnable(Boolean enable) {
			this.enable = enable;
		}

		public String getCert_id() {
			return cert_id;
		}

		public void setCert_id(String cert_id) {
			this.cert_id = cert_id;
		}

		public String getDevice() {
			return device;
		}

		public void setDevice(String device) {
			this.device = device;
		}

		public String getsDate() {
			return sDate;
		}

		public void setsDate(String sDate) {
			this.sDate = sDate;
		}

		public String geteDate() {
			return eDate;
		}

		public void seteDate(String eDate) {
			this.eDate = eDate;
		}
	}
}
