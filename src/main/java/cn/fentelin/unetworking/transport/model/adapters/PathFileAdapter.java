/*
 * Wraps one listing entry of a path-based server. It keeps the path, directory flag, size and time
 * it was given and answers every query from them without contacting the server.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

/**
 * An entry of a server reached by paths (FTP, SFTP, NFS), as its folder listing gave it. Names are
 * the ids.
 */
public class PathFileAdapter extends AbsFile {
    private SmartPath mPath;
    private boolean mIsDirectory;
    private long mSize;
    private long mTime;

    public PathFileAdapter(AbsServer attachedServer, SmartPath path, boolean isDirectory, long size, long time) {
        this.attachedServer = attachedServer;
        // The path is stored as given, not copied, so later changes the caller makes to that
        // SmartPath show through here.
        mPath = path;
        mIsDirectory = isDirectory;
        mSize = size;
        mTime = time;
    }

    @Override
    public String getFileName() {
        return mPath.getLastName();
    }

    @Override
    public String getFileId() {
        return getFileName();
    }

    @Override
    public SmartPath getFolder() {
        // Copied first because removeLast changes the path in place; for "/pub/a.txt" the result
        // is "/pub".
        SmartPath folder = mPath.copy();
        folder.removeLast();
        return folder;
    }

    @Override
    public SmartPath getFullPath() {
        return mPath.copy();
    }

    @Override
    public long getFileSize() {
        // A folder reports 0 whatever size the listing gave.
        return mIsDirectory ? 0 : mSize;
    }

    @Override
    public long getFileTime() {
        return mTime;
    }

    @Override
    public boolean isFile() {
        return !mIsDirectory;
    }

    @Override
    public boolean isDirectory() {
        return mIsDirectory;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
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
        // The name path as a string, e.g. "/pub/a.txt"; an empty path gives "".
        return mPath.namePath();
    }
}
