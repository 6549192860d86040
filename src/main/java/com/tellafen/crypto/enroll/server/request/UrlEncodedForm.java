/*
 * Contract for a request that returns its form fields as an untyped List.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpException;

public interface UrlEncodedForm {

	List getForm() throws HttpException, UnsupportedEncodingException;
	
}
