/*
 * Stores finished transfer records in SQLite, with one table per direction: upload, download and
 * server-to-server. insertFinishedTask first deletes any row that matches the same task and then
 * inserts a new one. fetchFinishedTasks pages rows back newest first and rebuilds them as
 * CompletedTask objects, and the delete methods remove either one record or all rows of a table.
 * The column name array, the index constants, the CREATE statement and the cursor reads all depend
 * on the same column order. The data methods open the database per call and close it when done.
 */
package cn.fentelin.ufile.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.fentelin.ufile.model.transmitting.CompletedTask;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.unetworking.transport.data.SmartPath;

import java.util.ArrayList;
import java.util.List;

public class TaskDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "TRANSMISSION_TASK";
    /**
     * Raising this makes onUpgrade run; any stored version below 4 loses all three tables.
     */
    private static final int SCHEME_VERSION = 4;

    private static TaskDBHelper dbHelper = null;
    
    private static final String TABLE_UPLOADED = "UPLOADED_TASK";
    private static final String TABLE_DOWNLOADED = "DOWNLOADED_TASK";
    private static final String TABLE_TRANSMITTED = "TRANSMITTED_TASK";

    /**
     * Data column names in table order; a name's position in this array is what the COLUMN_INDEX
     * constants refer to.
     */
    private static final String[] DB_COLUMN_NAME = new String[] {
            "SRC_SERVER_STR",//源服务器字符串
            "SRC_SERVER_ID",//源服务器id
            "SRC_NAME_PATH",//源服务器名称路径
            "SRC_ID_PATH",//源服务器id路径
            "DEST_SERVER_STR",//目的服务器字符串
            "DEST_SERVER_ID",//目的服务器id
            "DEST_NAME_PATH",//目的服务器名称路径
            "DEST_ID_PATH",//目的服务器id路径
            "FILE_NAME",//文件名称
            "FILE_ID",//文件id
            "FILE_SIZE",//文件大小
            "FINISH_TIME",//结束时间
            "IS_DIR"//是否是目录
    };

    //列索引从0开始
    private static final int COLUMN_INDEX_SRC_SERVER_STR = 0;
    /**
     * These indices must follow DB_COLUMN_NAME and the column order in createTable, because
     * fetchFinishedTasks reads SELECT * results by position.
     */
    private static final int COLUMN_INDEX_SRC_SERVER_ID = 1;
    private static final int COLUMN_INDEX_SRC_NAME_PATH = 2;
    private static final int COLUMN_INDEX_SRC_ID_PATH = 3;
    private static final int COLUMN_INDEX_DEST_SERVER_STR = 4;
    private static final int COLUMN_INDEX_DEST_SERVER_ID = 5;
    private static final int COLUMN_INDEX_DEST_NAME_PATH = 6;
    private static final int COLUMN_INDEX_DEST_ID_PATH = 7;
    private static final int COLUMN_INDEX_FILE_NAME = 8;
    private static final int COLUMN_INDEX_FILE_ID = 9;
    private static final int COLUMN_INDEX_FILE_SIZE = 10;
    private static final int COLUMN_INDEX_FINISH_TIME = 11;
    private static final int COLUMN_INDEX_IS_DIR = 12;
    
    /**
     * A finished task is identified by the source and destination server ids, both folder name
     * paths and the file name. The file id and server strings play no part, so two tasks equal on
     * these five fields replace each other. The placeholder order must match the argument array in
     * deleteFinishedTask.
     */
    private static final String DELETE_SYNTAX = DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_ID]+"=? and "
                + DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_ID]+"=? and "
                + DB_COLUMN_NAME[COLUMN_INDEX_SRC_NAME_PATH]+"=? and "
                + DB_COLUMN_NAME[COLUMN_INDEX_DEST_NAME_PATH]+"=? and "
                + DB_COLUMN_NAME[COLUMN_INDEX_FILE_NAME]+"=?";
            		
    //构造方法（注意内存泄漏）
    private TaskDBHelper(Context context) {
          super(context, DATABASE_NAME, null, SCHEME_VERSION);
    }

    /**
     * Returns null if the first call passes a null context; once the helper is built, later
     * context arguments are ignored.
     */
    public static synchronized TaskDBHelper getInstance(Context context) {
        if (dbHelper == null) {
	        if (context != null) {
	        	dbHelper = new TaskDBHelper(context);
	        }
        }
        return dbHelper;
    }

    //创建表：上传、下载、传输
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The literals 0, 1 and 2 go through getTargetTable, which compares them with the
        // MyAbsTask direction constants; a value that matches none is skipped without error.
        createTable(db, 0);
        createTable(db, 1);
        createTable(db, 2);
    }

    //与DataBaseHelper共用数据库文件，先打开者的onCreate不会建另一方的表，因此每次打开时补建
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        onCreate(db);
    }

    //创建表
    private void createTable(SQLiteDatabase db, int direction) {
        // An unknown direction gives a null table name, so no table is created.
        String table = getTargetTable(direction);
        if (!TextUtils.isEmpty(table)) {
            StringBuilder sb = new StringBuilder();
            // IF NOT EXISTS keeps this harmless when onOpen reruns it on every open.
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(table);
            sb.append("(");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_STR]);
            sb.append(" TEXT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_ID]);
            sb.append(" TEXT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_SRC_NAME_PATH]);
            sb.append(" TEXT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_SRC_ID_PATH]);
            sb.append(" TEXT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_STR]);
            sb.append(" TEXT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_ID]);
            sb.append(" TEXT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_DEST_NAME_PATH]);
            sb.append(" TEXT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_DEST_ID_PATH]);
            sb.append(" TEXT, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_FILE_NAME]);
            sb.append(" TEXT,");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_FILE_ID]);
            sb.append(" TEXT,");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_FILE_SIZE]);
            sb.append(" INTEGER, ");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_FINISH_TIME]);
            sb.append(" INTEGER,");
            sb.append(DB_COLUMN_NAME[COLUMN_INDEX_IS_DIR]);
            sb.append(" INTEGER);");
            db.execSQL(sb.toString());
        }
    }

    //升级时删除旧表并重建
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // No migration is attempted: upgrading from any older version discards all finished-task
        // history before the tables are rebuilt.
        if (i < 4) {
            db.execSQL("DROP TABLE IF EXISTS "+ TABLE_UPLOADED);//删除表
            db.execSQL("DROP TABLE IF EXISTS "+ TABLE_DOWNLOADED);
            db.execSQL("DROP TABLE IF EXISTS "+ TABLE_TRANSMITTED);
            onCreate(db);
        }
    }

    //将已完成的任务插入数据库
    public void insertFinishedTask(MyAbsTask task) {
        // Deleting first means that finishing the same transfer again leaves one row with the
        // latest values instead of a duplicate.
        deleteFinishedTask(task);//从数据库中删除任务

        String targetTable = getTargetTable(task.getDirection());//获取了目标数据库表
        SQLiteDatabase mDb = this.getWritableDatabase();//获得数据库
        ContentValues values = new ContentValues();//类似于HashMap，但是只能存储基本类型的数据信息。

        String srcServerStr = task.getSrcServerStr();
        String srcServerId = task.getSrcServerId();
        String destServerStr = task.getDestServerStr();
        String destServerId = task.getDestServerId();
        SmartPath srcSP = task.getSrcFolder();
        SmartPath destSP = task.getDesFolder();
        String fileName = task.getFileName();
        String fileId = task.getFileId();
        long fileSize = task.getFileSize();
        long finishTime = task.getFinishedTime();
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back with > 0.
        int isDir = task.isDir()? 1 : 0;
        //放入key-value数据
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_STR], srcServerStr);//源服务器字符串
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_SERVER_ID], srcServerId);//源服务器id
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_NAME_PATH], srcSP.namePath());//源服务器名称路径
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_SRC_ID_PATH], srcSP.idPath());//源服务器id路径
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_STR], destServerStr);//目的服务器字符串
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_SERVER_ID], destServerId);//目的服务器id
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_NAME_PATH], destSP.namePath());//目的服务器名字路径
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_DEST_ID_PATH], destSP.idPath());//目的服务器id路径
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_NAME], fileName);//文件名称
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_ID], fileId);//文件id
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_FILE_SIZE], fileSize);//文件大小
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_FINISH_TIME], finishTime);//传输完成时间
        values.put(DB_COLUMN_NAME[COLUMN_INDEX_IS_DIR], isDir);//是否是目录
        // SQLiteDatabase.insert reports errors by returning -1 instead of throwing; the returned
        // row id is not used here.
        mDb.insert(targetTable, null, values);//插入数据库
        mDb.close();//关闭数据库
    }

    //从数据库中删除任务
    public void deleteFinishedTask(MyAbsTask for_delete) {
        String targetTable = getTargetTable(for_delete.getDirection());//获取到目标表
        if (!TextUtils.isEmpty(targetTable)) {
            String srcServerId = for_delete.getSrcServerId();//源服务器id
            String destServerId = for_delete.getDestServerId();//目的服务器id
            // Only the name paths take part in matching; the id paths are not compared.
            String srcNamePath = for_delete.getSrcFolder().namePath();//源服务器路径名称
            String destNamePath = for_delete.getDesFolder().namePath();//目的服务器路径名称
            String fileName = for_delete.getFileName();//文件名称
            SQLiteDatabase mDb = this.getWritableDatabase();//获得数据库
            // Arguments follow the placeholder order in DELETE_SYNTAX: source id, destination id,
            // source path, destination path, file name.
            mDb.delete(targetTable, DELETE_SYNTAX, new String[]{srcServerId, destServerId, srcNamePath, destNamePath, fileName});
            mDb.close();//关闭数据库
        }
    }

    //删除完成的任务
    public void deleteFinishedTasks(int direction) {
        String targetTable = getTargetTable(direction);
        if (!TextUtils.isEmpty(targetTable)) {
            SQLiteDatabase mDb = this.getWritableDatabase();
            // Removes every row of that direction's table; an unknown direction does nothing.
            String sql = "delete from "+targetTable;
            mDb.execSQL(sql);
            mDb.close();
        }
    }

    //读取完成的任务
    public List<MyAbsTask> fetchFinishedTasks(int direction, int limit, int offset) {
        SQLiteDatabase mDb = this.getReadableDatabase();//获得数据库
        // limit and offset are bound as strings; for example, limit 20 and offset 40 return rows
        // 41 to 60 of the newest-first order, which is the third page of 20.
        String[] params = new String[] { String.valueOf(limit), String.valueOf(offset) };
        List<MyAbsTask> retList = new ArrayList<>();//完成的任务列表
        String targetTable = getTargetTable(direction);
        if (!TextUtils.isEmpty(targetTable)) {//查询
            // Ordering by FINISH_TIME descending puts the most recently finished transfers first;
            // rows with equal times have no defined order.
            Cursor cursor = mDb.rawQuery("SELECT * FROM "+ targetTable+" ORDER BY " + DB_COLUMN_NAME[COLUMN_INDEX_FINISH_TIME] +" DESC limit ? offset ?", params);
            while (cursor.moveToNext()) {
                //游标第0列是_id，数据列索引需加1
                String srcServerStr = cursor.getString(COLUMN_INDEX_SRC_SERVER_STR + 1);
                String srcServerId = cursor.getString(COLUMN_INDEX_SRC_SERVER_ID + 1);
                String srcNamePath = cursor.getString(COLUMN_INDEX_SRC_NAME_PATH + 1);
                String srcIdPath = cursor.getString(COLUMN_INDEX_SRC_ID_PATH + 1);
                // CompletedTask.create takes the server fields before the path fields, so its
                // argument order differs from the column order; keep the two in step when changing
                // either.
                MyAbsTask task = CompletedTask.create(
                        srcServerStr,
                        srcServerId,
                        cursor.getString(COLUMN_INDEX_DEST_SERVER_STR + 1),
                        cursor.getString(COLUMN_INDEX_DEST_SERVER_ID + 1),
                        srcNamePath,
                        srcIdPath,
                        cursor.getString(COLUMN_INDEX_DEST_NAME_PATH + 1),
                        cursor.getString(COLUMN_INDEX_DEST_ID_PATH + 1),
                        cursor.getString(COLUMN_INDEX_FILE_NAME + 1),
                        cursor.getString(COLUMN_INDEX_FILE_ID + 1),
                        cursor.getLong(COLUMN_INDEX_FILE_SIZE + 1),
                        cursor.getLong(COLUMN_INDEX_FINISH_TIME + 1),
                        (cursor.getInt(COLUMN_INDEX_IS_DIR + 1) > 0),
                        direction);
                retList.add(task);
            }
            cursor.close();
            mDb.close();
        }
        // An unknown direction returns an empty list rather than null.
        return retList;
    }

    /**
     * Maps a MyAbsTask direction constant to its table, or null for anything else; createTable,
     * the delete methods and fetchFinishedTasks check the result with TextUtils.isEmpty before
     * using it.
     */
    private String getTargetTable(int direction) {
        switch (direction) {
            case MyAbsTask.UPLOAD: return TABLE_UPLOADED;
            case MyAbsTask.DOWNLOAD: return TABLE_DOWNLOADED;
            case MyAbsTask.SERVER_TO_SERVER: return TABLE_TRANSMITTED;
            default: return null;
        }
    }
}
