/*
 * Writes events that alert at their start time into the device calendar provider, and deletes
 * events by id. createEvent first asks getCalendarId for a target calendar: it reuses the first
 * calendar row the provider returns, or else inserts a local calendar under a fixed account. It
 * then inserts the event and one reminder row. Failures come back as -1 rather than as exceptions,
 * and if the reminder insert fails the event just created is removed again.
 */
package yesss.affair.Common.Function;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Date;
import java.util.TimeZone;

/**
 * 手机日历事件: 在手机日历(CalendarContract)中新增带提醒的事件, 或删除事件.
 * 事件放在找到的第一个日历里; 手机上没有日历时, 以同步适配器身份建一个本地日历.
 */
public class CalendarsHelper {
    private static final String ACCOUNT_NAME = "yesss";
    private static final String ACCOUNT_TYPE = CalendarContract.ACCOUNT_TYPE_LOCAL;

    /**
     * Taken from the Context given to the constructor; every query, insert and delete goes through
     * it.
     */
    private ContentResolver resolver;

    public CalendarsHelper(Context context) {
        resolver = context.getContentResolver();
    }

    //取第一个日历的ID, 没有时新建本地日历, 失败返回-1
    private long getCalendarId() {
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null);
        try {
            // A null cursor and an empty result both fall through to creating a new calendar.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        } finally {
            // Closed in finally so the cursor is released even when the early return fires.
            if (cursor != null) cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Yesss");
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        // The new calendar's time zone is the device default at the moment it is created.
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // 新建日历只允许同步适配器, 需带上账户参数
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build();
        Uri result = resolver.insert(uri, values);
        // parseId reads the trailing numeric segment of the returned row Uri as the new calendar
        // id.
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * 新增日历事件, 开始时提醒, 返回事件ID, 失败返回-1
     */
    public long createEvent(Date start, Date end, String title, String description) {
        try {
            long calendarId = getCalendarId();
            if (calendarId < 0) return -1;

            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            // DTSTART and DTEND are epoch milliseconds; a null start or end throws here and the
            // catch below turns that into -1.
            event.put(CalendarContract.Events.DTSTART, start.getTime());
            event.put(CalendarContract.Events.DTEND, end.getTime());
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (eventUri == null) return -1;
            long eventId = ContentUris.parseId(eventUri);

            //事件开始时提醒
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            // MINUTES 0 makes the alert fire at the event start rather than before it.
            reminder.put(CalendarContract.Reminders.MINUTES, 0);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            if (resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
                // Deletes the event just inserted, so a failed reminder insert does not leave an
                // event without its alert.
                deleteEvent(eventId);
                return -1;
            }
            return eventId;
        } catch (Exception ex) {
            // Any exception is swallowed and reported as -1, including the SecurityException the
            // provider raises when calendar permissions are missing.
            return -1;
        }
    }

    //删除日历事件
    public void deleteEvent(long id) {
        // The row count returned by delete is ignored, so deleting an id with no matching row
        // passes silently.
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null);
    }
}
