/*
 * Implements CertResponse for an SM2 response built from a signing certificate string plus
 * encryption key and certificate bytes.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.Container;

public class SM2CertResponse implements CertResponse {

    public SM2CertResponse(String signCert, byte[] encKeyBlob, byte[] encCert) {
    }

    @Override
    public void install(Container container) throws CertResponseInstallException {

    }
}
