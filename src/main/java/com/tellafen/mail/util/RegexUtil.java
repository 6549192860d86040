package com.tellafen.mail.util;

import com.tellafen.mail.mime.UserEmailInfo;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The input rules of the registration, certificate and compose screens, as their messages state
 * them.
 */
public class RegexUtil {

	/** 4 to 32 letters a-z, digits 0-9 or underscores. */
	private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9_]{4,32}");

	/** Up to 25 Chinese characters, or up to 50 English letters (with spaces or dots between). */
	private static final Pattern FULL_NAME = Pattern
			.compile("[\\u4e00-\\u9fa5]{1,25}|[A-Za-z][A-Za-z .]{0,49}");

	/** The 15-digit card, or the 18-character one whose last is a digit or X. */
	private static final Pattern IDENTITY_CARD = Pattern.compile("\\d{15}|\\d{17}[0-9Xx]");

	private static final Pattern MOBILE = Pattern.compile("1\\d{10}");

	private static final Pattern EMAIL = Pattern
			.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");

	/** The account before the domain: letters, digits, dots, underscores, hyphens (upper case is told apart by the caller). */
	private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

	public static boolean checkPassword(String text) {
		return matches(PASSWORD, text);
	}

	public static boolean checkFullName(String text) {
		return matches(FULL_NAME, text);
	}

	public static boolean checkIdentityCard(String text) {
		return matches(IDENTITY_CARD, text);
	}

	public static boolean checkMobile(String text) {
		return matches(MOBILE, text);
	}

	public static boolean checkEmail(String text) {
		return matches(EMAIL, text);
	}

	public static boolean checkUserName(String text) {
		return matches(USER_NAME, text);
	}

	/**
	 * A comma list of recipients, each "address" or "name <address>"; empty items are skipped.
	 */
	public static boolean checkContacts(String text) {
		List<UserEmailInfo> users = UserEmailInfo.parseMany(text);
		for (UserEmailInfo user : users) {
			if (!checkEmail(user.getEmail())) {
				return false;
			}
		}
		return !users.isEmpty();
	}

	private static boolean matches(Pattern pattern, String text) {
		return text != null && pattern.matcher(text).matches();
	}
}
