/*
 * Hands out the single SQLiteOpenHelper shared by the account and record stores and gives them
 * writable connections. init must run with a Context before the first openDatabase, because the
 * helper is built from the stored Context on first use and then kept. Later init calls therefore
 * do not replace it.
 */
package cn.fentelin.ufile.backup.carddavdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    private DataBaseHelper helper;
    private static DBManager dBManager = null;
    private static Context mContext;

    private DBManager() {
    }

    public static DBManager getInstance() {
        if (dBManager == null) {
            dBManager = new DBManager();
        }
        return dBManager;
    }

    public static void init(Context context) {
        mContext = context;
    }

    public void closeDatabase(SQLiteDatabase db) {
        if (null != db) {
            db.close();
        }
    }

    public SQLiteDatabase openDatabase() {
        return getDatabaseHelper().getWritableDatabase();
    }

    public DataBaseHelper getDatabaseHelper() {
        if (null == helper) {
            helper = new DataBaseHelper(mContext);
        }
        return helper;
    }

}
