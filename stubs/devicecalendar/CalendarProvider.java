// Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
// lacks: a small working provider on SQLite with only what CalendarPlugin calls. Reads need
// READ_CALENDAR and writes WRITE_CALENDAR, else it throws SecurityException; an event without a
// calendar id, a start or a time zone is refused, and so are sync columns (cal_sync*) written by a
// caller that is not a sync adapter, or by one whose URI names no account.
package devicecalendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final int REMINDERS = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory and starts empty with each provider made, unlike the
        // platform's calendar provider, whose data persists across runs.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, "
                + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                + Calendars.NAME + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                + Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.VISIBLE + " INTEGER, "
                + Calendars.SYNC_EVENTS + " INTEGER, " + Calendars.DELETED + " INTEGER, "
                + Calendars.CAL_SYNC1 + " TEXT)");
        db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY, "
                + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
                + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER, "
                + Events.DTEND + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT, "
                + Events.HAS_ALARM + " INTEGER, " + Events.STATUS + " INTEGER, "
                + Events.CUSTOM_APP_PACKAGE + " TEXT, " + Events.CUSTOM_APP_URI + " TEXT)");
        db.execSQL("CREATE TABLE reminders (" + Reminders._ID + " INTEGER PRIMARY KEY, "
                + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, "
                + Reminders.METHOD + " INTEGER)");
        return true;
    }

    /** The table that a URI names; throws for one that this provider does not serve. */
    private static String table(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return uri.getPathSegments().get(0);
    }

    private void enforce(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(Manifest.permission.READ_CALENDAR);
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        String table = table(uri);
        if (MATCHER.match(uri) == EVENTS && (values.get(Events.CALENDAR_ID) == null
                || values.get(Events.DTSTART) == null || values.get(Events.EVENT_TIMEZONE) == null)) {
            throw new IllegalArgumentException("An event needs a calendar id, a start and a time zone");
        }
        boolean syncAdapter = "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
        if (syncAdapter && (uri.getQueryParameter(Calendars.ACCOUNT_NAME) == null
                || uri.getQueryParameter(Calendars.ACCOUNT_TYPE) == null)) {
            throw new IllegalArgumentException("A sync adapter must name its account in the URI");
        }
        for (String column : values.keySet()) {
            if (!syncAdapter && column.startsWith("cal_sync")) {
                throw new IllegalArgumentException("Only sync adapters may write " + column);
            }
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        String table = table(uri);
        if (MATCHER.match(uri) == EVENT_ID) {
            return db.delete(table, Events._ID + " = ?", new String[] {uri.getLastPathSegment()});
        }
        return db.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, unlike the platform's calendar provider, which answers a MIME
        // type for the URIs it serves.
        return null;
    }
}
