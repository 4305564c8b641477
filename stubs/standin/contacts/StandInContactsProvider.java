/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which is absent under
 * Robolectric: the raw_contacts and data tables in an in-memory SQLite database, with the parts the
 * contacts backup (ContactLocalService) uses. data/phones, data/emails and data/postals are data
 * limited to their MIME type; data queries also carry contact_last_updated_timestamp, which an insert
 * of a raw contact or an insert/update of one of its data rows sets to now (a StructuredName row also
 * sets the raw contact's display_name). Deleting raw contacts only marks them deleted = 1, as a
 * delete without the sync-adapter parameter does. applyBatch (with back references) is ContentProvider's
 * own. Registered where the host is set up (tests, the start command):
 * Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY).
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

public class StandInContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int EMAILS = 4;
    private static final int POSTALS = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw_contacts (_id integer primary key autoincrement, display_name text, account_name text,"
                + " account_type text, sync1 text, sync2 text, sync3 text, sync4 text, deleted integer default 0,"
                + " contact_last_updated_timestamp integer)");
        db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text,"
                + " data1, data2, data3, data4)");
        db.execSQL("create view view_data as select data.*, raw_contacts.contact_last_updated_timestamp from data"
                + " join raw_contacts on raw_contacts._id = data.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                selection = DatabaseUtils.concatenateWhere("mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", selection);
                break;
            case EMAILS:
                selection = DatabaseUtils.concatenateWhere("mimetype = '" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", selection);
                break;
            case POSTALS:
                selection = DatabaseUtils.concatenateWhere("mimetype = '" + CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", selection);
                break;
        }
        return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (MATCHER.match(uri) == RAW_CONTACTS) {
            values.put("contact_last_updated_timestamp", System.currentTimeMillis());
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, values));
        }
        long id = db.insert("data", null, values);
        touch("_id = " + id, null);
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == RAW_CONTACTS) {
            return db.update("raw_contacts", values, selection, selectionArgs);
        }
        int count = db.update("data", values, selection, selectionArgs);
        touch(selection, selectionArgs);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == RAW_CONTACTS) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return db.update("raw_contacts", deleted, selection, selectionArgs);
        }
        return db.delete("data", selection, selectionArgs);
    }

    // Marks the raw contacts of these data rows as changed now (a name row also sets the display name).
    private void touch(String selection, String[] selectionArgs) {
        try (Cursor cursor = db.query("data", new String[]{"raw_contact_id", "mimetype", "data1"}, selection, selectionArgs, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("contact_last_updated_timestamp", System.currentTimeMillis());
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) {
                    values.put("display_name", cursor.getString(2));
                }
                db.update("raw_contacts", values, "_id = ?", new String[]{cursor.getString(0)});
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
