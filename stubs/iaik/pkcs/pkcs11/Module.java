package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11): a virtual token in memory, no native
 * library. Only the members the project calls.
 */
public class Module {
    private static final Map<String, Module> modules = new HashMap<String, Module>();
    private final List<Slot> slots = new ArrayList<Slot>();
    private boolean initialized;

    /** The module at that path (one per path in the process); the wrapper path is not needed. */
    public static synchronized Module getInstance(String modulePath, String wrapperPath) throws IOException {
        if (!new File(modulePath).exists())
            throw new IOException(modulePath + " not found");
        Module m = modules.get(modulePath);
        if (m == null) {
            m = new Module();
            modules.put(modulePath, m);
        }
        return m;
    }

    /** The host's part: insert a token; it shows in its own slot. */
    public synchronized void plugIn(Token token) {
        token.present = true;
        slots.add(new Slot(token));
    }

    /** The host's part: remove a token; its sessions fail from then on. */
    public synchronized void unplug(Token token) throws TokenException {
        token.present = false;
        for (Slot s : new ArrayList<Slot>(slots))
            if (s.getToken() == token)
                slots.remove(s);
    }

    public synchronized void initialize(InitializeArgs args) throws TokenException {
        if (initialized)
            throw new PKCS11Exception(Token.CKR_CRYPTOKI_ALREADY_INITIALIZED);
        initialized = true;
    }

    public synchronized void finalize(Object reserved) throws TokenException {
        if (!initialized)
            throw new PKCS11Exception(Token.CKR_CRYPTOKI_NOT_INITIALIZED);
        initialized = false;
    }

    public synchronized Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        if (!initialized)
            throw new PKCS11Exception(Token.CKR_CRYPTOKI_NOT_INITIALIZED);
        return slots.toArray(new Slot[0]);
    }
}
