/*
 * Extracts the single "sensitiveWords" string from a server reply.
 */
package com.tellafen.mail.server.response;

import com.tellafen.mail.server.ResponseDataException;

import org.json.JSONObject;

public class CheckSensitiveWordsResponse {
	
	private String sensitiveWords;

	public String getSensitiveWords() {
		return sensitiveWords;
	}

	public void setSensitiveWords(String sensitiveWords) {
		this.sensitiveWords = sensitiveWords;
	}
	
	/**
	 * getString throws if the key is absent. Any exception, including one from a null obj, is
	 * rethrown as ResponseDataException carrying only its message.
	 */
	public static CheckSensitiveWordsResponse parse(JSONObject obj) throws ResponseDataException{
		try{
			CheckSensitiveWordsResponse r = new CheckSensitiveWordsResponse();
			r.setSensitiveWords(obj.getString("sensitiveWords"));
			return r;
		}catch(Exception e){
			throw new ResponseDataException(e.getMessage());
		}
	}

}
