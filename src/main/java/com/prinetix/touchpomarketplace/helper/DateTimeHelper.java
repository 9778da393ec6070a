/*
 * Formats a date as an abbreviated month, day, year and time, following the locale and the 12- or
 * 24-hour setting of the given context.
 */
package com.prinetix.touchpomarketplace.helper;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

public class DateTimeHelper {
    public static String formatDateTime(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_MONTH;

        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }
}
