/*
 * Symmetric crypter subclass that forwards device, algorithm, direction, key and IV unchanged to
 * its parent.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.SymCrypterLmkj;

public class SymCrypterLmblue extends SymCrypterLmkj
{

	public SymCrypterLmblue(DeviceLmblue device, String alg, boolean encrypt, byte[] key, byte[] iv)
	{
        super(device, alg, encrypt, key, iv);
    }
}
