/*
 * Checks that CryptoConfigFactory turns crypto XML into provider configs and rejects malformed
 * documents. Each case hands create a stream: either the app's crypto.xml asset or a string built
 * by provider(), which wraps one provider element in a crypto root of version 1.0. The accepted
 * cases read back the provider's name, device name, file types and the providers it creates. One
 * case first writes a keystore through TestKeyStores so that the created provider has a device to
 * list.
 */
package com.tellafen.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.file.ProviderConfigFile;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptoConfigTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The XML is encoded as UTF-8 bytes so that non-ASCII attribute values reach the parser
	 * unchanged.
	 */
	private CryptoConfig parse(String xml) throws Exception {
		return CryptoConfigFactory.getInstance(context).create(context, new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Attributes are spliced raw into the start tag and children between the tags, so callers
	 * supply their own quoting and escaping.
	 */
	private static String provider(String attributes, String children) {
		return "<crypto version=\"1.0\"><providers><provider " + attributes + ">" + children + "</provider></providers></crypto>";
	}

	@Test
	public void readsTheAppsFileProvider() throws Exception {
		// The asset must declare exactly one file provider with three file types, the first BKS,
		// and yield one created provider.
		CryptoConfig config = CryptoConfigFactory.getInstance(context).create(context, context.getAssets().open("crypto.xml"));
		assertEquals(new Version(1, 0).toString(), config.getVersion().toString());
		assertEquals(1, config.getProviderConfigs().size());
		ProviderConfigFile file = (ProviderConfigFile) config.getProviderConfigs().get(0);
		assertEquals("file", file.getName());
		assertEquals("河北CA数字证书设备-FILE", file.getDeviceName());
		assertEquals(3, file.getFileType().length);
		assertEquals(FileType.BKS, file.getFileType()[0].getType());
		assertEquals(1, config.createProviders().size());
	}

	@Test
	public void providerWithoutFileTypesListsDevices() throws Exception {
		// The keystore is written under filesDir/tellafen. A provider with no fileTypes element
		// still lists it as one device.
		TestKeyStores.write(context, "carol", "Carol", "Test CA");
		CryptoConfig config = parse(provider("type=\"file\" name=\"f\" deviceName=\"d\" version=\"1.0\"", ""));
		Provider provider = config.createProviders().get(0);
		assertEquals(1, provider.listDevices().size());
	}

	@Test
	public void malformedConfigsFail() throws Exception {
		// Each document differs from an accepted one in one point: a missing name, version "1"
		// instead of "1.0", type smartcard, a jks file type, no root version, or a doubled
		// providers element.
		String[] bad = {
				provider("type=\"file\" deviceName=\"d\" version=\"1.0\"", ""),
				provider("type=\"file\" name=\"f\" deviceName=\"d\" version=\"1\"", ""),
				provider("type=\"smartcard\" name=\"f\" deviceName=\"d\" version=\"1.0\"", ""),
				provider("type=\"file\" name=\"f\" deviceName=\"d\" version=\"1.0\"", "<fileTypes><fileType type=\"jks\" fileSuffix=\".jks\"/></fileTypes>"),
				"<crypto><providers/></crypto>",
				"<crypto version=\"1.0\"><providers/><providers/></crypto>",
		};
		// fail(xml) names the document that was wrongly accepted. Only CryptoConfigException is
		// caught, so any other exception ends the test as an error.
		for (String xml : bad) {
			try {
				parse(xml);
				fail(xml);
			} catch (CryptoConfigException e) {
			}
		}
	}
}
