/*
 * Formats epoch-millisecond timestamps and Date objects as text and parses text back into Date,
 * using the pattern constants declared here or a caller-supplied pattern. Each call builds its own
 * SimpleDateFormat with the default locale, so no formatter is shared between calls, and month
 * names and AM/PM markers follow that locale. Parse failures are printed and become a null result,
 * and getLatestDate combines the parse and format steps to pick the newest of several date
 * strings.
 */
package com.jalradex.utils;

import com.jalradex.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtil
{
    /**
     * Patterns follow SimpleDateFormat: HH is the 0-23 hour, hh the 1-12 hour paired with the a
     * marker, MMM an abbreviated month name and SSS milliseconds.
     */
    public static final String DATE_PATTERN                            = "dd MMM yyyy";
    public static final String DATE_PATTERN_EXPORT                     = "MM/dd/yyyy HH:mm:ss";
    public static final String DATE_PATTERN_WITH_TIME_12H              = "dd MMM yyyy hh:mm a";
    public static final String DATE_PATTERN_WITH_TIME_24H              = "dd MMM yyyy   HH:mm";
    public static final String TIME_PATTERN_WITH_MILLISECONDS_12H      = "hh:mm:ss.SSS a";
    public static final String DATE_PATTERN_HOURS_WITH_MINUTES         = "hh:mm a";
    public static final String DATE_PATTERN_HOURS_WITH_MINUTES_24H     = "HH:mm";
    public static final String DATE_PATTERN_FOR_FILE_NAMES             = "yyyyMMdd_HHmm";
    public static final String DATE_PATTERN_FULL                       = "EEE MMM d HH:mm:ss yyyy";
    public static final String DATE_PATTERN_YEAR_MONTH_DAY 			= "yyyy-MM-dd";
    public static final String DATE_PATTERN_FOR_FILE_FOLDER_NAMES = "yyyy_MM_dd_HHmmss";
    public static final String DEFAULT_DATE_FORMAT                     = "MMM d, yyyy HH:mm:ss";
    public static final String DEFAULT_DATE_FORMAT_12H                 = "MMM d, yyyy h:mm:ss a";
    public static final String DATE_PATTERN_FOR_CLOUD_PENDING_ACTIONS  = "hh:mm a MM/dd/yy";
    public static final String DATE_PATTERN_HOURS_WITH_MINUTES_WITH_SECONDS = "h:mm:ss a";
    public static final String DATE_PATTERN_MINUTES_WITH_SECONDS      = "mm:ss";

    public static String getDate(long timestamp, String pattern)
    {
        Date date = new Date(timestamp);
        DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Returns null when the text does not match the pattern; the stack trace is printed rather
     * than thrown.
     */
    public static Date getDate(String stringDate, String pattern)
    {
        Date date = null;
        DateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            date = format.parse(stringDate);
        }catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getDate(Date date, String pattern)
    {
        DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * The flag picks between the 24-hour HH:mm pattern and the 12-hour pattern with an AM/PM
     * marker.
     */
    public static String getTimeByHourFormat(long timestamp, boolean is24HourFormat)
    {
        Date date = new Date(timestamp);
        String pattern;
        if (is24HourFormat)
            pattern = DATE_PATTERN_HOURS_WITH_MINUTES_24H;
        else
            pattern = DATE_PATTERN_HOURS_WITH_MINUTES;

        DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(date);
    }

    public static String getCurrentDate()
    {
        return getDate(System.currentTimeMillis(), DATE_PATTERN);
    }

    public static String getCurrentDateWithTimeIn12hFormat()
    {
        return getDate(System.currentTimeMillis(), DATE_PATTERN_WITH_TIME_12H);
    }

    public static String getTimeWithMillisecondsIn12hFormat(long timestamp)
    {
        return getDate(timestamp, TIME_PATTERN_WITH_MILLISECONDS_12H);
    }

    public static String getTimeWithMinutesSeconds(long timestamp)
    {
        return getDate(timestamp, DATE_PATTERN_MINUTES_WITH_SECONDS);
    }

    /**
     * Null or empty input returns null without parsing; other text must match DATE_PATTERN or the
     * result is also null.
     */
    public static Date getDateByString(String timeString)
    {
        if (timeString == null || timeString.isEmpty())
        {
            return null;
        }
        Date date = null;
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        try {
            date = dateFormat.parse(timeString);
        }catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getDateAsString(Date date)
    {
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Empty and unparseable entries are skipped, so only valid dates compete. Timestamps are
     * sorted ascending and the last one is the latest: parsed values 300, 100 and 200 sort to 100,
     * 200, 300, and 300 is formatted with resultPattern. An empty string is returned when no entry
     * parses.
     */
    public static String getLatestDate(List<String> dates, String parsePattern, String resultPattern)
    {
        String lastDate = "";
        List<Long> timestamps = new ArrayList<Long>();
        for (String dateStr :dates)
        {
            if (StringUtils.isEmptyString(dateStr))
                continue;

            DateFormat dateFormat = new SimpleDateFormat(parsePattern, Locale.getDefault());
            try {
                Date date = dateFormat.parse(dateStr);
                if (date != null)
                    timestamps.add(date.getTime());
            }catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (timestamps.size() > 0)
        {
            // A single timestamp is already in order, so sorting is skipped.
            if (timestamps.size() > 1)
            {
                Collections.sort(timestamps);
            }
            lastDate = getDate(timestamps.get(timestamps.size() - 1), resultPattern);
        }
        return lastDate;
    }
}
