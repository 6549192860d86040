/*
 * Packs a list of questions into a single form field named questions, holding a JSON array with
 * one object per question.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetQuestionRequest implements UrlEncodedForm {

	private List<Question> questionList ;
	
	public List<Question> getQuestionList() {
		return questionList;
	}
	public void setQuestionList(List<Question> questionList) {
		this.questionList = questionList;
	}
	

	/**
	 * Returns null, not an empty list, when questionList is null or empty, so callers must check
	 * the result. Otherwise two questions give one pair whose value is a two-element array such as
	 * [{"index":…,"question":…,"answer":…},{…}], in list order.
	 */
	public List<NameValuePair> getForm() throws HttpException, JSONException {
		List<NameValuePair> param = null ;
		if( questionList != null && questionList.size() > 0 ) 
		{
			param = new ArrayList<NameValuePair>();
			JSONArray questionArray = new JSONArray();
			for( Question question : questionList )
			{
				JSONObject json = new JSONObject() ;
				json.put("index", question.getIndex() );
				json.put("question", question.getQuestion() );
				json.put("answer", question.getAnswer() );
				questionArray.put(json);
			}
			
			param.add(new BasicNameValuePair("questions", questionArray.toString() ));
		}
		
		return param;
	}

}
