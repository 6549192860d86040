/*
 * HTTP response hook that swaps a gzip-encoded entity for an HttpTransport.GzipEntity wrapping it,
 * and leaves every other reply unchanged.
 */
package com.tellafen.crypto.enroll.server;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Unpacks a gzip reply, so the transport reads the plain body.
 */
final class ResponseInterceptor implements HttpResponseInterceptor {

	ResponseInterceptor(HttpTransport httpTransport) {
	}

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		HttpEntity entity = response.getEntity();
		// A response with no entity, or with no Content-Encoding header, passes through untouched.
		Header ceheader = entity == null ? null : entity.getContentEncoding();
		if (ceheader != null) {
			for (HeaderElement codec : ceheader.getElements()) {
				// Codec names compare case-insensitively, so "GZIP" also matches. The return stops
				// at the first match, so a header of "gzip, gzip" still wraps the entity only
				// once.
				if (codec.getName().equalsIgnoreCase("gzip")) {
					response.setEntity(new HttpTransport.GzipEntity(entity));
					return;
				}
			}
		}
	}
}
