package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.Container;

/**
 * A certificate request made with a container's key.
 */
public interface CertRequest {

	void generate(Container container) throws CertRequestGenerateException;
}
