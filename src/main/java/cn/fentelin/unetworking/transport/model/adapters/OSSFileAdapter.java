/*
 * Exposes one bucket listing entry as an AbsFile, deriving its name, folder and type from the key
 * alone.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

/**
 * An object of an OSS bucket, or a folder when its key ends with "/". Names are the ids.
 */
public class OSSFileAdapter extends AbsFile {
    private String mKey;
    private long mSize;
    private long mTime;

    public OSSFileAdapter(AbsServer attachedServer, String key, long size, long time) {
        this.attachedServer = attachedServer;
        mKey = key;
        mSize = size;
        mTime = time;
    }

    @Override
    public String getFileName() {
        // Each call parses the key anew. Key "docs/a.txt" gives "a.txt", and key "docs/" gives
        // "docs" because empty parts are dropped.
        return getFullPath().getLastName();
    }

    @Override
    public String getFileId() {
        return getFileName();
    }

    @Override
    public SmartPath getFolder() {
        SmartPath folder = getFullPath();
        // The path came fresh from getFullPath, so removing its last segment changes nothing
        // stored. Key "docs/a.txt" gives folder "/docs", and a top-level key gives an empty path.
        folder.removeLast();
        return folder;
    }

    @Override
    public SmartPath getFullPath() {
        return new SmartPath(mKey, mKey, true);
    }

    @Override
    public long getFileSize() {
        return mSize;
    }

    @Override
    public long getFileTime() {
        return mTime;
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        // Only the trailing slash decides the type, and isFile is its negation, so every entry is
        // exactly one of the two.
        return mKey.endsWith("/");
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
        return mKey;
    }
}
