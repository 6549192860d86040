package com.tellafen.mail.server;

import org.apache.http.cookie.Cookie;

/**
 * The last cookie of the session (JSESSIONID), kept for the web views that open webmail pages.
 */
public class HttpCookies {

	private static HttpCookies context = new HttpCookies();

	private Cookie cookie;

	public static void setContext(HttpCookies cookies) {
		context = cookies;
	}

	public static HttpCookies getCookies() {
		return context;
	}

	public Cookie getCookie() {
		return cookie;
	}

	public void setCookie(Cookie cookie) {
		this.cookie = cookie;
	}
}
