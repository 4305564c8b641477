/*
 * Opens the TRANSMISSION_TASK SQLite database at schema version 4 and creates the tables of the
 * account, record and share link stores.
 */
package cn.fentelin.ufile.backup.carddavdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.fentelin.ufile.database.ShareLinkDb;

public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DataBaseHelper";
    private static final int VERSION = 4;
    private static final String DATABASE_NAME = "TRANSMISSION_TASK";

    /**
     * Lets a caller choose the name, cursor factory and version; the one-argument form below fixes
     * them to TRANSMISSION_TASK, the default factory and 4.
     */
    public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DataBaseHelper(Context context) {
        this(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CardDavAccountInfoDb.TABLE_CREATE);
        db.execSQL(ContactAccountInfoDb.TABLE_CREATE);
        db.execSQL(RecordsDb.TABLE_CREATE);
        db.execSQL(ShareLinkDb.TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // On each writable open the create statements run again. For the two account tables these
        // are create table if not exists, so an existing table and its rows are left untouched.
        if (!db.isReadOnly()) {
            // Disable automatic indexes
            db.execSQL("PRAGMA automatic_index = off;");
            // TaskDBHelper may have created the shared file first, so its onCreate ran instead
            onCreate(db);
        }
    }
}
