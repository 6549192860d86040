/*
 * Turns the stored provider configurations into Provider objects, matching each config's concrete
 * class to the provider built from it. createProviders makes new Provider instances on every call
 * and keeps the order of getProviderConfigs.
 */
package com.tellafen.crypto.imp.config;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.file.ProviderConfigFile;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.lmblue.ProviderConfigLmblue;
import com.tellafen.crypto.imp.lmblue.ProviderLmblue;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;
import com.tellafen.crypto.imp.lmkj.ProviderLmkj;
import com.tellafen.crypto.imp.pkcs11.ProviderConfigPkcs11;
import com.tellafen.crypto.imp.pkcs11.ProviderPkcs11;

import java.util.ArrayList;
import java.util.List;

public class CryptoConfigImp extends CryptoConfig {

    @Override
    public List<Provider> createProviders() {
        List<Provider> list = new ArrayList<>();
        Provider provider;
        List<ProviderConfig> configs = getProviderConfigs();
        for(ProviderConfig config : configs) {
            provider = null;
            if (config instanceof ProviderConfigFile) {
                provider = new ProviderFile((ProviderConfigFile)config);
            } else if(config instanceof ProviderConfigPkcs11) {
                provider = new ProviderPkcs11((ProviderConfigPkcs11)config);
            } else if(config instanceof ProviderConfigLmblue) {
                provider = new ProviderLmblue((ProviderConfigLmblue)config);
            } else if (config instanceof ProviderConfigLmkj) {
                provider = new ProviderLmkj((ProviderConfigLmkj)config);
            }

            // A null provider marks a config class that none of the four branches handled.
            // Skipping it means the returned list can be shorter than the config list, or even
            // empty.
            if(provider != null) {
                list.add(provider);
            }
        }
        return list;
    }
}
