/*
 * Cookie spec that logs each cookie at debug level before the browser-compatible validation runs.
 */
package com.tellafen.crypto.enroll.server;

import android.util.Log;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;

/**
 * 继承BrowserCompatSpec，记录cookie日志并按浏览器兼容规则校验cookie
 */
final class LoggingCookieSpec extends BrowserCompatSpec {
	
    /**
     * The factory argument is accepted but not stored.
     */
    LoggingCookieSpec(LoggingCookieSpecFactory cookieSpecFactory) {
		
	}
    
    @Override
    public void validate(Cookie cookie, CookieOrigin origin)
            throws MalformedCookieException {
        // Logs before validating, so a cookie that validate then rejects still shows up in the
        // log. The tag is the HttpTransport class's toString.
        Log.d(HttpTransport.class.toString(), "set cookie " + cookie.toString());
        super.validate(cookie, origin);
    }
}
