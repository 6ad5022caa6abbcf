/*
 * Converts loosely typed values, such as fields from service replies or JSON, into strings,
 * numbers, booleans and dates, and formats dates back into text. Every parsing overload goes
 * through ToString, which trims. Any exception during conversion is swallowed, so the caller gets
 * the supplied default instead, or 0, false, "" or the current time. Date parsing tries the
 * caller's pattern first, then the English pattern, before giving up.
 */
package yesss.affair.Service.Common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/******************************************************************************
 * <p/>
 * 类对象的字符串与各类型转化,同时处理空异常
 *
 *****************************************************************************/
public class typeConvert {
    /**
     * Patterns in SimpleDateFormat syntax; EnglishTime has the same layout as the text
     * Date.toString() produces, so a Date turned into text that way can be parsed back through
     * ToDateTime.
     */
    public static final String Time = "HH:mm";
    public static final String DateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String DateFormat = "yyyy-MM-dd";
    public static final String EnglishTime = "EEE MMM dd hh:mm:ss z yyyy";

    public static String ToString(Object obj) {

        return ToString(obj, "");
    }

    /**
     * Null yields defaultValue as given, untrimmed; any other value becomes text via
     * String.valueOf and is trimmed, so " 42 " becomes "42", and an exception from the object's
     * own toString also falls back to defaultValue.
     */
    public static String ToString(Object obj, String defaultValue) {
        String result = defaultValue;
        try {
            if (obj != null)
                result = String.valueOf(obj).trim();
        } catch (Exception ex) {
        }
        return result;
    }

    public static float ToFloat(Object obj) {

        return ToFloat(obj, (float) 0);
    }

    /**
     * Parses the trimmed text; unparsable input such as "abc" or an empty string throws
     * NumberFormatException inside the try, and defaultValue is returned.
     */
    public static float ToFloat(Object obj, float defaultValue) {
        float result = defaultValue;
        try {
            if (obj != null)
                result = Float.valueOf(ToString(obj)).floatValue();
        } catch (Exception ex) {
        }
        return result;
    }

    public static Boolean IntToBoolen(int i) {
        return IntToBoolen(i, 0);
    }

    /**
     * Any nonzero i, negatives included, yields true; zero yields false.
     */
    public static Boolean IntToBoolen(int i, int defaultValue) {
        boolean result = false;
        try {
            if (i != 0)
                result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    public static int ToInt(Object obj) {

        return ToInt(obj, 0);
    }

    /**
     * A Boolean maps to 1 or 0; anything else is parsed from its trimmed text, so "42" gives 42,
     * while "4.5", "" or a number beyond the int range throws and returns defaultValue.
     */
    public static int ToInt(Object obj, int defaultValue) {
        int result = defaultValue;
        try {
            if (obj != null && obj instanceof Boolean)
                result = (Boolean) obj ? 1 : 0;
            else if (obj != null)
                result = Integer.valueOf(ToString(obj)).intValue();
        } catch (Exception ex) {
        }
        return result;
    }

    public static long ToLong(Object obj) {

        return ToLong(obj, 0);
    }

    /**
     * Same rules as ToInt but over the long range, e.g. "3000000000" parses here though ToInt
     * would fall back to its default for it.
     */
    public static long ToLong(Object obj, long defaultValue) {
        long result = defaultValue;
        try {
            if (obj != null && obj instanceof Boolean)
                result = (Boolean) obj ? 1 : 0;
            else if (obj != null)
                result = Long.valueOf(ToString(obj)).longValue();
        } catch (Exception ex) {
        }
        return result;
    }

    public static double ToDouble(Object obj) {
        return ToDouble(obj, 0.00D);
    }

    /**
     * Double.valueOf accepts forms like "1.5" and "1e3"; null or unparsable text gives
     * defaultValue, which is 0 for the one-argument form.
     */
    public static double ToDouble(Object obj, double defaultValue) {
        double result = defaultValue;
        try {
            if (obj != null)
                result = Double.valueOf(ToString(obj)).doubleValue();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Shifts the current moment by whole days; Calendar.add rolls months and years over, so -1 is
     * the same clock time yesterday and 0 is now.
     */
    public static Date GetDate(int addDate) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, addDate);
        return c.getTime();
    }

    /**
     * The default for null or unparsable input is the time of the call rather than null, so a
     * failed parse still returns a Date.
     */
    public static Date ToDateTime(Object obj) {
        return ToDateTime(obj, DateTimeFormat, GetDate(0));
    }

    public static Date ToDateTime(Object obj, String simpleDateFormat) {
        return ToDateTime(obj, simpleDateFormat, GetDate(0));
    }

    /**
     * The pattern is applied with the device's default locale, and SimpleDateFormat.parse(String)
     * only needs a leading match, so trailing text after a full match is ignored; a date with no
     * time part fails against DateTimeFormat and drops to the English attempt.
     */
    public static Date ToDateTime(Object obj, String simpleDateFormat, Date defaultValue) {
        Date result = defaultValue;

        try {
            // 默认按当前格式反序列化，如果不满足则切换英文格式
            if (obj != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
                result = sdf.parse(ToString(obj));
            }
        } catch (Exception ex) {
            // Reached on a parse failure or an invalid pattern string; the fallback gets the same
            // defaultValue, so when neither pattern matches the caller still receives it.
            result = EnglishTimeToDateTime(obj, defaultValue);
        }

        return result;
    }

    public static Date EnglishTimeToDateTime(Object obj, Date defaultValue) {
        Date result = defaultValue;
        try {
            if (obj != null) {
                // Locale.ENGLISH keeps day and month names such as "Mon" and "Jan" parseable
                // whatever the device language is.
                SimpleDateFormat sdfEng = new SimpleDateFormat(EnglishTime, Locale.ENGLISH);
                result = sdfEng.parse(ToString(obj));
            }
        } catch (Exception ex) {
        }
        return result;
    }

    public static String getDateFormat_long(Date dt) {
        SimpleDateFormat ft = new SimpleDateFormat(DateTimeFormat);
        return ft.format(dt);
    }

    public static String getDateFormat_short(Date dt) {
        SimpleDateFormat ft = new SimpleDateFormat(DateFormat);
        return ft.format(dt);
    }

    /**
     * An empty pattern falls back to DateTimeFormat; dt is formatted without a null check, so it
     * must be non-null.
     */
    public static String getDateFormat(Date dt, String strFrom) {
        if (strFrom.equals(""))
            strFrom = DateTimeFormat;
        SimpleDateFormat ft = new SimpleDateFormat(strFrom);
        return ft.format(dt);
    }

    public static boolean ToBoolean(Object obj) {
        return ToBoolean(obj, false);
    }

    /**
     * The cast succeeds only for a Boolean; null fails on unboxing and any other type fails on the
     * cast, and both leave defaultValue, so the string "true" gives defaultValue, not true.
     */
    public static boolean ToBoolean(Object obj, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = (Boolean) obj;
        } catch (Exception ex) {
        }
        return result;
    }
}
