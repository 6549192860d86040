/*
 * Returns the first eight digits of a random long's absolute value.
 */
package com.tellafen.mail.util;

import java.util.Random;

public class GenRandom {
	public static String genRandomNum() {
		Random rand = new Random();
		String str =String.valueOf(Math.abs(rand.nextLong())).substring(0,8);
		return str;
	}
}
