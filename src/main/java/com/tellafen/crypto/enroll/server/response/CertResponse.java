package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.Container;

/**
 * A CA's answer to a certificate request, installed into the container that made the request.
 */
public interface CertResponse {

	void install(Container container) throws CertResponseInstallException;
}
