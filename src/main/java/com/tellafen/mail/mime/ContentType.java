/*
 * Names three kinds of mail body content: HTML, TEXT and TEMPALTE.
 */
package com.tellafen.mail.mime;

public enum ContentType {
	HTML,
	TEXT,
	TEMPALTE
}
