/*
 * Turns a JSON array of {hash, cert} string pairs into a list of HashCertInfo in array order.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCryptCertResponse {

	private List<HashCertInfo> certs;
	public List<HashCertInfo> getCerts() {
		return certs;
	}
	public void setCerts(List<HashCertInfo> certs) {
		this.certs = certs;
	}
	
	/**
	 * Both keys are required in every element. One bad element discards the whole list and throws
	 * ResponseDataException with the underlying message. An empty array yields an empty list.
	 */
	public static GetCryptCertResponse parse(JSONArray obj) throws ResponseDataException{
		try{
			GetCryptCertResponse r = new GetCryptCertResponse();
			List<HashCertInfo> list = new ArrayList<HashCertInfo>();
			for(int i=0;i<obj.length();i++){
				JSONObject jsonitem = obj.getJSONObject(i);
				HashCertInfo info = new HashCertInfo();
				info.setHash(jsonitem.getString("hash"));
				info.setCert(jsonitem.getString("cert"));
				list.add(info);
			}
			r.setCerts(list);
			return r;
		}catch(Exception e){
			throw new ResponseDataException(e.getMessage());
		}

	}

}
