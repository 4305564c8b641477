package cn.fentelin.ufile.model;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * An image known only by its path, e.g. the picture being cast from the photo viewer. It is a
 * file with no origin object behind it, and its size and time are unknown (0).
 */
public class ImageItemFile extends AbsFile {
    private SmartPath path;

    public ImageItemFile(SmartPath path) {
        this.path = path;
    }

    @Override
    public String getFileName() {
        return path.getLastName();
    }

    @Override
    public String getFileId() {
        return path.getLastId();
    }

    @Override
    public SmartPath getFolder() {
        SmartPath folder = path.copy();
        folder.removeLast();
        return folder;
    }

    @Override
    public SmartPath getFullPath() {
        return path;
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public long getFileTime() {
        return 0;
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return false;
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
        return null;
    }
}
