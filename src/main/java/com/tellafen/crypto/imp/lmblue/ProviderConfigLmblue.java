/*
 * Provider configuration subclass; its constructor forwards name, device name, version,
 * authorization code, application name and communication type unchanged.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

public class ProviderConfigLmblue extends ProviderConfigLmkj
{

    public ProviderConfigLmblue(String name, String deviceName, Version version, String authCode, String appName, String communicateType)
    {
        super(name, deviceName, version, authCode, appName, communicateType);
    }

}
