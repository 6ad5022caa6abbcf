package yesss.affair.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * A stand-in for the phone's calendar provider, which the host does not have: a small working
 * ContentProvider for CalendarContract.AUTHORITY ("com.android.calendar") keeping real rows for
 * calendars, events and reminders in an in-memory SQLite database (insert, query, delete), for
 * the URIs CalendarsHelper uses: content://com.android.calendar/calendars, /events, /events/#,
 * /reminders. As in the real provider, a calendar can only be inserted by a sync adapter
 * (caller_is_syncadapter=true with account_name and account_type), and deleting an event deletes
 * its reminders. Never registered by the app's manifest; tests register it with
 * Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY).
 */
public class CalendarProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table calendars (_id integer primary key autoincrement, name text, account_name text,"
                + " account_type text, calendar_displayName text, visible integer, calendar_color integer,"
                + " calendar_access_level integer, sync_events integer, ownerAccount text, calendar_timezone text)");
        db.execSQL("create table events (_id integer primary key autoincrement, calendar_id integer, title text,"
                + " description text, dtstart integer, dtend integer, hasAlarm integer, eventTimezone text)");
        db.execSQL("create table reminders (_id integer primary key autoincrement, event_id integer, minutes integer, method integer)");
        return true;
    }

    // the table is the first path segment; a second one is the row id
    private String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") and " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri).equals("calendars") && !(uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)
                && uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME) != null
                && uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE) != null)) {
            throw new IllegalArgumentException("calendars can only be inserted by a sync adapter: " + uri);
        }
        long id = db.insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        if (table(uri).equals("events")) {
            db.execSQL("delete from reminders where event_id in (select _id from events"
                    + (where == null ? "" : " where " + where) + ")", selectionArgs == null ? new Object[0] : selectionArgs);
        }
        return db.delete(table(uri), where, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
