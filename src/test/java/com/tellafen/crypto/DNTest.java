/*
 * Checks DN parsing: names match case-insensitively or by id constant, repeats are indexed, and
 * entries lacking a name or value are dropped.
 */
package com.tellafen.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DNTest {

	@Test
	public void itemsByNameIdAndPosition() {
		DN dn = new DN("cn=Alice, CN=Bob,GIVENNAME=alice@example.test, O=Org, broken, =empty, OU=");
		assertEquals("Alice", dn.getItem("CN", 0));
		assertEquals("Bob", dn.getItem(DN.ID_COMMON_NAME, 1));
		// An index past the last CN gives an empty string, not null.
		assertEquals("", dn.getItem("CN", 2));
		assertEquals(2, dn.getItemCount("CN"));
		assertEquals("alice@example.test", dn.getItem(DN.GIVEN_NAME, 0));
		assertEquals(0, dn.getItemCount("OU"));
		assertEquals(3, dn.itemSet().size());
		assertEquals("CN=Alice,O=Org,G=alice@example.test", dn.toStringSameWithSignCtrl());
	}
}
