package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a java.io.File of the device. Paths keep the server's storage root as one segment, as
 * LocalServer.getRootDir and the Local tab build them, with one segment a folder below it; a path
 * outside the root is split at "/". The id of each segment is its name. Operations return 1 on
 * success and 0 on failure.
 */
public class LocalFileAdapter extends AbsFile {
    private File mFile;

    public LocalFileAdapter(AbsServer attachedServer, File file) {
        this.attachedServer = attachedServer;
        mFile = file;
    }

    /**
     * A null array (File.listFiles of an unreadable folder) gives an empty one.
     */
    public static AbsFile[] convert(File[] files, AbsServer server) {
        if (files == null) {
            return new AbsFile[0];
        }
        AbsFile[] result = new AbsFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new LocalFileAdapter(server, files[i]);
        }
        return result;
    }

    @Override
    public String getFileName() {
        return mFile.getName();
    }

    @Override
    public String getFileId() {
        return mFile.getName();
    }

    @Override
    public SmartPath getFolder() {
        String parent = mFile.getAbsoluteFile().getParent();
        return parent == null ? new SmartPath() : toSmartPath(parent);
    }

    @Override
    public SmartPath getFullPath() {
        return toSmartPath(mFile.getAbsolutePath());
    }

    private SmartPath toSmartPath(String path) {
        SmartPath root = attachedServer.getRootDir();
        String rootDir = root.getLastName();
        if (rootDir != null && (path + SmartPath.SEPARATOR).startsWith(rootDir + SmartPath.SEPARATOR)) {
            String below = path.substring(rootDir.length());
            return root.appendSelf(below, below, true);
        }
        return new SmartPath(path, path, true);
    }

    @Override
    public long getFileSize() {
        return mFile.isDirectory() ? 0 : mFile.length();
    }

    @Override
    public long getFileTime() {
        return mFile.lastModified();
    }

    @Override
    public boolean isFile() {
        return mFile.isFile();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isReadable() {
        return mFile.canRead();
    }

    @Override
    public boolean isWritable() {
        return mFile.canWrite();
    }

    @Override
    public boolean isLink() {
        try {
            return !mFile.getCanonicalFile().equals(mFile.getAbsoluteFile());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isExecutable() {
        return mFile.canExecute();
    }

    @Override
    public Object getOriginFile() {
        return mFile;
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public int renameTo(String newName) {
        return mFile.renameTo(new File(mFile.getParentFile(), newName)) ? 1 : 0;
    }

    /**
     * A folder is deleted with everything in it.
     */
    @Override
    public int delete() {
        return deleteFile(mFile) ? 1 : 0;
    }

    private static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteFile(child)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Moves into the folder dst, keeping the name; across file systems it copies, then deletes.
     */
    @Override
    public int moveTo(SmartPath dst) {
        File target = new File(dst.namePath(), mFile.getName());
        if (target.exists()) {
            return 0;
        }
        if (mFile.renameTo(target)) {
            return 1;
        }
        return copyTo(dst) == 1 ? delete() : 0;
    }

    /**
     * Copies into the folder dst, keeping the name; an existing target is not overwritten.
     */
    @Override
    public int copyTo(SmartPath dst) {
        File target = new File(dst.namePath(), mFile.getName());
        if (target.exists()) {
            return 0;
        }
        try {
            copyFile(mFile, target);
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static void copyFile(File src, File target) throws IOException {
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            if (!target.mkdir() || children == null) {
                throw new IOException("cannot copy folder " + src);
            }
            for (File child : children) {
                copyFile(child, new File(target, child.getName()));
            }
            return;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }
}
