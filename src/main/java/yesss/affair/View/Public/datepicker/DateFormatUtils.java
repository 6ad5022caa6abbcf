/*
 * Formats epoch milliseconds in the device's default time zone, building a new formatter on every
 * call.
 */
package yesss.affair.View.Public.datepicker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {
    /** yyyy-MM-dd，showTime 时加 HH:mm */
    public static String long2Str(long timestamp, boolean showTime) {
        return new SimpleDateFormat(showTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").format(new Date(timestamp));
    }
}
