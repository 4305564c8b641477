/*
 * Stores CardDAV account settings in the accountInfo SQLite table, with at most one row per alias
 * because that column is unique. A singleton built on first use takes its connections from
 * DBManager. Every public method opens the writable database, runs one statement and closes it
 * again in closeDatabase, so the db field only ever holds the connection of the call in progress.
 * Exceptions caught during writes become -1, and reads return null or an empty list. insertAccount
 * creates the table first, so it works even when the table does not yet exist.
 */
package cn.fentelin.ufile.backup.carddavdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Carddav协议链接的联系人信息
 */
public class CardDavAccountInfoDb {

    public static final String TABLE_NAME = "accountInfo";
    /**
     * getAccount and getAccountList read columns by index from select *, relying on this order; a
     * new column must be appended at the end, or those index reads changed along with it.
     */
    public static final String TABLE_CREATE = "create table if not exists "+TABLE_NAME+" (host text," +
            "account text ,pwd text,alias text unique,addressBook text,addressBookUrl text,lastUpdate integer);";
    public static final String TABLE_DELETE = "delete from "+TABLE_NAME;
    public static final String TABLE_DROP = "drop table if exists "+TABLE_NAME;

    public static final String KEY_HOST = "host";
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_ADDRESSBOOK = "addressBook";
    public static final String KEY_ADDRESSBOOKURL = "addressBookUrl";
    public static final String KEY_LASTUPDATE = "lastUpdate";

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static CardDavAccountInfoDb accountInfoDb = null;

    private DBManager dbManager = null;
    /**
     * Connection of the current call; closeDatabase closes whatever this field points to, which is
     * why each method assigns it before use.
     */
    private SQLiteDatabase db = null;

    private CardDavAccountInfoDb(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public static CardDavAccountInfoDb getInstance() {
        if (accountInfoDb == null) {
            accountInfoDb = new CardDavAccountInfoDb(DBManager.getInstance());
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

    public long insertAccount(CardDavAccountInfo account) {
        // Makes sure the table exists before writing; this step opens and closes its own
        // connection before the insert opens another.
        createTable();
        ContentValues values = new ContentValues();
        values.put(KEY_HOST, account.getHost());
        values.put(KEY_ACCOUNT, account.getAccount());
        values.put(KEY_ADDRESSBOOK, account.getAddressBook());
        values.put(KEY_ADDRESSBOOKURL, account.getAddressBookUrl());
        values.put(KEY_ALIAS, account.getAlias());
        values.put(KEY_PWD, account.getPwd());
        values.put(KEY_LASTUPDATE, account.getLastUpdate());
        try {
            db = dbManager.openDatabase();
            // SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected, for
            // example a second account with an alias already stored.
            return db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
        return -1;
    }



    public int deleteAccount(String alias){
        try {
            db = dbManager.openDatabase();
            // Returns the number of rows matching the alias: 0 or 1 given the unique column, and
            // -1 only when an exception was caught.
            return db.delete(TABLE_NAME, " " + KEY_ALIAS + " = ?", new String[]{alias});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(null);
        }
        return -1;
    }

    public int refreshLastUpdate(String alias){
        // The open happens before the try, so a failure to open reaches the caller instead of
        // becoming -1.
        db = dbManager.openDatabase();
        ContentValues values = new ContentValues();
        // Stores the current time in milliseconds plus 20000, that is 20 seconds ahead; a clock
        // reading 1000000 stores 1020000.
        values.put(KEY_LASTUPDATE, System.currentTimeMillis()+20000);
        try {
            return db.update(TABLE_NAME, values, " " + KEY_ALIAS + " = ?", new String[]{alias});
        } catch (Exception e) {
            return -1;
        } finally {
            closeDatabase(null);
        }
    }

    public CardDavAccountInfo getAccount (String alias) {
        CardDavAccountInfo account = null;
        Cursor cursor = null;
        try {
            db = dbManager.openDatabase();
            String sql = "select * from " + TABLE_NAME +" where "+KEY_ALIAS+" = ? ;";
            // The alias is passed as a bound argument rather than pasted into the SQL text.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(alias)});
            cursor.moveToFirst();
            // Leaves the result null when no row has this alias or the query throws, so callers
            // must check it before use.
            if (cursor.getCount() > 0) {
                account = new CardDavAccountInfo();
                account.setHost(cursor.getString(0));
                account.setAccount(cursor.getString(1));
                account.setPwd(cursor.getString(2));
                account.setAlias(cursor.getString(3));
                account.setAddressBook(cursor.getString(4));
                account.setAddressBookUrl(cursor.getString(5));
                account.setLastUpdate(cursor.getLong(6));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(cursor);
        }
        return account;
    }


    public List<CardDavAccountInfo> getAccountList () {
        List<CardDavAccountInfo> accountList = new ArrayList<>();
        Cursor cursor = null;
        CardDavAccountInfo account = null;
        try {
            db = dbManager.openDatabase();
            String sql = "select * from " + TABLE_NAME + " ;";
            cursor = db.rawQuery(sql, null);
            // The count check keeps moveToFirst and the do-while off an empty cursor; with rows,
            // moveToNext returning false ends the loop after the last row.
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                do {
                    account = new CardDavAccountInfo();
                    account.setHost(cursor.getString(0));
                    account.setAccount(cursor.getString(1));
                    account.setPwd(cursor.getString(2));
                    account.setAlias(cursor.getString(3));
                    account.setAddressBook(cursor.getString(4));
                    account.setAddressBookUrl(cursor.getString(5));
                    account.setLastUpdate(cursor.getLong(6));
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
     * Closes the cursor before the connection, and skips a connection that is null or already
     * closed.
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
