// Stand-in for the phone's SMS/MMS, contacts and media providers, which Robolectric does not have.
package com.jalnetra.hostdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.FileNotFoundException;

/**
 * One in-memory provider for the authorities {@link #AUTHORITIES}, backed by an in-memory SQLite
 * database. Uris and tables (columns as the real providers name them):
 * <ul>
 * <li>{@code content://sms[/<id>]}: sms (_id, thread_id, address, person, body, date, read, type)</li>
 * <li>{@code content://mms[/<id>]}: mms (_id, thread_id, date in seconds, read, msg_box)</li>
 * <li>{@code content://mms/part[/<id>]}: part (_id, mid, ct, text, _data); opening
 * {@code content://mms/part/<id>} opens the file named in _data</li>
 * <li>{@code Contacts.CONTENT_URI[/<id>]}: contacts (_id, display_name)</li>
 * <li>{@code Phone.CONTENT_URI}: data rows of the phone mimetype (_id, contact_id, data1 = number)</li>
 * <li>{@code Contacts.CONTENT_URI/<id>/photo}: the data row of the photo mimetype of that contact
 * (data15 = photo bytes)</li>
 * <li>{@code MediaStore.Images.Media.EXTERNAL_CONTENT_URI[/<id>]}: images (_id, datetaken, _data)</li>
 * <li>other {@code content://media/...} Uris, such as the notification sounds: no rows</li>
 * </ul>
 * Query, insert, update and delete run the caller's selection, arguments and sort order as SQL;
 * a trailing id in the Uri adds {@code _id=?}. Changes notify the Uri, so observers fire.
 * A test registers it with {@link #register()}, which runs
 * {@code Robolectric.buildContentProvider(HostDataProvider.class).create(info).get()} with
 * {@code info.authority = HostDataProvider.AUTHORITIES}, and then adds rows through
 * {@code getContentResolver().insert(uri, values)}.
 */
public class HostDataProvider extends ContentProvider {
    /** The authorities served, separated as ProviderInfo.authority takes them. */
    public static final String AUTHORITIES = "sms;mms;" + ContactsContract.AUTHORITY + ";media";

    private SQLiteDatabase db;

    /** Registers one instance under all AUTHORITIES with Robolectric (looked up at run time) and returns it. */
    public static HostDataProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITIES;
        try {
            Object controller = Class.forName("org.robolectric.Robolectric")
                    .getMethod("buildContentProvider", Class.class).invoke(null, HostDataProvider.class);
            controller = controller.getClass().getMethod("create", ProviderInfo.class).invoke(controller, info);
            return (HostDataProvider) controller.getClass().getMethod("get").invoke(controller);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER)");
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                + " read INTEGER DEFAULT 0, msg_box INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data15 BLOB)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, datetaken INTEGER, _data TEXT)");
        return true;
    }

    /** Returns the table a Uri stands for and puts the column values its path fixes into fixed. */
    private static String table(Uri uri, ContentValues fixed) {
        String path = uri.getAuthority() + uri.getPath().replaceAll("/\\d+", "/#");
        if (path.endsWith("/#")) {
            fixed.put("_id", uri.getLastPathSegment());
            path = path.substring(0, path.length() - 2);
        }
        switch (path) {
            case "sms":
            case "mms":
                return path;
            case "mms/part":
                return "part";
            case ContactsContract.AUTHORITY + "/contacts":
                return "contacts";
            case ContactsContract.AUTHORITY + "/data/phones":
                fixed.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                return "data";
            case ContactsContract.AUTHORITY + "/contacts/#/photo":
                fixed.put("contact_id", uri.getPathSegments().get(1));
                fixed.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                return "data";
            case "media/external/images/media":
                return "images";
        }
        // Other media, such as the notification sounds that RingtoneManager lists, are not held
        // here: their queries find no rows.
        if (path.startsWith("media/")) {
            return null;
        }
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }

    /** Joins the fixed columns (as "col=?" with their values) and the caller's selection. */
    private static String where(ContentValues fixed, String selection) {
        StringBuilder where = new StringBuilder();
        for (String column : fixed.keySet())
            where.append(column).append("=? AND ");
        return where.append(selection == null ? "1" : "(" + selection + ")").toString();
    }

    /** The values of the fixed columns followed by the caller's arguments. */
    private static String[] args(ContentValues fixed, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[fixed.size() + n];
        int i = 0;
        for (String column : fixed.keySet())
            args[i++] = fixed.getAsString(column);
        if (n > 0)
            System.arraycopy(selectionArgs, 0, args, i, n);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues fixed = new ContentValues();
        String table = table(uri, fixed);
        if (table == null) {
            return new MatrixCursor(projection);
        }
        return db.query(table, projection, where(fixed, selection), args(fixed, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues();
        String table = table(uri, row);
        row.putAll(values);
        Uri inserted = ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, row));
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues fixed = new ContentValues();
        String table = table(uri, fixed);
        int count = db.update(table, values, where(fixed, selection), args(fixed, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues fixed = new ContentValues();
        String table = table(uri, fixed);
        int count = db.delete(table, where(fixed, selection), args(fixed, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Opens the file that the row's _data column names (MMS parts). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
