/*
 * Turns a JSON array of {email, hashes[]} objects into a list of CryptCertInfo, one per element
 * and in array order.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCryptCertInfoResponse {
	
	private List<CryptCertInfo> cryptCerts;

	public List<CryptCertInfo> getCryptCerts() {
		return cryptCerts;
	}

	public void setCryptCerts(List<CryptCertInfo> cryptCerts) {
		this.cryptCerts = cryptCerts;
	}
	
	/**
	 * An empty array gives an empty list, not null. Any missing "email" or "hashes", or a
	 * non-object element, fails the whole parse with ResponseDataException.
	 */
	public static GetCryptCertInfoResponse parse(JSONArray obj) throws ResponseDataException{
		try{
			GetCryptCertInfoResponse r = new GetCryptCertInfoResponse();
			List<CryptCertInfo> cc = new ArrayList<CryptCertInfo>();
			for(int i=0;i<obj.length();i++){
				CryptCertInfo info = new CryptCertInfo();
				JSONObject item = obj.getJSONObject(i);
				info.setEmail(item.getString("email"));
				// Hashes are copied as strings in array order. For example, ["h1","h2"] gives a
				// two-element list.
				JSONArray attr = item.getJSONArray("hashes");
				List<String> hashes = new ArrayList<String>();
				for(int j=0; j<attr.length(); j++){
					String h = attr.getString(j);
					hashes.add(h);
				}
				info.setHashes(hashes);
				cc.add(info);
			}
			r.setCryptCerts(cc);
			return r;
		}catch(Exception e){
			throw new ResponseDataException(e.getMessage());
		}
	}

}
