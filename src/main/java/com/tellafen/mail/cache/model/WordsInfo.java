/*
 * Holder for an id and a text; id is a boxed Long that stays null until setId autoboxes a value.
 */
package com.tellafen.mail.cache.model;

public class WordsInfo {

	private Long id;

	private String wordsText;

	public Long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getWordsText() {
		return wordsText;
	}

	public void setWordsText(String wordsText) {
		this.wordsText = wordsText;
	}

}
