/*
 * Checks how ProviderCheckServer answers ACTION_USER_PRESENT broadcasts. The shared manager is
 * rebuilt with one pkcs11 provider whose wrapper path is the JDK's libj2pkcs11.so, a token is
 * plugged into that module, and the server's screen receiver is started. After each broadcast the
 * main looper is run so the receiver acts. While devices are listed, the list object stays the
 * same; after a reset they are listed again; once the token is gone, the devices become null while
 * the manager stays initialized.
 */
package com.tellafen.crypto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.imp.pkcs11.DevicePkcs11;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Token;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProviderCheckServerTest {

	@Test
	public void unlockReinitialisesOnceTheTokenIsGone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a PKCS#11 provider whose module path is a library this machine can load (the JDK's own PKCS#11 glue)
		String lib = new File(System.getProperty("java.home"), "lib/libj2pkcs11.so").getPath();
		String xml = "<crypto version=\"1.0\"><providers><provider type=\"pkcs11\" name=\"token\" deviceName=\"t\""
				+ " version=\"1.0\"><wrapper path=\"" + lib + "\"/></provider></providers></crypto>";
		CryptoConfig config = CryptoConfigFactory.getInstance(context).create(context, new ByteArrayInputStream(xml.getBytes("UTF-8")));
		ProviderManager manager = ProviderManager.Factory.getInstance(context);
		// The order here is tear down, reset, clear, add from the config, initialize, all before
		// the token is plugged in.
		manager.finalize();
		manager.reset();
		manager.clearProviders();
		manager.addProvidersFromConfig(config);
		manager.initialize();
		// Label, serial, SO PIN and user PIN.
		Token token = new Token("token", "0001", "12345678", "12345678");
		Module.getInstance(lib, lib).plugIn(token);

		ProviderCheckServer server = ProviderCheckServer.getInstance(context, manager);
		server.startScreenBroadcastReceiver();
		try {
			List<Device> devices = manager.getDevices();
			assertTrue(devices.get(0) instanceof DevicePkcs11);
			context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			// Robolectric delivers the broadcast on the main looper, and idle runs it before the
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			// With devices present, the broadcast keeps the very same list object instead of
			// listing again.
			assertSame(devices, manager.getDevices());
			// after a reset the devices are listed again
			manager.reset();
			context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(manager.getDevices().get(0) instanceof DevicePkcs11);

			Module.getInstance(lib, lib).unplug(token);
			// listDevice already finds nothing before the broadcast is sent.
			assertEquals(0, manager.listDevice().size());
			context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(manager.getDevices());
			assertTrue(manager.isInited());
		} finally {
			server.stopScreenStateUpdate();
			// Finalizing in finally leaves the shared manager torn down for the next test, even
			// when this one fails.
			manager.finalize();
		}
	}
}
