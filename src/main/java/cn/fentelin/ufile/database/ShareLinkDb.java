/*
 * A single shared object that stores share-link records in the SQLite table ShareLink_info, using
 * the database that DBManager opens. Each public method opens the database, runs one statement or
 * query, and closes the database again in its finally block through closeDatabase, so no handle
 * stays open between calls. insertLink calls createTable first, so the table exists before the
 * first row is written. Reads turn rows into ShareLink objects with readLink and sort them by
 * ShareLink's natural order. Exceptions are printed rather than thrown: writes then return -1 and
 * reads return whatever rows were collected so far.
 */
package cn.fentelin.ufile.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.fentelin.ufile.backup.carddavdb.DBManager;
import cn.fentelin.ufile.model.ShareLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareLinkDb {

    /**
     * Supplies every database handle: each method calls openDatabase on it before touching the
     * table.
     */
    private DBManager dbManager;

    /**
     * Shared by every method: each call overwrites it, and closeDatabase closes whatever handle is
     * stored here at that moment.
     */
    private SQLiteDatabase db;

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ShareLinkDb shareLinkDb;

    private static final String TABLE_NAME = "ShareLink_info";
    /**
     * Column order matters: readLink reads by position 0 to 9, so a column added or moved here
     * must be matched in its index reads.
     */
    public static final String TABLE_CREATE = "create table if not exists ShareLink_info ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "absfile_type text,"
            + "time text,"
            + "absfile_name text,"
            + "create_time text,"
            + "link_type text,"
            + "link text,"
            + "sender text,"
            + "message text,"
            + "down_base_url text);";

    public static final String TABLE_DROP = "drop table if exists ShareLink_info";
    public static final String TABLE_DELETE = "delete from ShareLink_info";

    private static final String KEY_ID = "ID";
    private static final String KEY_TYPE = "absfile_type";
    private static final String KEY_TIME = "time";
    private static final String KEY_NAME = "absfile_name";
    private static final String KEY_CREATE_TIME = "create_time";
    private static final String KEY_LINK_TYPE = "link_type";
    private static final String KEY_LINK = "link";
    private static final String KEY_SENDER = "sender";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DOWN_URL = "down_base_url";

    private static final String TAG = "ShareLinkDb";

    private ShareLinkDb(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    /**
     * Builds the instance with DBManager.getInstance() on the first call only.
     */
    public static ShareLinkDb getInstance() {
        if (shareLinkDb == null) {
            shareLinkDb = new ShareLinkDb(DBManager.getInstance());
        }
        return shareLinkDb;
    }

    /**
     * "if not exists" makes repeat calls harmless and keeps existing rows. A SQLException is
     * printed, and the database is still closed in finally.
     */
    public void createTable() {
        try {
            db = dbManager.openDatabase();
            db.execSQL(TABLE_CREATE);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
    }

    /**
     * The ID column is not set, so SQLite assigns the next AUTOINCREMENT value. Returns the new
     * row ID, or -1 if insert fails or an exception is caught.
     */
    public long insertLink(ShareLink shareLink) {


        // createTable opens and closes the database on its own, so the insert below has to open it
        // again.
        createTable();
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, shareLink.getAbsfile_type());
        values.put(KEY_TIME, shareLink.getTime());
        values.put(KEY_NAME, shareLink.getAbsfile_name());
        values.put(KEY_CREATE_TIME, shareLink.getCreate_time());
        values.put(KEY_LINK_TYPE,shareLink.getLink_type());
        values.put(KEY_LINK,shareLink.getLink());
        values.put(KEY_SENDER,shareLink.getSender());
        values.put(KEY_MESSAGE,shareLink.getMessage());
        values.put(KEY_DOWN_URL,shareLink.getDown_base_url());


        try {
            db = dbManager.openDatabase();
            // The finally block still runs after this return, so the database is closed once the
            // row ID has been computed.
            return db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
        return -1;
    }

    /**
     * Removes the table and all its rows. The next insertLink recreates the table; a read made
     * before then fails inside its try block and returns an empty list.
     */
    public void dropTable() {
        try {
            db = dbManager.openDatabase();
            db.execSQL(TABLE_DROP);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
    }

    /**
     * Deletes every row whose absfile_type equals type. Returns the number of rows removed: 0 if
     * none match, -1 if an exception is caught.
     */
    public int deleteType(String type) {
        try {
            db = dbManager.openDatabase();
            return db.delete(TABLE_NAME, " "+KEY_TYPE+"= ?",new String[]{type});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
        return -1;
    }

    /**
     * Returns the rows whose absfile_type equals type, read by readLink and sorted by ShareLink's
     * natural order.
     */
    public List<ShareLink> getResouds(String type){

        List<ShareLink> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            db = dbManager.openDatabase();

            String sql = "select * from "+TABLE_NAME+" where "+KEY_TYPE+" = ? ;";
            // A null type becomes the text "null" here, so it can never match a SQL NULL value.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(type)});
            // The count check makes sure moveToFirst lands on a row before the do-while reads it.
            // An empty result leaves the list empty.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    result.add(readLink(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before the database.
            closeDatabase(cursor);
        }

        // Sorting happens in memory after the database is closed, so the order comes from
        // ShareLink's compareTo and not from the query.
        Collections.sort(result);

        return result;


    }

    /**
     * Returns every row, read and sorted the same way as in getResouds.
     */
    public List<ShareLink> getLinks() {
        List<ShareLink> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            db = dbManager.openDatabase();
            cursor = db.rawQuery("select * from "+TABLE_NAME+";", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    result.add(readLink(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(cursor);
        }

        Collections.sort(result);

        return result;
    }

    /**
     * The cursor's current row as a link. The indices follow TABLE_CREATE: 0 ID, 1 absfile_type,
     * 2 time, through to 9 down_base_url.
     */
    private static ShareLink readLink(Cursor cursor) {
        ShareLink shareLink = new ShareLink() ;
        shareLink.setId(cursor.getInt(0));
        // absfile_type and link_type are text columns, but they are read with getInt. SQLite
        // converts numeric text, so "3" gives 3, and non-numeric text gives 0.
        shareLink.setAbsfile_type(cursor.getInt(1));
        shareLink.setTime(cursor.getString(2));
        shareLink.setAbsfile_name(cursor.getString(3));
        shareLink.setCreate_time(cursor.getString(4));
        shareLink.setLink_type(cursor.getInt(5));
        shareLink.setLink(cursor.getString(6));
        shareLink.setSender(cursor.getString(7));
        shareLink.setMessage(cursor.getString(8));
        shareLink.setDown_base_url(cursor.getString(9));
        return shareLink;
    }

    /**
     * The int ID is passed as a string argument, so 7 becomes "7". Returns the number of rows
     * removed: 0 if no row has that ID, -1 if an exception is caught.
     */
    public int deleteLink(int link_id){
        try {
            db=dbManager.openDatabase();

            return db.delete(TABLE_NAME, " "+KEY_ID+" = ?",new String[]{link_id+""});
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            closeDatabase(null);
        }
        return -1;
    }

    /**
     * cursor is null for the write methods. The database is closed only while it is still open, so
     * a second call does nothing.
     */
    private void closeDatabase(Cursor cursor) {
        if(cursor != null) {
            cursor.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
