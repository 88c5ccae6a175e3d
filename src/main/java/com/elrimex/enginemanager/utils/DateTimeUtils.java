package com.elrimex.enginemanager.utils;

public final class DateTimeUtils {

    static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    /**
     * Full month name of Calendar's zero-based month, so 0 gives "January".
     */
    public static String monthToString(int month) {
        return MONTHS[month];
    }

    /**
     * Three-letter month name of Calendar's zero-based month, so 0 gives "Jan".
     */
    public static String monthToStringAbbreviated(int month) {
        return MONTHS[month].substring(0, 3);
    }
}
