package com.tellafen.mail.server.request;

/**
 * A security question with its answer, as SetQuestionRequest sends it.
 */
public class Question {
	private int index;
	private String question;
	private String answer;

	public int getIndex() {
		return index;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}

}
