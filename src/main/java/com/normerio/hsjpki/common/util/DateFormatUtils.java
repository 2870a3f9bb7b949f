package com.normerio.hsjpki.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates with SimpleDateFormat patterns.
 */
public class DateFormatUtils {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The current time as "yyyyMMddHHmmss". */
    public static String now() {
        return format(new Date(), "yyyyMMddHHmmss");
    }
}
