/*
 * Signer subclass whose constructor forwards container, signature algorithm and container type to
 * the lmkj signer.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.SignerLmkj;

public class SignerLmblue extends SignerLmkj
{
    public SignerLmblue(ContainerLmblue container, String signatureAlgorithm, String containerType)
    {
        super(container, signatureAlgorithm, containerType);
    }
}
