/*
 * Checks RegexUtil's validators with inputs at and just past each length limit, plus null, mixed
 * scripts and wrong separators.
 */
package com.tellafen.mail.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegexUtilTest {

	/** "4-32 letters a-z, digits 0-9 or underscores" (ChangePasswordActivity). */
	@Test
	public void passwordIsFourToThirtyTwoWordCharacters() {
		// Four characters is the shortest accepted password.
		assertTrue(RegexUtil.checkPassword("ab_9"));
		// Exactly 32 characters passes, and upper case is accepted.
		assertTrue(RegexUtil.checkPassword("A23456789012345678901234567890_2"));
		assertFalse(RegexUtil.checkPassword("abc"));
		// 33 characters is one over the limit.
		assertFalse(RegexUtil.checkPassword("A234567890123456789012345678901_3"));
		assertFalse(RegexUtil.checkPassword("pass word"));
		// null gives false rather than throwing.
		assertFalse(RegexUtil.checkPassword(null));
	}

	/** "up to 25 Chinese characters, or up to 50 English letters". */
	@Test
	public void fullNameIsChineseOrEnglishWithinItsLength() {
		assertTrue(RegexUtil.checkFullName("张三"));
		assertTrue(RegexUtil.checkFullName("John Smith"));
		// Mixing Chinese and Latin characters fails both forms.
		assertFalse(RegexUtil.checkFullName("张三abc"));
		// 26 Chinese characters is one over the limit of 25.
		assertFalse(RegexUtil.checkFullName(new String(new char[26]).replace('\0', '张')));
		// 51 letters is one over the limit of 50.
		assertFalse(RegexUtil.checkFullName(new String(new char[51]).replace('\0', 'a')));
		assertFalse(RegexUtil.checkFullName("R2D2"));
	}

	@Test
	public void identityCardMobileEmailAndUserName() {
		// 18 digits, 18 digits ending in X, and the older 15-digit form all pass. 16 digits fails.
		assertTrue(RegexUtil.checkIdentityCard("130102199001011234"));
		assertTrue(RegexUtil.checkIdentityCard("13010219900101123X"));
		assertTrue(RegexUtil.checkIdentityCard("130102900101123"));
		assertFalse(RegexUtil.checkIdentityCard("1301021990010112"));
		assertTrue(RegexUtil.checkMobile("13812345678"));
		// A mobile number must start with 1 and have 11 digits.
		assertFalse(RegexUtil.checkMobile("23812345678"));
		assertFalse(RegexUtil.checkMobile("1381234567"));
		assertTrue(RegexUtil.checkEmail("li.si@mail.example.cn"));
		// A domain with no dot fails.
		assertFalse(RegexUtil.checkEmail("lisi@example"));
		assertFalse(RegexUtil.checkEmail("li si@example.cn"));
		// upper case passes here: RegistNewActivity gives it its own message afterwards
		assertTrue(RegexUtil.checkUserName("Li.si_2"));
		assertFalse(RegexUtil.checkUserName("li si"));
	}

	/** Recipient lists as UserEmailInfo.resetUser writes them, or as typed with a trailing comma. */
	@Test
	public void contactsAreCommaListsOfAddressesOrNamedAddresses() {
		assertTrue(RegexUtil.checkContacts("张三 <zs@example.cn>,ls@example.cn"));
		// A trailing comma followed by a space is still accepted.
		assertTrue(RegexUtil.checkContacts("zs@example.cn, "));
		// A named address whose address part has no domain fails, and so does a bare comma.
		assertFalse(RegexUtil.checkContacts("张三 <zs>,ls@example.cn"));
		assertFalse(RegexUtil.checkContacts(","));
	}
}
