/*
 * Device subclass that hands provider, name, authorization code and application name unchanged to
 * the lmkj device constructor.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.imp.lmkj.DeviceLmkj;

public class DeviceLmblue extends DeviceLmkj
{


    public DeviceLmblue(Provider provider, String name, String authCode, String appName)
    {
        super(provider, name, authCode, appName);
    }

}
