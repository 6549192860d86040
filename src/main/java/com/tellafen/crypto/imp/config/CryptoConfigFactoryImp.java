/*
 * Builds a CryptoConfig from an XML stream: the root's version attribute is parsed, exactly one
 * providers element is required, and each child element of it becomes a ProviderConfig chosen by
 * its type attribute. The create method records the Context in a field before parsing, because
 * building a file-type provider config reads it. Both createFromAssistor overloads load the stream
 * from Assistor and hand it to create. The three-argument form also lets a listener decide what
 * happens when loading, parsing or a VersionChecker check fails.
 */
package com.tellafen.crypto.imp.config;

import android.content.Context;

import com.tellafen.crypto.Assistor;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.imp.file.ProviderConfigFile;
import com.tellafen.crypto.imp.lmblue.ProviderConfigLmblue;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;
import com.tellafen.crypto.imp.pkcs11.ProviderConfigPkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CryptoConfigFactoryImp extends CryptoConfigFactory {

    /**
     * Holds the Context from the latest create call. createProviderConfig reads it for file-type
     * providers, so it must be assigned before any provider element is converted.
     */
    private Context mContext;

    @Override
    public CryptoConfig create(Context context, InputStream stream) throws CryptoConfigException {
        mContext = context;
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

        CryptoConfigImp cCfg = new CryptoConfigImp();
        try {
            //创建documentBuilder对象
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            //通过文档对象获取根节点
            Element crypto = builder.parse(stream).getDocumentElement();

            Version version = Version.parse(ConfigUtil.getAttribute(crypto,"version"));

            // getElementsByTagName searches every descendant of the root, not just its direct
            // children, so a nested providers element also counts toward the limit of one.
            NodeList providersNode = crypto.getElementsByTagName("providers");
            if (providersNode == null) {
                CryptoConfigException cryptoConfigException = new CryptoConfigException();
                cryptoConfigException.setDetailMessage("miss providers node");
                throw cryptoConfigException;
            }
            // Exactly one providers element is accepted; zero or several both fail here.
            if (providersNode.getLength() != 1) {
                CryptoConfigException cryptoConfigException = new CryptoConfigException();
                cryptoConfigException.setDetailMessage("too many providers node");
                throw cryptoConfigException;
            }
            List<ProviderConfig> providerConfigList = new ArrayList<>();
            // The break ends the loop after its first pass, so only the single providers element
            // is read and its siblings are never visited. Its child elements are converted in
            // document order, and the first one that fails aborts the whole parse.
            for (Node p = providersNode.item(0); p != null; p = p.getNextSibling()) {
                List<Element> elements = ConfigUtil.childElements(p);

                for (int i = 0; i< elements.size(); i++) {
                    providerConfigList.add(createProviderConfig(elements.get(i)));
                }
                break;
            }

            cCfg.setProviderConfigs(providerConfigList);
            cCfg.setVersion(version);
        } catch (Exception e) {
            // Every failure in the try, including the CryptoConfigExceptions thrown above, is
            // replaced by a new CryptoConfigException carrying only the original's message.
            CryptoConfigException cryptoConfigException = new CryptoConfigException();
            cryptoConfigException.setDetailMessage(e.getMessage());
            throw cryptoConfigException;
        } finally {
            try {
                // The stream is closed whether parsing succeeds or fails, so callers must not
                // reuse it; errors while closing are ignored.
                stream.close();
            } catch (IOException ioException) {

            }
        }

        return cCfg;
    }

    private ProviderConfig createProviderConfig(Element element) throws CryptoConfigException {
        ProviderConfig provider = null;
        String type = ConfigUtil.getAttribute(element, "type");
        // The match ignores case, so "PKCS11" and "pkcs11" select the same config. Any value other
        // than the four handled ones raises a CryptoConfigException.
        if (type.toLowerCase().equals("file")) {
            provider = ProviderConfigFile.create(element, mContext);
        } else if (type.toLowerCase().equals("pkcs11")) {
            provider = ProviderConfigPkcs11.create(element);
        } else if (type.toLowerCase().equals("lmkj")) {
            provider = ProviderConfigLmkj.create(element);
        } else if (type.toLowerCase().equals("lmblue")) {
            provider = ProviderConfigLmblue.create(element);
        } else {
            CryptoConfigException cryptoConfigException = new CryptoConfigException();
            cryptoConfigException.setDetailMessage("illegal type attribute");
            throw cryptoConfigException;
        }
        return provider;
    }

    @Override
    public CryptoConfig createFromAssistor(Context context) throws CryptoConfigException {
        CryptoConfig cryptoConfigImp;
        try {
            // Any failure, in fetching the stream or in parsing it, is rethrown as a
            // CryptoConfigException with the original message.
            InputStream stream = Assistor.getCryptoConfig(context);
            cryptoConfigImp = create(context, stream);
        } catch(Exception ex) {
            CryptoConfigException cryptoConfigException = new CryptoConfigException();
            cryptoConfigException.setDetailMessage(ex.getMessage());
            throw cryptoConfigException;
        }
        return cryptoConfigImp;
    }

    @Override
    public CryptoConfig createFromAssistor(Context context, CryptoConfigListener listener, VersionChecker versionChecker) throws CryptoConfigException, VersionCheckException, PendingException {
        // Three stages run in order: fetch, parse, then version check. At each failing stage the
        // listener's answer decides the outcome: 0 aborts, 2 throws PendingException, and any
        // other value calls this method again with a null listener and checker.
        CryptoConfig cryptoConfigImp;
        InputStream stream = null;
        try {
            stream = Assistor.getCryptoConfig(context);
        } catch (Exception ex) {
            if (listener == null) {
                CryptoConfigException cryptoConfigException = new CryptoConfigException();
                cryptoConfigException.setDetailMessage(ex.getMessage());
                throw cryptoConfigException;
            }
            // 0: abort, 2: pending, otherwise retry without listener and checker
            int selection = listener.onNotFoundConfig(context);
            if (selection == 0) {
                CryptoConfigException cryptoConfigException = new CryptoConfigException();
                cryptoConfigException.setDetailMessage(ex.getMessage());
                throw cryptoConfigException;

            } else if (selection == 2) {
                throw new PendingException("更新应用程序");

            } else {
                // Passing null for both listener and checker makes the retry a single plain
                // attempt. A second fetch or parse failure throws CryptoConfigException directly,
                // and a successful parse returns with no version check.
                cryptoConfigImp = createFromAssistor(context, null, null);
                return cryptoConfigImp;
            }
        }
        try {
            cryptoConfigImp = create(context, stream);
            if (versionChecker == null) {
                return cryptoConfigImp;
            }
        } catch (CryptoConfigException cryptoConfigException) {
            if (listener == null) {
                throw cryptoConfigException;
            }

            int selection = listener.onConfigParseError(context);
            if (selection == 0) {
                CryptoConfigException configException = new CryptoConfigException();
                configException.setDetailMessage(cryptoConfigException.getMessage());
                throw configException;

            } else if (selection == 2) {
                throw new PendingException("更新应用程序");

            } else {
                cryptoConfigImp = createFromAssistor(context, null, null);
                return cryptoConfigImp;
            }
        }
        // The config-level version is checked first. Provider versions are checked only if it
        // passes, in list order, stopping at the first provider that fails.
        boolean checkResult = versionChecker.checkVersion(cryptoConfigImp.getVersion());
        if(checkResult) {
            List<ProviderConfig> list = cryptoConfigImp.getProviderConfigs();
            for (ProviderConfig p : list) {
                checkResult = versionChecker.checkProviderVersion(p);
                if (!checkResult) {
                    break;
                }
            }
        }
        if (!checkResult) {
            if (listener == null) {
                VersionCheckException versionCheckException = new VersionCheckException();
                throw versionCheckException;
            }
            int selection = listener.onVersionCheckFailed(context);
            if (selection == 0) {
                VersionCheckException versionCheckException = new VersionCheckException();
                throw versionCheckException;

            } else if (selection == 2) {
                throw new PendingException("正在更新应用程序");

            } else {
                // The reloaded config replaces the one that failed and is returned without being
                // checked again.
                cryptoConfigImp = createFromAssistor(context, null, null);
            }
        }
        return cryptoConfigImp;
    }
}
