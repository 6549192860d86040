package com.tellafen.mail.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil {

	/**
	 * The time that text gives in the SimpleDateFormat pattern, as a Calendar.
	 */
	public static Calendar getCalendar(String pattern, String text) throws ParseException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new SimpleDateFormat(pattern).parse(text));
		return calendar;
	}
}
