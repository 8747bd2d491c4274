package com.iplus.RESTLayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * The instant ms (milliseconds since the epoch) as ISO 8601 text in UTC, for example
	 * 2026-12-16T16:44:08.100Z.
	 */
	public static String toISO8601(long ms) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(ms));
	}
}
