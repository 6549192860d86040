/*
 * Describes how to reach a PKCS#11 token: a wrapper library, an optional module library, extra
 * native libraries, and optional tables that map algorithm names to mechanism and key-type codes.
 * Instances come either from built-in presets for two device types, whose library paths are joined
 * onto a root directory chosen by install location, or from an XML element parsed in
 * create(Element). ProviderPkcs11 reads the paths during initialize, while the mechanism and
 * key-type tables are only stored and returned here.
 */
package com.tellafen.crypto.imp.pkcs11;

import android.content.Context;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import java.util.List;

import org.w3c.dom.Element;

public class ProviderConfigPkcs11 extends ProviderConfig {
    /**
     * Type keys accepted by create(String, ...); any other value yields null.
     */
    public static final String FT_SDKEY = "ftsdkey";
    public static final String WD_SDKEY = "wdsdkey";

    /**
     * Flags for create(String, int, Context) that select which install location supplies the
     * libraries.
     */
    public static final int LIB_LOCAL = 1;
    public static final int LIB_ASSISTOR = 2;

    /**
     * Paths handed to System.load. wrapperLib is needed by initialize, while pkcs11Lib may be
     * null, in which case the wrapper path also serves as the module.
     */
    private String wrapperLib;
    private String pkcs11Lib;
    private String[] libs;
    /**
     * Algorithm-to-code tables. They are null when not configured, as in the WD preset and in XML
     * without the matching section.
     */
    private MechanismConfig[] symCryptMechanism;
    private MechanismConfig[] symKeyGenMechanism;
    private KeyTypeConfig[] symKeyType;

    public String getPkcs11Lib() {
        return pkcs11Lib;
    }

    public void setPkcs11Lib(String pkcs11Lib) {
        this.pkcs11Lib = pkcs11Lib;
    }

    public String[] getLibs() {
        return libs;
    }

    public void setLibs(String[] libs) {
        this.libs = libs;
    }

    public String getWrapperLib() {
        return wrapperLib;
    }

    public void setWrapperLib(String wrapperLib) {
        this.wrapperLib = wrapperLib;
    }

    public MechanismConfig[] getSymCryptMechanism() {
        return symCryptMechanism;
    }

    public void setSymCryptMechanism(MechanismConfig[] symCryptMechanism) {
        this.symCryptMechanism = symCryptMechanism;
    }

    public MechanismConfig[] getSymKeyGenMechanism() {
        return symKeyGenMechanism;
    }

    public void setSymKeyGenMechanism(MechanismConfig[] symKeyGenMechanism) {
        this.symKeyGenMechanism = symKeyGenMechanism;
    }

    public KeyTypeConfig[] getSymKeyType() {
        return symKeyType;
    }

    public void setSymKeyType(KeyTypeConfig[] symKeyType) {
        this.symKeyType = symKeyType;
    }

    /**
     * Leaves the three mechanism and key-type tables null.
     */
    public ProviderConfigPkcs11(String name, String deviceName, Version version, String wrapperLib, String pkcs11Lib, String[] libs) {
        super(name, deviceName, version);
        this.wrapperLib = wrapperLib;
        this.pkcs11Lib = pkcs11Lib;
        this.libs = libs;
    }

    public ProviderConfigPkcs11(String name, String deviceName, Version version, String wrapperLib, String pkcs11Lib, String[] libs, MechanismConfig[] symCryptMechanism, MechanismConfig[] symKeyGenMechanism, KeyTypeConfig[] symKeyType) {
        super(name, deviceName, version);
        this.wrapperLib = wrapperLib;
        this.pkcs11Lib = pkcs11Lib;
        this.libs = libs;
        this.symCryptMechanism = symCryptMechanism;
        this.symKeyGenMechanism = symKeyGenMechanism;
        this.symKeyType = symKeyType;
    }

    public static ProviderConfigPkcs11 create(String type, String rootPath) {
        ProviderConfigPkcs11 pkcs;
        if (type.equals(FT_SDKEY)) {
            // ProviderPkcs11.initialize loads these in array order and stops at the first one that
            // fails.
            String[] libs = {rootPath + "libstlport.so", rootPath + "libFeiTian.so", rootPath + "libshuttle_p11v220.so"};
            // Each alg string maps to a token-specific mechanism code, written as a decimal long.
            MechanismConfig[] symCrypt = {
                new MechanismConfig("SSF33/ECB/NoPadding", 2147483684L),
                new MechanismConfig("SSF33/CBC/NoPadding", 2147483683L),
                new MechanismConfig("SSF33/CBC/PKCS5Padding", 2147483685L),
                new MechanismConfig("SCB2/ECB/NoPadding", 2147483691L),
                new MechanismConfig("SCB2/CBC/NoPadding", 2147483690L),
                new MechanismConfig("SCB2/CBC/PKCS5Padding", 2147483692L)
            };
            MechanismConfig[] symKeyGen = {
                new MechanismConfig("SSF33", 2147483681L),
                new MechanismConfig("SCB2", 2147483688L)
            };
            // The key-type codes here repeat the key generation mechanism codes for the same
            // algorithms.
            KeyTypeConfig[] keyType = {
                new KeyTypeConfig("SSF33", 2147483681L),
                new KeyTypeConfig("SCB2", 2147483688L)
            };
            // The module path is also the last entry of libs, so it has already been loaded once
            // when initialize loads the module.
            pkcs = new ProviderConfigPkcs11("ft-sdkey", "示例数字证书设备-FTSD", Version.UNKNOWN, rootPath + "libPKCS11wrapper.so", rootPath + "libshuttle_p11v220.so", libs, symCrypt, symKeyGen, keyType);
        } else if (type.equals(WD_SDKEY)) {
            String[] libs = {rootPath + "libWDPKCS11.so"};
            // Uses the short constructor, so this preset has no mechanism or key-type tables.
            pkcs = new ProviderConfigPkcs11("wd-sdkey", "示例数字证书设备-WDSD", Version.UNKNOWN, rootPath + "libPKCS11wrapper.so", rootPath + "libWDPKCS11.so", libs);
        } else {
            // Unknown types give null rather than an exception. A null type throws
            // NullPointerException at equals.
            pkcs = null;
        }
        return pkcs;
    }

    /**
     * Each root path ends with a slash because create appends bare file names. context is read
     * only for LIB_LOCAL, so it may be null with LIB_ASSISTOR, and any other flag returns null.
     */
    public static ProviderConfigPkcs11 create(String type, int libFlag, Context context) {
        if (libFlag == LIB_ASSISTOR) {
            return create(type, "/data/data/com.tellafen.client.assistor/lib/");
        } else if (libFlag == LIB_LOCAL) {
            return create(type, "/data/data/" + context.getPackageName() + "/lib/");
        } else {
            return null;
        }
    }

    /**
     * Accepts decimal or 0x/0X hexadecimal: "0x1F" gives 31 and "42" gives 42. A sign before the
     * prefix, as in "-0x1F", fails the prefix test and throws NumberFormatException, as does any
     * non-numeric text. That unchecked exception passes out of create(Element) uncaught.
     */
    private static long parseLong(String str) {
        if (str.startsWith("0x") || str.startsWith("0X")) {
            return Long.parseLong(str.substring(2), 16);
        } else {
            return Long.parseLong(str);
        }
    }

    /**
     * Expects name, deviceName and version attributes, and a wrapper child with a path. It also
     * reads optional libs/lib, module, symCryptMechanisms, symKeyGenMechanisms and symKeyTypes
     * sections.
     */
    public static ProviderConfigPkcs11 create(Element element) throws CryptoConfigException {
        String name = ConfigUtil.getAttribute(element, "name");
        String deviceName = ConfigUtil.getAttribute(element, "deviceName");
        Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));

        // Without a libs element libs stays null and initialize skips the extra loading. An empty
        // libs element gives an empty array.
        String[] libs = null;
        Element elibs = ConfigUtil.childElement(element, "libs");
        if (elibs != null) {
            List<Element> elib = ConfigUtil.childElements(elibs, "lib");
            libs = new String[elib.size()];
            for (int i = 0; i < elib.size(); i++) {
                String path = ConfigUtil.getAttribute(elib.get(i), "path");
                libs[i] = path;
            }
        }

        // An absent module element leaves null, which initialize handles by passing the wrapper
        // library as both arguments of Module.getInstance.
        String module = null;
        Element emodule = ConfigUtil.childElement(element, "module");
        if (emodule != null) {
            module = ConfigUtil.getAttribute(emodule, "path");
        }

        String wrapper;
        Element ewrapper = ConfigUtil.childElement(element, "wrapper");
        // wrapper is the only child whose absence raises CryptoConfigException.
        if (ewrapper == null) {
            CryptoConfigException ex =  new CryptoConfigException();
            ex.setDetailMessage("miss wrapper element");
            throw ex;
        } else {
            wrapper = ConfigUtil.getAttribute(ewrapper, "path");
        }

        MechanismConfig[] symCryptMechanisms = null;
        Element esymCryptMechanisms = ConfigUtil.childElement(element, "symCryptMechanisms");
        if (esymCryptMechanisms != null) {
            List<Element> esymCryptMechanism = ConfigUtil.childElements(esymCryptMechanisms, "symCryptMechanism");
            symCryptMechanisms = new MechanismConfig[esymCryptMechanism.size()];
            for (int i = 0; i < esymCryptMechanism.size(); i++) {
                String alg = ConfigUtil.getAttribute(esymCryptMechanism.get(i), "alg");
                String mechanism = ConfigUtil.getAttribute(esymCryptMechanism.get(i), "mechanism");
                // Entries keep document order. The mechanism text goes through parseLong, so both
                // hex and decimal work.
                symCryptMechanisms[i] = new MechanismConfig(alg, parseLong(mechanism));
            }
        }

        MechanismConfig[] symKeyGenMechanisms = null;
        Element esymKeyGenMechanisms = ConfigUtil.childElement(element, "symKeyGenMechanisms");
        if (esymKeyGenMechanisms != null) {
            List<Element> esymKeyGenMechanism = ConfigUtil.childElements(esymKeyGenMechanisms, "symKeyGenMechanism");
            symKeyGenMechanisms = new MechanismConfig[esymKeyGenMechanism.size()];
            for (int i = 0; i < esymKeyGenMechanism.size(); i++) {
                String alg = ConfigUtil.getAttribute(esymKeyGenMechanism.get(i), "alg");
                String mechanism = ConfigUtil.getAttribute(esymKeyGenMechanism.get(i), "mechanism");
                symKeyGenMechanisms[i] = new MechanismConfig(alg, parseLong(mechanism));
            }
        }

        KeyTypeConfig[] symKeyTypes = null;
        Element esymKeyTypes = ConfigUtil.childElement(element, "symKeyTypes");
        if (esymKeyTypes != null) {
            List<Element> esymKeyType = ConfigUtil.childElements(esymKeyTypes, "symKeyType");
            symKeyTypes = new KeyTypeConfig[esymKeyType.size()];
            for (int i = 0; i < esymKeyType.size(); i++) {
                String alg = ConfigUtil.getAttribute(esymKeyType.get(i), "alg");
                String keyType = ConfigUtil.getAttribute(esymKeyType.get(i), "keyType");
                // Key-type values are parsed the same way, accepting hex or decimal.
                symKeyTypes[i] = new KeyTypeConfig(alg, parseLong(keyType));
            }
        }
        return new ProviderConfigPkcs11(name, deviceName, version, wrapper, module, libs, symCryptMechanisms, symKeyGenMechanisms, symKeyTypes);
    }
}
