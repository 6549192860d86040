/*
 * Subclass of the lmkj asymmetric crypter for this device family; its constructor forwards every
 * argument unchanged to the parent.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.AsymCrypterLmkj;

public class AsymCrypterLmblue extends AsymCrypterLmkj
{
    private ContainerLmblue container = null;
    private boolean encrypt;

	public AsymCrypterLmblue(ContainerLmblue container, boolean encrypt, String containerType)
	{
        super(container, encrypt, containerType);
    }
}
