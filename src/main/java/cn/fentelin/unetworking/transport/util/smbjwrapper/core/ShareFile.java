package cn.fentelin.unetworking.transport.util.smbjwrapper.core;

import cn.fentelin.unetworking.transport.util.smbjwrapper.utils.log.KLog;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.common.SmbPath;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.List;

/**
 * A file or folder inside a disk share, addressed by its share-relative path. It may not exist
 * yet (a target to create, write or rename to).
 */
public class ShareFile extends ShareItem {
    private static final String TAG = "ShareFile";
    private final DiskShare share;
    private final String path;
    private long size;

    ShareFile(String host, AuthenticationContext ac, DiskShare share, String path) {
        super(host, ac);
        this.share = share;
        this.path = path;
        this.name = path.substring(path.lastIndexOf('\\') + 1);
        this.directory = false;
    }

    ShareFile(String host, AuthenticationContext ac, DiskShare share, String path, FileIdBothDirectoryInformation info) {
        this(host, ac, share, path);
        directory = (info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
        changeTime = info.getChangeTime();
        size = info.getEndOfFile();
    }

    /**
     * @param unc \\host\share\path
     * @return null when the share cannot be reached
     */
    public static ShareFile build(String unc, AuthenticationContext ac) {
        try {
            SmbPath smbPath = SmbPath.parse(unc);
            String path = smbPath.getPath() == null ? "" : smbPath.getPath();
            DiskShare share = ShareClient.getDiskShare(smbPath.getHostname(), smbPath.getShareName(), ac);
            return new ShareFile(smbPath.getHostname(), ac, share, path).load();
        } catch (Exception e) {
            KLog.e(TAG, e.getMessage());
            return null;
        }
    }

    private ShareFile load() {
        try {
            FileAllInformation info = share.getFileInformation(path);
            directory = info.getStandardInformation().isDirectory();
            changeTime = info.getBasicInformation().getChangeTime();
            size = info.getStandardInformation().getEndOfFile();
        } catch (SMBApiException e) {
            // 还不存在
        }
        return this;
    }

    @Override
    public String getSmbPath() {
        return new SmbPath(host, share.getSmbPath().getShareName(), path).toUncPath();
    }

    @Override
    public List<ShareItem> getFileList() {
        return list(share, path);
    }

    /**
     * Renames in the same folder.
     *
     * @return the renamed item, or null on failure
     */
    public ShareFile renameTo(String newName, boolean replace) {
        String newPath = path.substring(0, path.lastIndexOf('\\') + 1) + newName;
        try (DiskEntry entry = share.open(path, EnumSet.of(AccessMask.DELETE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
            entry.rename(newPath, replace);
        } catch (SMBRuntimeException e) {
            KLog.e(TAG, e.getMessage());
            return null;
        }
        return new ShareFile(host, ac, share, newPath).load();
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public boolean deleteFile() {
        try {
            if (directory) {
                share.rmdir(path, true);
            } else {
                share.rm(path);
            }
            return true;
        } catch (SMBRuntimeException e) {
            KLog.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Makes this path a folder.
     */
    public void createFile() {
        share.mkdir(path);
        directory = true;
    }

    /**
     * Makes this path a folder unless one is there.
     */
    public void hasFile() {
        if (!share.folderExists(path)) {
            createFile();
        }
    }

    /**
     * Path inside the share, e.g. docs\sub\a.txt
     */
    public String getPath() {
        return path;
    }

    public DiskShare getDiskShare() {
        return share;
    }

    public long getFileSize() {
        return size;
    }

    /**
     * Copies inside the server (both files in one share); an existing dst is overwritten.
     *
     * @return 1 when copied, 0 otherwise
     */
    public int copyFileViaServerSideCopy(ShareFile dst) throws Buffer.BufferException, TransportException {
        try (File src = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
             File to = dst.share.openFile(dst.path, EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null)) {
            src.remoteCopyTo(to);
            return 1;
        } catch (SMBRuntimeException e) {
            KLog.e(TAG, e.getMessage());
            return 0;
        }
    }

    /**
     * @return a stream from the start of the file (closing it closes the file), or null
     */
    public InputStream getInputStream() {
        try {
            final File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
            return new FilterInputStream(file.getInputStream()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    file.close();
                }
            };
        } catch (SMBRuntimeException e) {
            KLog.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * @return a stream writing the file from its start, created or emptied (closing it closes the file)
     */
    public OutputStream getOutputStream() {
        final File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
        return new FilterOutputStream(file.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                file.close();
            }
        };
    }
}
