/*
 * Provider subclass that passes its configuration unchanged to the lmkj provider.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

public class ProviderLmblue extends ProviderLmkj
{

    public ProviderLmblue(ProviderConfigLmblue config)
    {
        super(config);
    }

}
