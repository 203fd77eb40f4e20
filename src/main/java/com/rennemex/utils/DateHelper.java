package com.rennemex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHelper {

	/** The day, as the album's date folders name it: 2014-05-21. */
	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** Milliseconds since 1970, as text, to "yyyy-MM-dd HH:mm:ss" in the local time zone. */
	public static String getAlarmPicTime(String millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(millis)));
	}
}
