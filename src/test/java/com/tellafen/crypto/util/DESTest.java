/*
 * Checks the DES string helpers: encrypt turns text, non-ASCII characters included, into a string
 * in the Base64 alphabet that differs from the input, and decrypt turns it back. Decrypting Base64
 * text that encrypt did not make must throw.
 */
package com.tellafen.crypto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DESTest {

	@Test
	public void roundTripAsPrintableText() throws Exception {
		String plain = "{\"soPassword\":\"123456\",\"设备\":\"密码\"}";
		String text = DES.encrypt(plain);
		assertNotEquals(plain, text);
		assertTrue(text.matches("[A-Za-z0-9+/=]+"));
		assertEquals(plain, DES.decrypt(text));
	}

	@Test
	public void textNotMadeByEncryptFails() {
		try {
			// Any exception passes, and only a normal return fails the test.
			DES.decrypt("bm90IGNpcGhlcnRleHQ=");
			fail();
		} catch (Exception e) {
		}
	}
}
