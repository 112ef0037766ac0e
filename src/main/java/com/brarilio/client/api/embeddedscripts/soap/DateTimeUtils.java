package com.brarilio.client.api.embeddedscripts.soap;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes dates as ISO 8601 text, in the JVM's default time zone.
 * DateTimeUtils
 */
class DateTimeUtils {

    /**
     * Formats the date part
     *
     * @param a_date The date
     * @return String - The date as yyyy-MM-dd
     */
    public static String dateToISO8601String(Date a_date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(a_date);
    }

    /**
     * Formats the time part
     *
     * @param a_date The date
     * @return String - The time as HH:mm:ss
     */
    public static String timeToISO8601String(Date a_date) {
        return new SimpleDateFormat("HH:mm:ss").format(a_date);
    }

    /**
     * Formats the date and time
     *
     * @param a_date The date
     * @return String - The date and time as yyyy-MM-dd'T'HH:mm:ss
     */
    public static String timeStampToISO8601String(Date a_date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(a_date);
    }
}
