package com.yh.album.basic.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers; every date text uses the "yyyy-MM-dd HH:mm:ss" format, so getNow() can be read
 * back with parseDateTime().
 */
public class DateUtils {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";

    public static String getNow() {
        return formatDate(new Date());
    }

    public static String formatDate(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII on any device locale.
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
    }

    /**
     * Returns null when the text is not in the date-time format.
     */
    public static Date parseDateTime(String text) {
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Whole seconds from the second date to the first; 0 when either is missing.
     */
    public static int secondsBetween(Date date, Date other) {
        if (date == null || other == null) {
            return 0;
        }
        // Truncated toward zero and negative when date is earlier, e.g. 1,999 ms gives 1 and
        // -1,500 ms gives -1.
        return (int) ((date.getTime() - other.getTime()) / 1000);
    }

    /**
     * The current time for file names, e.g. 20240131-235959.
     */
    public static String getTimestamp() {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date());
    }

    /**
     * The current time as seconds since the epoch, for request parameters.
     */
    public static String encodeNow() {
        // For example, 1,700,000,000,123 ms gives "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
