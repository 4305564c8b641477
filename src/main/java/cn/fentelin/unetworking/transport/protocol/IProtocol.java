/*
 * Declares the operations a remote server runs through a protocol, a factory that picks the
 * handler for a type code, and lookups between type codes and names. Shared helpers are built on
 * list(): search walks folders breadth-first, and the two traversals produce parent-before-child
 * queues that folder transfers rely on. The optional capabilities default to doing nothing or to
 * true, and subclasses override them.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;
import cn.fentelin.unetworking.transport.model.server.LocalServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Base of the protocol handlers a remote server works through. Operations return 1 on success
 * (2 for permission denied where the protocol can tell), transfers return task statuses
 * (8 done, 7 paused, 1xx failed).
 */
public abstract class IProtocol {
    /**
     * The two arrays are parallel: index i of one pairs with index i of the other. For example,
     * 1200 at index 3 goes with "SFTP". They must keep the same length and order.
     */
    private static final int[] TYPES = {1100, 1101, 1102, 1200, 1300, 1400, 1500,
            2100, 2200, 2300, 2400, 3600, 3100, 3200, 3300, 3400, 3500};
    private static final String[] TYPE_STRINGS = {"FTP", "FTPES", "FTPIS", "SFTP", "SAMBA", "WEBDAV", "NFS",
            "ONEDRIVE", "GOOGLEDRIVE", "DROPBOX", "BOX", "SUGARSYNC", "AWSS3", "TENCENTCOS", "BAIDUBOS", "ALIYUNOSS", "QINIU"};

    protected Context appContext;
    protected AbsRemoteServer mServer;

    public IProtocol(Context context, AbsRemoteServer server) {
        appContext = context;
        mServer = server;
    }

    /**
     * @return the handler for the type, or null for a type without one
     */
    public static IProtocol create(Context context, int type, AbsRemoteServer server) {
        // Known codes such as 2100 to 2400 and 3600 fall to default and get null. The three FTP
        // codes share one class, which keeps the code to choose plain or TLS.
        switch (type) {
            case 1100:
            case 1101:
            case 1102:
                return new FTPProtocol(context, server, type);
            case 1200:
                return new SFTPProtocol(context, server);
            case 1500:
                return new NFSProtocol(context, server);
            case 1300:
                return new SAMBAProtocol(context, server);
            case 1400:
                return new WebdavProtocol(context, server);
            case 3100:
            case 3200:
            case 3300:
            case 3400:
            case 3500:
                return new OSSProtocol(context, server, type);
            default:
                return null;
        }
    }

    /**
     * Linear scan over TYPES. For example, 1101 gives "FTPES" and an unknown code gives null.
     */
    public static String getTypeStringByType(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return TYPE_STRINGS[i];
            }
        }
        return null;
    }

    /**
     * @return the type code, or -1 for an unknown or null string
     */
    public static int getTypeByTypeString(String typeString) {
        for (int i = 0; i < TYPE_STRINGS.length; i++) {
            // equals is called on the table entry, so a null argument returns -1 rather than
            // throwing. Matching is case-sensitive, so "ftp" gives -1.
            if (TYPE_STRINGS[i].equals(typeString)) {
                return TYPES[i];
            }
        }
        return -1;
    }

    /**
     * True when the type is a known one.
     */
    public static boolean checkTypeInvalid(int type) {
        // For example, 1101 gives true and an unknown code such as 9999 gives false.
        return getTypeStringByType(type) != null;
    }

    public abstract int getType();

    public abstract String getTypeString();

    public abstract SmartPath getRootDir();

    public abstract int login() throws IOException;

    public abstract int loginAnonymous() throws IOException;

    public abstract int switchAccount(AccountInfo accountInfo) throws IOException;

    public abstract int logout() throws IOException;

    public abstract int renameTo(AbsFile file, String newName) throws IOException;

    public abstract int replaceFileWithNewName(SmartPath file, String newName) throws IOException;

    public abstract int replaceFileWithNewNameAtTaskEnd(SmartPath file, String newName) throws IOException;

    public abstract int delete(AbsFile file) throws IOException;

    public abstract int moveTo(AbsFile file, SmartPath desFolder) throws IOException;

    public abstract int copyTo(AbsFile file, SmartPath desFolder) throws IOException;

    public abstract int exists(AbsFile file) throws IOException;

    public abstract AbsFile[] list(SmartPath dir) throws IOException;

    /**
     * Like list, but null when the folder could not be read.
     */
    public abstract AbsFile[] list_compare_null(SmartPath dir) throws IOException;

    /**
     * @return (name, id) of the new folder, or null on failure
     */
    public abstract Pair<String, String> createFolder(SmartPath parent, String folderName) throws IOException;

    public abstract int uploadSingleFile(AbsTask task, boolean resume);

    public abstract int uploadFolder(AbsTask task, boolean resume);

    public abstract int uploadFileInFolder(AbsTask task, File localFile);

    public abstract int downloadSingleFile(AbsTask task, boolean resume);

    public abstract int downloadFolder(AbsTask task, boolean resume);

    public abstract int downloadFileInFolder(AbsTask task, AbsFile remoteFile);

    public abstract boolean downloadFileToStream(String remoteFilePath, OutputStream outputStream);

    public abstract Object prepareForTransmitting();

    public abstract Object prepareForReceiving();

    public abstract BytesReader openFileInputStream(SmartPath path, long offset, Object connection);

    public abstract BytesWriter openFileOutputStream(SmartPath path, long size, boolean append, Object connection);

    /**
     * Puts what a player needs to stream the file into map ("uri", and headers).
     */
    public abstract int initVideoMessage(Map<String, String> map, AbsFile file);

    /**
     * Does nothing by default. AbsPathProtocol overrides it to close the sessions it hands out for
     * transfers.
     */
    public void closeConnection(Object connection) {
    }

    public boolean isSupportRename(boolean isDir) {
        return true;
    }

    public boolean isSupportMove(boolean isDir) {
        return true;
    }

    public boolean isSupportCopy(boolean isDir) {
        return true;
    }

    /**
     * The protocol's own walk of a folder; null means it has none and the server walks it.
     */
    public Queue<AbsFile> traverseSubFiles(AbsFile dir) {
        return null;
    }

    public AbsFile[] search(SmartPath parent, String keyword) {
        // Searches without a filter, a break point or a callback.
        return search(parent, keyword, null, null, null);
    }

    /**
     * Walks parent breadth-first through list() and gives the entries whose names contain the
     * keyword (ignoring case) and pass the filter.
     */
    public AbsFile[] search(SmartPath parent, String keyword, AbsFileFilter filter, BreakPoint breakPoint,
                            SearchCallback callback) {
        if (callback != null) {
            callback.onSearchBegin();
        }
        List<AbsFile> result = new ArrayList<>();
        Queue<SmartPath> folders = new ArrayDeque<>();
        folders.add(parent);
        String lowerKeyword = keyword.toLowerCase();
        // The break point is checked once per folder, so a break takes effect only after the
        // current folder's entries are handled.
        while (!folders.isEmpty() && (breakPoint == null || !breakPoint.isShouldBreak())) {
            AbsFile[] files;
            try {
                // The folder is taken off the queue before listing, so an unreadable one is
                // skipped instead of retried.
                files = list(folders.remove());
            } catch (IOException e) {
                continue;
            }
            for (AbsFile file : files) {
                // Subfolders are queued whether or not their names match, and a matching folder is
                // reported as well. The parent folder itself is never a match, only what lies
                // below it.
                if (file.isDirectory()) {
                    folders.add(file.getFullPath());
                }
                if (file.getFileName().toLowerCase().contains(lowerKeyword)
                        && (filter == null || filter.accept(file))) {
                    result.add(file);
                    if (callback != null) {
                        callback.onFindAbsFile(file);
                    }
                }
            }
        }
        // Fires after a break as well as at the natural end.
        if (callback != null) {
            callback.onSearchEnd();
        }
        return result.toArray(new AbsFile[0]);
    }

    /**
     * The local folder of an upload task and everything in it, breadth-first (each folder before
     * its contents), the folder itself first.
     */
    protected Queue<AbsFile> traverseLocalFolder(AbsTask task) throws IOException {
        File root = new File(task.getSrcFolder().appendPath(task.getFileName()));
        // A missing path or a plain file fails here, and uploadFolder turns that into 103.
        if (!root.isDirectory()) {
            throw new IOException("cannot read " + root);
        }
        LocalServer localServer = new LocalServer(appContext);
        Queue<AbsFile> result = new ArrayDeque<>();
        Queue<File> folders = new ArrayDeque<>();
        result.add(new LocalFileAdapter(localServer, root));
        folders.add(root);
        while (!folders.isEmpty()) {
            File[] files = folders.remove().listFiles();
            // listFiles returns null when a folder cannot be read, and that fails the whole walk
            // instead of skipping the folder.
            if (files == null) {
                throw new IOException("cannot list a folder of " + root);
            }
            for (File file : files) {
                // Folders leave the queue in the order they entered, so every folder appears in
                // the result before anything inside it.
                result.add(new LocalFileAdapter(localServer, file));
                if (file.isDirectory()) {
                    folders.add(file);
                }
            }
        }
        return result;
    }

    /**
     * The remote folder of a download task and everything in it, breadth-first, the folder
     * itself first.
     */
    protected Queue<AbsFile> traverseRemoteFolder(AbsTask task) throws IOException {
        AbsFile root = null;
        // The task's folder is found by listing its parent. With duplicate names the last match
        // wins.
        for (AbsFile file : list(task.getSrcFolder())) {
            if (file.getFileName().equals(task.getFileName())) {
                root = file;
            }
        }
        if (root == null) {
            throw new IOException("no folder " + task.getFileName());
        }
        Queue<AbsFile> result = new ArrayDeque<>();
        Queue<AbsFile> folders = new ArrayDeque<>();
        result.add(root);
        folders.add(root);
        while (!folders.isEmpty()) {
            // A subfolder that cannot be listed throws out of the whole walk, and downloadFolder
            // reports that as 103.
            for (AbsFile file : list(folders.remove().getFullPath())) {
                result.add(file);
                if (file.isDirectory()) {
                    folders.add(file);
                }
            }
        }
        return result;
    }
}
