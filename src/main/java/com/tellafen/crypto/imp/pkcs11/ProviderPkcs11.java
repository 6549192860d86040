/*
 * Loads a token's native libraries as named in a ProviderConfigPkcs11, opens and initializes the
 * PKCS#11 module through the IAIK wrapper, and lists one DevicePkcs11 for each slot holding a
 * token. initialize must succeed before listDevices returns anything, because the module field and
 * the initialized flag both gate it. finalize releases the module and clears the flag.
 */
package com.tellafen.crypto.imp.pkcs11;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProviderPkcs11 extends ProviderBase {
    private ProviderConfigPkcs11 config;
    /**
     * Set by initialize and not cleared by finalize. listDevices also checks the initialized flag,
     * so it does not use a finalized module.
     */
    private Module module;
    private Context context;

    @Override
    public ProviderConfig getConfig() {
        return config;
    }

    public ProviderPkcs11(ProviderConfigPkcs11 config) {
        this.config = config;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Returns false and logs when the file is missing or System.load fails (an
     * UnsatisfiedLinkError for a file that is no library). System.load needs an absolute path.
     */
    private boolean loadLib(String lib) {
        boolean result = false;
        File f = new File(lib);
        if (!f.exists()) {
            LogUtil.error(getConfig().getName(), "init fail: lib " + f.getPath() + " not exist");
        } else {
            try {
                System.load(f.getPath());
            } catch (Throwable e) {
                LogUtil.error(getConfig().getName(), "init fail: can not load lib " + f.getPath(), e);
                return result;
            }
            LogUtil.info(getConfig().getName(), "load lib: " + f.getPath());
            result = true;
        }
        return result;
    }

    @Override
    public boolean initialize() {
        boolean result = false;
        // Cleared first so any early return leaves the provider marked uninitialized.
        setInitialized(false);
        String moduleLib = config.getPkcs11Lib();
        String wrapperLib = config.getWrapperLib();

        // Extra libraries load in config order, and the first failure returns before the module or
        // wrapper is touched.
        if (config.getLibs() != null) {
            for (String s : config.getLibs()) {
                if (!loadLib(s)) {
                    return result;
                }
            }
        }

        // A module path that fails to load skips everything below, and the method returns false.
        if (moduleLib == null || loadLib(moduleLib)) {
            if (!loadLib(wrapperLib)) {
                return result;
            }

            try {
                if (moduleLib == null) {
                    // With no separate module library, the wrapper path serves as both module and
                    // wrapper.
                    module = Module.getInstance(wrapperLib, wrapperLib);
                } else {
                    module = Module.getInstance(moduleLib, wrapperLib);
                }
                module.initialize(new DefaultInitializeArgs());
            } catch (PKCS11Exception e) {
                // 401 = CKR_CRYPTOKI_ALREADY_INITIALIZED
                if (e.getErrorCode() != 401L) {
                    LogUtil.error(getConfig().getName(), "init fail", e);
                    return result;
                }
            } catch (Exception e) {
                LogUtil.error(getConfig().getName(), "init fail", e);
                return result;
            }
            // Reached on success or on the already-initialized code, so a module initialized
            // elsewhere is still treated as ready.
            LogUtil.info(getConfig().getName(), "module init success");
            setInitialized(true);
            result = true;
        }
        return result;
    }

    @Override
    public void finalize() {
        if (module != null) {
            try {
                // Errors are only logged, and the flag is cleared either way.
                module.finalize(null);
                LogUtil.info(getConfig().getName(), "finalize ok");
            } catch (Throwable e) {
                LogUtil.error(getConfig().getName(), "finalize fail", e);
            }
        }
        setInitialized(false);
    }

    @Override
    public List<? extends Device> listDevices() {
        List<DevicePkcs11> devices = new ArrayList<DevicePkcs11>();
        if (module != null && isInitialized()) {
            try {
                // true asks only for slots with a token present. A failure partway through returns
                // the devices added so far.
                Slot[] slots = module.getSlotList(true);
                LogUtil.debug(getConfig().getName(), "getSlotList find slot count " + slots.length);
                for (int i = 0; i < slots.length; i++) {
                    DevicePkcs11 d = new DevicePkcs11(this, slots[i].getToken());
                    devices.add(d);
                    LogUtil.debug(getConfig().getName(), "add device,tokenID=" + slots[i].getToken().getTokenID());
                }
            } catch (Exception e) {
                LogUtil.error(getConfig().getName(), "list devices failed", e);
            }
        }
        return devices;
    }
}
