/*
 * Keeps contact backup targets in the otherAccountInfo SQLite table, each addressed by an
 * autoincrement integer id. Like the CardDAV account store, a singleton built on first use draws
 * connections from DBManager. Each public method opens the writable database, runs one statement
 * and closes it through closeDatabase. insertAccount and UpdateAccount create the table first and
 * write the same seven columns. SQLite assigns the id, and the queries read it back as column 0.
 */
package cn.fentelin.ufile.backup.carddavdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactAccountInfoDb {

    private static final String TABLE_NAME = "otherAccountInfo";
    /**
     * id must stay first and displayMsg last, because the readers map columns 0 through 7 by
     * position from select *.
     */
    public static final String TABLE_CREATE = "create table if not exists "+TABLE_NAME+" (id INTEGER PRIMARY KEY AUTOINCREMENT,serverString text," +
            "namePath text ,idPath text,modelName text,modelId text,lastUpdate integer,displayMsg text);";
    public static final String TABLE_DELETE = "delete from "+TABLE_NAME;
    public static final String TABLE_DROP = "drop table if exists "+TABLE_NAME;

    /**
     * Key for updates, deletes and lookups; callers pass it as a string such as "5", and it is
     * always bound as an argument rather than concatenated.
     */
    private static final String KEY_ID = "id";

    private static final String KEY_SERVER = "serverString";
    private static final String KEY_NAMEPATH = "namePath";
    private static final String KEY_IDPATH = "idPath";
    private static final String KEY_MODELNAME = "modelName";
    private static final String KEY_MODELID = "modelId";
    private static final String KEY_DISPLAYMSG = "displayMsg";

    private static final String KEY_LASTUPDATE = "lastUpdate";

    private static ContactAccountInfoDb accountInfoDb = null;

    private DBManager dbManager = null;
    private SQLiteDatabase db = null;

    private ContactAccountInfoDb(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public static ContactAccountInfoDb getInstance() {
        if (accountInfoDb == null) {
            accountInfoDb = new ContactAccountInfoDb(DBManager.getInstance());
        }
        return accountInfoDb;
    }

    public void createTable() {
        try {
            db = dbManager.openDatabase();
            db.execSQL(TABLE_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
    }

    public void dropTable() {
        try {
            db = dbManager.openDatabase();
            db.execSQL(TABLE_DROP);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
    }

    public long insertAccount(ContactAccountInfo account) {
        // The id is left out of the values, so SQLite assigns the next one; the returned row id is
        // that value, or -1 on failure.
        createTable();
        ContentValues values = new ContentValues();
        values.put(KEY_SERVER, account.getServerString());
        values.put(KEY_NAMEPATH, account.getNamePath());
        values.put(KEY_IDPATH, account.getIdPath());
        values.put(KEY_MODELNAME, account.getModelName());
        values.put(KEY_MODELID, account.getModelId());
        values.put(KEY_LASTUPDATE, account.getLastUpdate());
        values.put(KEY_DISPLAYMSG, account.getDisplayMsg());
        try {
            db = dbManager.openDatabase();
            return db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
        return -1;
    }

    /**
     * Overwrites every stored column except id in the row with this id. Any id inside the passed
     * object is ignored. Returns the number of rows changed: 0 for an unknown id, or -1 when an
     * exception was caught.
     */
    public long UpdateAccount(ContactAccountInfo account,String id){
        createTable();
        ContentValues values = new ContentValues();
        values.put(KEY_SERVER, account.getServerString());
        values.put(KEY_NAMEPATH, account.getNamePath());
        values.put(KEY_IDPATH, account.getIdPath());
        values.put(KEY_MODELNAME, account.getModelName());
        values.put(KEY_MODELID, account.getModelId());
        values.put(KEY_LASTUPDATE, account.getLastUpdate());
        values.put(KEY_DISPLAYMSG, account.getDisplayMsg());
        try {
            db = dbManager.openDatabase();
            return db.update(TABLE_NAME, values, " " + KEY_ID + " = ?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
        return -1;
    }


    /**
     * Returns rows removed: 1 for an existing id, 0 otherwise, and -1 when an exception was
     * caught.
     */
    public int deleteAccount(String id){
        try {
            db = dbManager.openDatabase();
            return db.delete(TABLE_NAME, " " + KEY_ID + " = ?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
        return -1;
    }

    public int refreshLastUpdate(String id){
        // Opened outside the try, so only an exception thrown by the update itself becomes -1.
        db = dbManager.openDatabase();
        ContentValues values = new ContentValues();
        // Same stamp as the CardDAV table: the current time in milliseconds plus 20000.
        values.put(KEY_LASTUPDATE, System.currentTimeMillis()+20000);
        try {
            return db.update(TABLE_NAME, values, " " + KEY_ID + " = ?", new String[]{id});
        } catch (Exception e) {
            return -1;
        } finally {
            closeDatabase(null);
        }
    }

    public ContactAccountInfo getAccount (String id) {
        ContactAccountInfo account = null;
        Cursor cursor = null;
        try {
            db = dbManager.openDatabase();
            String sql = "select * from " + TABLE_NAME +" where "+KEY_ID+" = ? ;";
            // String.valueOf turns a null id into the text "null" instead of a null bind argument,
            // so such a lookup simply finds no row.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
            cursor.moveToFirst();
            // Leaves the result null when no row matches or the query throws.
            if (cursor.getCount() > 0) {
                account = new ContactAccountInfo();
                account.setId(cursor.getInt(0));
                account.setServerString(cursor.getString(1));
                account.setNamePath(cursor.getString(2));
                account.setIdPath(cursor.getString(3));
                account.setModelName(cursor.getString(4));
                account.setModelId(cursor.getString(5));
                account.setLastUpdate(cursor.getLong(6));
                account.setDisplayMsg(cursor.getString(7));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(cursor);
        }
        return account;
    }


    public List<ContactAccountInfo> getAccountList () {
        List<ContactAccountInfo> accountList = new ArrayList<>();
        Cursor cursor = null;
        ContactAccountInfo account = null;
        try {
            db = dbManager.openDatabase();
            String sql = "select * from " + TABLE_NAME + " ;";
            cursor = db.rawQuery(sql, null);
            // An empty table gives an empty list, never null; otherwise rows are copied in cursor
            // order until moveToNext reports the end.
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                do {
                    account = new ContactAccountInfo();
                    account.setId(cursor.getInt(0));
                    account.setServerString(cursor.getString(1));
                    account.setNamePath(cursor.getString(2));
                    account.setIdPath(cursor.getString(3));
                    account.setModelName(cursor.getString(4));
                    account.setModelId(cursor.getString(5));
                    account.setLastUpdate(cursor.getLong(6));
                    account.setDisplayMsg(cursor.getString(7));
                    accountList.add(account);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(cursor);
        }
        return accountList;
    }


    /**
     * Closes the cursor first, then the shared connection if it is still open.
     */
    private void closeDatabase (Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
        if (null != db && db.isOpen()) {
            db.close();
        }
    }
}
