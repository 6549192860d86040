package com.tellafen.crypto.enroll.server;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Asks for a gzip reply unless the request already names an encoding.
 */
final class RequestInterceptor implements HttpRequestInterceptor {

	RequestInterceptor(HttpTransport httpTransport) {
	}

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}
	}
}
