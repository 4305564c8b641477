/*
 * Wraps an SMB share item as an AbsFile so the transport layer can handle it like any other file.
 * The constructor reads path, size and change time from the item once, but the file/directory test
 * asks the item on every call. Rename, delete, move, copy and the existence check go to the
 * protocol of the attached server, which must be a CommonProtocolServer. An IOException is printed
 * and reported as 0. convert builds one adapter for each listed item.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import android.util.Log;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareDisk;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareFile;
import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareItem;

import java.io.IOException;
import java.util.List;

public class SambaFileAdapter extends AbsFile {
    private static final String TAG = "SambaFileAdapter";
    /**
     * The wrapped share item; the name and directory state are read from it, and getOriginFile
     * returns it.
     */
    private ShareItem mFile;

    private SmartPath fullPath;
    private long fileSize = 0L;
    private long fileTime = 0L;
    private boolean isDirectory = false;
    private boolean isReadable = false;
    private boolean isWritable = false;

    public SambaFileAdapter(AbsServer server, ShareItem shareItem) {
        mFile = shareItem;
        attachedServer = server;
        // Backslashes in the SMB path are replaced with SmartPath.SEPARATOR before the path is
        // built, and removeFirst then drops its first element.
        String path = shareItem.getSmbPath().replaceAll("\\\\", SmartPath.SEPARATOR);
        fullPath = new SmartPath(path, path, true);
        fullPath.removeFirst();
        // Only ShareFile items carry a size; ShareDisk and any other item kind keep a size of 0.
        if (shareItem instanceof ShareFile) {
            fileSize = isDirectory ? 0L : ((ShareFile) shareItem).getFileSize();
        } else if (shareItem instanceof ShareDisk) {
            fileSize = 0;
        }

        // When the item has no change time, fileTime stays 0.
        if (shareItem.getChangeTime() != null) {
            fileTime = shareItem.getChangeTime().toEpochMillis();
        }
        isReadable = true;
        isWritable = true;
    }

    @Override
    public int renameTo(String newName) {
        int ret = 0;
        try {
            // Throws ClassCastException if the attached server is not a CommonProtocolServer; an
            // IOException is swallowed and the result is 0.
            ret = ((CommonProtocolServer) attachedServer).getProtocol().renameTo(this, newName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int delete() {
        int ret = 0;
        try {
            ret = ((CommonProtocolServer) attachedServer).getProtocol().delete(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int moveTo(SmartPath dst) {
        int ret = 0;
        try {
            ret = ((CommonProtocolServer) attachedServer).getProtocol().moveTo(this, dst);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int copyTo(SmartPath dst) {
        int ret = 0;
        try {
            ret = ((CommonProtocolServer) attachedServer).getProtocol().copyTo(this, dst);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean exists() {
        int ret = 0;
        try {
            ret = ((CommonProtocolServer) attachedServer).getProtocol().exists(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only a protocol result of exactly 1 counts as existing, so the 0 left after a caught
        // IOException reads as absent.
        return ret == 1;
    }

    @Override
    public String getFileName() {
        return mFile.getName();
    }

    @Override
    public String getFileId() {
        return fullPath.getLastId();
    }

    @Override
    public SmartPath getFolder() {
        // Works on a copy so that removing the last element leaves fullPath untouched; a path
        // ending in dir/a.txt gives one ending in dir.
        SmartPath path = fullPath.copy();
        path.removeLast();
        return path;
    }

    @Override
    public SmartPath getFullPath() {
        // Returns a copy so callers cannot change this adapter's stored path.
        return fullPath.copy();
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public long getFileTime() {
        return fileTime;
    }

    @Override
    public boolean isFile() {
        return !mFile.isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isReadable() {
        return isReadable;
    }

    @Override
    public boolean isWritable() {
        return isWritable;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public Object getOriginFile() {
        return mFile;
    }

    /**
     * The array has the same length and order as items, and the time the loop took is logged.
     */
    public static AbsFile[] convert(List<ShareItem> items, AbsServer server) {
        final long start = System.currentTimeMillis();
        AbsFile[] files = new AbsFile[items.size()];
        for (int i = 0; i < items.size(); i++) {
            files[i] = new SambaFileAdapter(server, items.get(i));
        }
        final long end = System.currentTimeMillis();
        Log.e("TAG", "list5: " + (end-start));
        return files;
    }
}
