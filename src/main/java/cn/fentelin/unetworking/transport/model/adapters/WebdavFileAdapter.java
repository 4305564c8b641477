/*
 * Wraps a WebDAV RemoteFile as an AbsFile and treats a MIME type of "DIR" as a directory. Name,
 * folder and full path are worked out from the remote path string on each call. Nothing is cached
 * beyond the wrapped file and the server. File operations go to the protocol of the attached
 * server, which must be a CommonProtocolServer; an IOException is printed and reported as 0.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import com.brivivel.android.lib.resources.files.RemoteFile;

import java.io.File;
import java.io.IOException;

public class WebdavFileAdapter extends AbsFile {
    private RemoteFile mFile;

    public WebdavFileAdapter(AbsServer attachedServer, RemoteFile webdavFile) {
        mFile = webdavFile;
        this.attachedServer = attachedServer;
    }

    @Override
    public String getFileName() {
        // A directory path "/docs/photos/" first loses its trailing separator and becomes
        // "/docs/photos", then keeps what follows the last separator: "photos". A file
        // "/docs/a.txt" gives "a.txt", and a path with no separator is returned whole. The root
        // "/" as a directory gives "".
        String remotePath = mFile.getRemotePath();
        if (isDirectory() && remotePath.endsWith(File.separator)) {
            remotePath = remotePath.substring(0, remotePath.length() - 1);
        }
        int idx = remotePath.lastIndexOf(File.separator);
        if (idx >= 0) {
            remotePath = remotePath.substring(idx + 1);
        }
        return remotePath;
    }

    @Override
    public String getFileId() {
        // The name doubles as the id, so entries with the same name in different folders share an
        // id.
        return getFileName();
    }

    @Override
    public SmartPath getFolder() {
        String remotePath = mFile.getRemotePath();
        // The folder is everything before the last occurrence of the name, so "/docs/photos/"
        // gives "/docs/". For the root the name is "", "/".lastIndexOf("") is 1, and the folder is
        // "/".
        int idx = remotePath.lastIndexOf(getFileName());
        String folder = "";
        if (idx >= 0) {
            folder = remotePath.substring(0, idx);
        }
        return new SmartPath(folder, folder, true);
    }

    @Override
    public SmartPath getFullPath() {
        String remotePath = mFile.getRemotePath();
        return new SmartPath(remotePath, remotePath, true);
    }

    @Override
    public long getFileSize() {
        // Directories report size 0 whatever length the RemoteFile holds.
        return isDirectory() ? 0 : mFile.getLength();
    }

    @Override
    public long getFileTime() {
        return mFile.getModifiedTimestamp();
    }

    @Override
    public boolean isFile() {
        return !"DIR".equals(mFile.getMimeType());
    }

    @Override
    public boolean isDirectory() {
        return "DIR".equals(mFile.getMimeType());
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
        return true;
    }

    @Override
    public Object getOriginFile() {
        return mFile;
    }

    @Override
    public int renameTo(String newName) {
        int ret = 0;
        try {
            // Overrides the base version, which casts to AbsRemoteServer; here the server must be
            // a CommonProtocolServer instead.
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
        // Only a protocol result of 1 means the file exists.
        return ret == 1;
    }
}
