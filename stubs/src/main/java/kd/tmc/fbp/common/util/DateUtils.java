package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the treasury base module: date formatting.
 */
public class DateUtils {
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
