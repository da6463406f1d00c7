/*
 * Holds one shared medium-length date and time formatter in the default locale.
 */
package com.jalradex.utils;

import java.text.DateFormat;
import java.util.Locale;

public class DateUtils {

	public static final DateFormat DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
}
