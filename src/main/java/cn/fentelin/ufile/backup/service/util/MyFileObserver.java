/*
 * Watches one directory and passes files that finished being written, or were moved into it, to an
 * IAutoBackupService after checking them against the given filter. Every received event is logged
 * by name through watchLog.
 */
package cn.fentelin.ufile.backup.service.util;

import android.os.FileObserver;
import android.util.Log;

import cn.fentelin.ufile.backup.service.auto.IAutoBackupService;

import java.io.File;
import java.io.FileFilter;

public class MyFileObserver extends FileObserver {

    private static final String TAG = "MyFileObserver";
    private IAutoBackupService service;
    private FileFilter fileFilter;
    private String path;

    public MyFileObserver(String path, IAutoBackupService service, FileFilter fileFilter) {
        // MODIFY and CREATE are subscribed to but only logged; only CLOSE_WRITE and MOVED_TO lead
        // to a report, so a file is reported once it is complete rather than while it is being
        // written.
        super(path, FileObserver.MODIFY | FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        this.path = path;
        this.service = service;
        this.fileFilter = fileFilter;
    }

    public void onEvent(int event, String path) {
        // Events about the watched directory itself carry no file name and are ignored.
        if (null == path) return;
        // Keeps the twelve bits covered by FileObserver.ALL_EVENTS and drops flag bits above them,
        // so the equality tests below and in watchLog still match.
        int tmpEvent = event & 0x00000FFF;
        watchLog(tmpEvent, path);
        if (tmpEvent == FileObserver.CLOSE_WRITE || tmpEvent == FileObserver.MOVED_TO) {
            // The event path is relative to the watched directory, so it is joined to the stored
            // directory path with a slash before filtering and reporting.
            if (fileFilter.accept(new File(this.path + "/" + path))) {
                this.service.onFindModifiedFile(this.path + "/" + path);
            }
        }
    }

    public void watchLog(int event, String path) {
        switch (event) {
            case FileObserver.ACCESS:
                Log.i(TAG, "ACCESS:" + path);
                break;
            case FileObserver.ATTRIB:
                Log.i(TAG, "ATTRIB:" + path);
                break;
            case FileObserver.CLOSE_NOWRITE:
                Log.i(TAG, "CLOSE_NOWRITE:" + path);
                break;
            case FileObserver.CLOSE_WRITE:
                Log.i(TAG, "CLOSE_WRITE:" + path);
                break;
            case FileObserver.CREATE:
                Log.i(TAG, "CREATE:" + path);
                break;
            case FileObserver.DELETE:
                Log.i(TAG, "DELETE:" + path);
                break;
            case FileObserver.DELETE_SELF:
                Log.i(TAG, "DELETE_SELF:" + path);
                break;
            case FileObserver.MODIFY:
                Log.i(TAG, "MODIFY:" + path);
                break;
            case FileObserver.MOVED_FROM:
                Log.i(TAG, "MOVED_FROM:" + path);
                break;
            case FileObserver.MOVED_TO:
                Log.i(TAG, "MOVED_TO:" + path);
                break;
            case FileObserver.MOVE_SELF:
                Log.i(TAG, "MOVE_SELF:" + path);
                break;
            case FileObserver.OPEN:
                Log.i(TAG, "OPEN:" + path);
                break;
            default:
                Log.i(TAG, event + ":" + path);
                break;
        }
    }

}
