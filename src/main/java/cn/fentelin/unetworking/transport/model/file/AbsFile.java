/*
 * Base class for remote file adapters. It holds the server a file belongs to, works out relative
 * paths from full paths, and supplies default file operations that go through the protocol of an
 * AbsRemoteServer. Equality and hashing rest on the runtime class, the directory flag and the full
 * path. filter narrows an array of files with an AbsFileFilter.
 */
package cn.fentelin.unetworking.transport.model.file;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.io.IOException;

public abstract class AbsFile implements IFile {
    /**
     * Set by subclass constructors; the default operations cast it to AbsRemoteServer.
     */
    protected AbsServer attachedServer;

    public final AbsServer getAttachedServer() {
        return attachedServer;
    }

    @Override
    public String getRelativePath(final IFile root) {
        // Both paths come from getFullPath, so the result follows each subclass's path form.
        SmartPath rootSubPath = root.getFullPath();
        return getFullPath().getRelativePath(rootSubPath);
    }

    /**
     * The info getter and these setters do nothing here; subclasses may override them.
     */
    public void getFileInfo(){}

    public void setFileName(String name){}

    public void setFileSize(long size){}

    public void setModifyTime(long time){}

    private String parentId;
    public void setParentId(String parentId){
        this.parentId = parentId;
    }
    public String getParentId(){
        return parentId;
    }

    @Override
    public int renameTo(String newName) {
        int ret = 0;
        try {
            // Throws ClassCastException if the server is not an AbsRemoteServer; an IOException
            // gives 0.
            ret = ((AbsRemoteServer) attachedServer).getProtocol().renameTo(this, newName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int delete() {
        int ret = 0;
        try {
            ret = ((AbsRemoteServer) attachedServer).getProtocol().delete(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int moveTo(SmartPath dst) {
        int ret = 0;
        try {
            ret = ((AbsRemoteServer) attachedServer).getProtocol().moveTo(this, dst);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int copyTo(SmartPath dst) {
        int ret = 0;
        try {
            ret = ((AbsRemoteServer) attachedServer).getProtocol().copyTo(this, dst);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean exists() {
        int ret = 0;
        try {
            ret = ((AbsRemoteServer) attachedServer).getProtocol().exists(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret == 1;
    }

    /**
     * A null filter returns the input array itself. Otherwise accepted files are packed to the
     * front of the input array, overwriting it, and a copy of that prefix is returned. For [a,b,c]
     * keeping a and c, the input becomes [a,c,c] and [a,c] is returned.
     */
    public static AbsFile[] filter(AbsFile[] files, AbsFileFilter filter) {
        if (filter == null) {
            return files;
        }
        int index = 0;
        for(int i = 0; i < files.length; i++) {
            if (filter.accept(files[i])) {
                files[index] = files[i];
                index++;
            }
        }
        AbsFile[] filterFiles = new AbsFile[index];
        System.arraycopy(files, 0, filterFiles, 0, index);
        return filterFiles;
    }

    @Override
    public boolean equals(Object o) {
        // Files of different adapter classes are never equal, even when their paths match.
        if (o != null && getClass() == o.getClass()) {
            AbsFile file2 = (AbsFile) o;
            return this.isDirectory() == file2.isDirectory()
                    && this.getFullPath().equals(file2.getFullPath());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals.
        return 31 * getFullPath().hashCode() + (isDirectory() ? 1 : 0);
    }

}
