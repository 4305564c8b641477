/*
 * Stores backup run records in the SQLite table records_info and reads them back by type. One
 * lazily created instance wraps the shared DBManager. Each operation opens the database, keeps the
 * handle in the db field, and closes it in a finally block through closeDatabase. Inserts create
 * the table first if it is missing, and queries return rows sorted by BackupRecordsInfo's own
 * ordering.
 */
package cn.fentelin.ufile.backup.carddavdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.fentelin.ufile.backup.BackupRecordsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description: 备份记录表 (records_info) 的读写
 */
public class RecordsDb {

	private static final String TAG = "BackupPhotoAlready";

	private static final String TABLE_NAME = "records_info";
	private static final String KEY_ID = "ID";
	private static final String KEY_TYPE = "type";
	private static final String KEY_TOTAL = "total";
	private static final String KEY_TIME = "time";
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_FAIL = "fail1";
	private static final String KEY_ORI = "ori";
	private static final String KEY_SUCCESSN = "successn";
	private static final String KEY_FAILN = "failn";
	private static final String KEY_ALL = "all1";

	private DBManager dbManager;
	private SQLiteDatabase db;

	/**
	 * getResouds reads columns by position, so it depends on this order: ID, type, total, time,
	 * success, fail1, ori, successn, failn, all1.
	 */
	public static final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + " (" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TYPE + " text," + KEY_TOTAL + " text," + KEY_TIME + " text,"
			+ KEY_SUCCESS + " text," + KEY_FAIL + " text," + KEY_ORI + " text," + KEY_SUCCESSN + " text," + KEY_FAILN
			+ " text," + KEY_ALL + " text" + ");";

	public static final String TABLE_DROP = "drop table if exists " + TABLE_NAME;

	public static final String TABLE_DELETE = "delete from " + TABLE_NAME;

	private static RecordsDb recordsDb;

	private RecordsDb(DBManager dbManager) {
		this.dbManager = dbManager;
	}

	/**
	 * Creates the instance on the first call, bound to DBManager.getInstance(). Later calls return
	 * the same object, so all callers share its db field.
	 */
	public static RecordsDb getInstance() {
		if (recordsDb == null) {
			recordsDb = new RecordsDb(DBManager.getInstance());
		}
		return recordsDb;
	}

	public void createTable() {
		try {
			db = dbManager.openDatabase();
			db.execSQL(TABLE_CREATE);
		} catch (SQLException err) {
			err.printStackTrace();
		} finally {
			closeDatabase(null);
		}
	}

	/**
	 * Runs createTable first so the insert also works on a fresh database. createTable closes its
	 * handle, so the database is opened again for the insert. Returns the new row ID, or -1 when
	 * the insert fails or throws.
	 */
	public long insertRecords(BackupRecordsInfo recordsInfo) {
		createTable();
		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, recordsInfo.getType());
		values.put(KEY_TOTAL, recordsInfo.getTotal());
		values.put(KEY_TIME, recordsInfo.getTime());
		values.put(KEY_SUCCESS, recordsInfo.getSuccess());
		values.put(KEY_FAIL, recordsInfo.getFail());
		values.put(KEY_ORI, recordsInfo.getOri());
		values.put(KEY_SUCCESSN, recordsInfo.getSuccessn());
		values.put(KEY_FAILN, recordsInfo.getFailn());
		values.put(KEY_ALL, recordsInfo.getAll());
		long insertResult = -1;

		try {
			db = dbManager.openDatabase();
			insertResult = db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}

		return insertResult;
	}

	public void dropTable() {
		try {
			db = dbManager.openDatabase();
			db.execSQL(TABLE_DROP);
		} catch (SQLException err) {
			err.printStackTrace();
		} finally {
			closeDatabase(null);
		}
	}

	/**
	 * Deletes every row whose type equals folder and returns the number removed. The return value
	 * is computed before the finally block closes the database. Returns -1 only when an exception
	 * is caught.
	 */
	public int deleteType(String folder) {

		try {
			db = dbManager.openDatabase();
			return db.delete(TABLE_NAME, " " + KEY_TYPE + "= ?", new String[] { folder });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(null);
		}

		return -1;

	}

	/**
	 * Collects the rows whose type equals logType and maps each column by position; type,
	 * successn, failn and all1 are read as ints. When no row matches, or after a caught exception,
	 * the list (possibly partial) is still sorted and returned, so it is never null.
	 */
	public List<BackupRecordsInfo> getResouds(String logType) {
		Cursor cursor = null;
		List<BackupRecordsInfo> listRecordssInfos = new ArrayList<BackupRecordsInfo>();
		try {
			db = dbManager.openDatabase();
			String mSql = "select * from " + TABLE_NAME + " where " + KEY_TYPE + " = ? ;";
			cursor = db.rawQuery(mSql, new String[] { String.valueOf(logType) });

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					BackupRecordsInfo recordsInfo = new BackupRecordsInfo();
					recordsInfo.setId(cursor.getInt(0));
					recordsInfo.setType(cursor.getInt(1));
					recordsInfo.setTotal(cursor.getString(2));
					recordsInfo.setTime(cursor.getString(3));
					recordsInfo.setSuccess(cursor.getString(4));
					recordsInfo.setFail(cursor.getString(5));
					recordsInfo.setOri(cursor.getString(6));
					recordsInfo.setSuccessn(cursor.getInt(7));
					recordsInfo.setFailn(cursor.getInt(8));
					recordsInfo.setAll(cursor.getInt(9));

					listRecordssInfos.add(recordsInfo);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(cursor);
		}

		Collections.sort(listRecordssInfos);
		return listRecordssInfos;
	}

	/**
	 * Closes the cursor if one is given, then the handle last stored in db. Passing null closes
	 * only the database.
	 */
	private void closeDatabase(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

}
