/*
 * Turns the session primitives of a subclass into the IProtocol operations. Every remote call goes
 * through call(), which opens the shared main session on demand and, on any exception, closes it
 * and rethrows an IOException. Folder transfers walk the tree with the IProtocol traversals and
 * push each entry through copy() and AbsServer.transmitFile, and each() folds the per-file results
 * into one status. Each stream opened for a transfer either uses the connection the caller passes
 * in, which the caller later ends through closeConnection, or opens a session of its own that
 * onClose disconnects when the stream is closed.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.PathFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.StreamReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.LocalBytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.ToIntFunction;

/**
 * Base of the protocols that reach a file system by paths over sessions (FTP, SFTP, NFS): the
 * SmartPath "/a/b" is the server path "/a/b", the root is "/". The main session is opened on first
 * use and dropped after a failed call, so the next call logs in again. A transfer stream works on
 * the session from prepareForTransmitting/Receiving, or on one of its own that closes with it.
 * None of these protocols can copy on the server; renames and moves are renames.
 */
public abstract class AbsPathProtocol<S> extends IProtocol {
    private static final String TAG = "AbsPathProtocol";
    /**
     * The FTP client uses this as its connect timeout, and setConnectTimeout takes milliseconds,
     * so it is 15 seconds.
     */
    protected static final int TIMEOUT = 15000;

    /**
     * The session type is erased at run time, so this class object is what lets sessionFor and
     * closeConnection tell a session from any other Object passed in as a connection.
     */
    private final Class<S> mSessionClass;
    private final String mScheme;
    /**
     * Main session shared by all non-stream calls. It is null before first use and after logout or
     * a failed call, and it is only read or replaced inside the synchronized methods.
     */
    private S mSession;

    /**
     * The scheme is used only to build the player URI in initVideoMessage.
     */
    protected AbsPathProtocol(Context context, AbsRemoteServer server, Class<S> sessionClass, String scheme) {
        super(context, server);
        mSessionClass = sessionClass;
        mScheme = scheme;
    }

    /**
     * @return a new logged-in session, or null when the server refused the account
     */
    protected abstract S connect() throws Exception;

    /**
     * Used for the main session on logout or after a failure, and for a stream's own session when
     * that stream closes or fails to open.
     */
    protected abstract void disconnect(S session);

    /**
     * Entries are expected to be built with entry(), so they belong to mServer and carry paths
     * under dir.
     */
    protected abstract List<AbsFile> listDir(S session, SmartPath dir) throws Exception;

    protected abstract void mkdir(S session, String path) throws Exception;

    protected abstract void rename(S session, String from, String to) throws Exception;

    /**
     * Removes a file or an empty folder.
     */
    protected abstract void remove(S session, String path, boolean isDirectory) throws Exception;

    /**
     * A non-zero offset asks the server to start reading at that byte, which lets a transfer
     * resume.
     */
    protected abstract InputStream openInput(S session, String path, long offset) throws Exception;

    /**
     * Writes the file from offset on: at 0 it is made anew, otherwise appended to.
     */
    protected abstract OutputStream openOutput(S session, String path, long offset) throws Exception;

    /**
     * The constructor takes any AbsRemoteServer, so this cast requires mServer to really be a
     * CommonProtocolServer and throws ClassCastException otherwise.
     */
    protected CommonProtocolServer getServer() {
        return (CommonProtocolServer) mServer;
    }

    /**
     * A depth-0 path, the root, is sent as "/". Every other path is sent as its namePath.
     */
    protected static String toPath(SmartPath path) {
        return path.getDepth() == 0 ? "/" : path.namePath();
    }

    /**
     * The child's path is dir with name appended, and the adapter ties the entry to mServer so
     * later operations on it come back to this protocol.
     */
    protected AbsFile entry(SmartPath dir, String name, boolean isDirectory, long size, long time) {
        return new PathFileAdapter(mServer, dir.appendBy(name, name, false), isDirectory, size, time);
    }

    /**
     * Lets call() run a lambda that uses the session and may throw any checked exception.
     */
    private interface Call<S, T> {
        T run(S session) throws Exception;
    }

    /**
     * Being synchronized, together with login and logout, means only one thread at a time uses the
     * main session.
     */
    private synchronized <T> T call(Call<S, T> call) throws IOException {
        try {
            if (mSession == null) {
                // sessionFor(null) always connects, because null is never an instance of the
                // session class.
                mSession = sessionFor(null);
            }
            return call.run(mSession);
        } catch (Exception e) {
            // Any exception, runtime ones included, drops the session, so the next call logs in
            // again instead of reusing a connection in an unknown state. A non-IOException is
            // wrapped so callers only handle IOException.
            logout();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * The connection when it is a session, otherwise a new one.
     */
    private S sessionFor(Object connection) throws Exception {
        // isInstance is false for null and for objects of other classes, so both of those get a
        // fresh session.
        if (mSessionClass.isInstance(connection)) {
            return mSessionClass.cast(connection);
        }
        S session = connect();
        // A refused login becomes an exception here, so no caller ever runs with a null session.
        if (session == null) {
            throw new IOException("account refused");
        }
        return session;
    }

    /**
     * Closes the session opened for a stream that could not be opened.
     */
    private void closeOwn(S session, Object connection) {
        // session is null when sessionFor itself threw. When it equals connection it belongs to
        // the caller and stays open.
        if (session != null && session != connection) {
            disconnect(session);
        }
    }

    /**
     * then runs in finally, so the extra cleanup happens even when closing the wrapped stream
     * throws. If both throw, the exception from then is the one that propagates.
     */
    protected static InputStream onClose(InputStream in, final Closeable then) {
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    then.close();
                }
            }
        };
    }

    /**
     * Used twice per FTP upload stream, once by FTPProtocol to finish the transfer command and
     * again here to disconnect an own session, so closing runs the innermost action first.
     */
    protected static OutputStream onClose(final OutputStream out, final Closeable then) {
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // FilterOutputStream's own block write sends the bytes one at a time through
                // write(int), so this override passes the whole block to the wrapped stream at
                // once.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // super.close flushes and closes out before then runs.
                try {
                    super.close();
                } finally {
                    then.close();
                }
            }
        };
    }

    @Override
    public SmartPath getRootDir() {
        return new SmartPath();
    }

    /**
     * 1 logged in, 3 account refused, 0 server not reached.
     */
    @Override
    public synchronized int login() {
        // The old session is closed before a new one replaces it. If connect throws, mSession
        // stays null and the next call() tries again.
        logout();
        try {
            mSession = connect();
            return mSession == null ? 3 : 1;
        } catch (Exception e) {
            Log.e(TAG, "login: " + e);
            return 0;
        }
    }

    /**
     * connect() reads the account, anonymous or not.
     */
    @Override
    public int loginAnonymous() {
        return login();
    }

    @Override
    public int switchAccount(AccountInfo accountInfo) {
        // The account is changed on the server object first, and login then opens a new session
        // with it.
        getServer().changeAccount(accountInfo);
        return login();
    }

    @Override
    public synchronized int logout() {
        if (mSession != null) {
            disconnect(mSession);
            mSession = null;
        }
        // Always reports success, even when no session was open.
        return 1;
    }

    @Override
    public int renameTo(AbsFile file, String newName) throws IOException {
        return replaceFileWithNewName(file.getFullPath(), newName);
    }

    @Override
    public int replaceFileWithNewName(SmartPath file, String newName) throws IOException {
        // copy() leaves the caller's path untouched, and removeLast strips the old name, leaving
        // the folder the new name goes into.
        SmartPath folder = file.copy();
        folder.removeLast();
        return move(toPath(file), folder.appendPath(newName));
    }

    /**
     * The finished file replaces a file of the final name.
     */
    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath file, String newName) throws IOException {
        SmartPath target = file.copy();
        target.removeLast();
        // find lists the target folder, so this costs one listing on the main session. Only a file
        // is removed; a folder with that name stays and the rename then runs against it.
        AbsFile old = find(target.appendBy(newName, newName, false));
        if (old != null && old.isFile()) {
            // The old file is deleted before the rename so the finished file can take its name.
            delete(old);
        }
        return replaceFileWithNewName(file, newName);
    }

    /**
     * Returns 1 or throws; a rejected rename arrives as the IOException from call().
     */
    private int move(final String from, final String to) throws IOException {
        call(session -> {
            rename(session, from, to);
            return null;
        });
        return 1;
    }

    /**
     * Lists the parent folder and returns the first entry whose name equals the last name exactly,
     * case included. A folder that cannot be listed throws rather than returning null, so exists
     * throws too.
     */
    private AbsFile find(SmartPath path) throws IOException {
        SmartPath folder = path.copy();
        folder.removeLast();
        for (AbsFile file : list(folder)) {
            if (file.getFileName().equals(path.getLastName())) {
                return file;
            }
        }
        return null;
    }

    /**
     * A folder goes with everything in it.
     */
    @Override
    public int delete(final AbsFile file) throws IOException {
        // Children are removed first and recursively, depth-first, because remove only takes an
        // empty folder. The first failure stops the walk and leaves the rest in place.
        if (file.isDirectory()) {
            for (AbsFile child : list(file.getFullPath())) {
                delete(child);
            }
        }
        // Each remove is its own call(), so a failure drops the main session partway through a
        // recursive delete.
        call(session -> {
            remove(session, toPath(file.getFullPath()), file.isDirectory());
            return null;
        });
        return 1;
    }

    @Override
    public int moveTo(AbsFile file, SmartPath desFolder) throws IOException {
        // The file keeps its name under desFolder, and the move is a server-side rename.
        return move(toPath(file.getFullPath()), desFolder.appendPath(file.getFileName()));
    }

    @Override
    public int copyTo(AbsFile file, SmartPath desFolder) {
        // Returns 0 without contacting the server. It pairs with isSupportCopy reporting false.
        return 0;
    }

    @Override
    public boolean isSupportCopy(boolean isDir) {
        return false;
    }

    @Override
    public int exists(AbsFile file) throws IOException {
        return find(file.getFullPath()) != null ? 1 : 0;
    }

    @Override
    public AbsFile[] list(final SmartPath dir) throws IOException {
        // The list from listDir is turned into an array. An empty folder gives an empty array, not
        // null.
        return call(session -> listDir(session, dir)).toArray(new AbsFile[0]);
    }

    /**
     * Turns a listing failure into null, so callers can tell an unreadable folder from an empty
     * one.
     */
    @Override
    public AbsFile[] list_compare_null(SmartPath dir) {
        try {
            return list(dir);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Pair<String, String> createFolder(final SmartPath parent, final String folderName) throws IOException {
        // Returns only after mkdir succeeded, otherwise call() throws. The name serves as the id
        // too, since these protocols address folders by path.
        call(session -> {
            mkdir(session, parent.appendPath(folderName));
            return null;
        });
        return new Pair<>(folderName, folderName);
    }

    @Override
    public int uploadSingleFile(AbsTask task, boolean resume) {
        // The local source is the file named by the task inside its source folder.
        return upload(task, new File(task.getSrcFolder().appendPath(task.getFileName())), resume);
    }

    @Override
    public int uploadFolder(AbsTask task, boolean resume) {
        try {
            // The traversal puts each folder before its contents, starting with the root, so each
            // remote folder is created before files are sent into it. Each entry is a
            // LocalFileAdapter whose origin is the local File. A walk that fails gives 103.
            return each(traverseLocalFolder(task), file -> upload(task, (File) file.getOriginFile(), resume));
        } catch (IOException e) {
            return 103;
        }
    }

    /**
     * The file keeps its place below the task's source folder.
     */
    @Override
    public int uploadFileInFolder(AbsTask task, File localFile) {
        return upload(task, localFile, false);
    }

    /**
     * The relative path is the absolute path minus as many characters as the source folder's
     * namePath has. For example, a 12-character "/sdcard/Docs" and the file "/sdcard/Docs/x/y.txt"
     * give "/x/y.txt", which is placed under the destination folder. This requires the file to lie
     * under that folder.
     */
    private int upload(AbsTask task, File localFile, boolean resume) {
        String path = localFile.getAbsolutePath();
        String relativePath = path.substring(task.getSrcFolder().namePath().length());
        // A folder has no bytes to send, so copy() only creates it. localFile.length() gives the
        // size counted for a file.
        return copy(new LocalServer(appContext), new SmartPath(path, path, true), mServer,
                task.getDesFolder().appendBy(relativePath, relativePath, true), localFile.isDirectory(), localFile.length(), task, resume);
    }

    @Override
    public int downloadSingleFile(AbsTask task, boolean resume) {
        // Source and destination use the same name under the task's two folders, and the size
        // comes from the task rather than from the server.
        String name = task.getFileName();
        return copy(mServer, task.getSrcFolder().appendBy(name, name, false), new LocalServer(appContext),
                task.getDesFolder().appendBy(name, name, false), task.isDir(), task.getFileSize(), task, resume);
    }

    @Override
    public int downloadFolder(AbsTask task, boolean resume) {
        try {
            // Downloads every entry of the remote walk in order, folders first. If the walk cannot
            // be listed, the result is 103.
            return each(traverseRemoteFolder(task), file -> download(task, file, resume));
        } catch (IOException e) {
            return 103;
        }
    }

    /**
     * 8 when every step gave 8, otherwise 106.
     */
    private static int each(Queue<AbsFile> files, ToIntFunction<AbsFile> step) {
        // Every file is tried even after one fails, so one failure still lets the rest of the
        // folder transfer. An empty queue would give 8.
        int result = 8;
        for (AbsFile file : files) {
            if (step.applyAsInt(file) != 8) {
                result = 106;
            }
        }
        return result;
    }

    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile remoteFile) {
        return download(task, remoteFile, false);
    }

    private int download(AbsTask task, AbsFile remoteFile, boolean resume) {
        // The entry's place below the task's source folder is rebuilt below the destination
        // folder.
        String relativePath = remoteFile.getFullPath().getRelativePath(task.getSrcFolder());
        return copy(mServer, remoteFile.getFullPath(), new LocalServer(appContext),
                task.getDesFolder().appendBy(relativePath, relativePath, true), remoteFile.isDirectory(), remoteFile.getFileSize(), task, resume);
    }

    private static int copy(AbsServer src, SmartPath srcPath, AbsServer dest, SmartPath destPath, boolean isDirectory,
                            long size, AbsTask task, boolean resume) {
        // For a folder the result is 8 when it already exists or can be created, and 104
        // otherwise. createFolder runs only when fileExists is false, and no bytes are counted.
        if (isDirectory) {
            return dest.fileExists(destPath) || dest.createFolder(destPath, null) != null ? 8 : 104;
        }
        // The transfer runs without a progress listener, and resume is passed on to decide whether
        // it continues a partial file.
        int result = AbsServer.transmitFile(src, srcPath, dest, destPath, size, resume, null);
        if (result == 8) {
            // On success the file's whole size is added to the task's count.
            task.addTransmittedSizeBy(size);
        }
        return result;
    }

    @Override
    public boolean downloadFileToStream(String remoteFilePath, OutputStream outputStream) {
        // With no connection, openFileInputStream opens a session of its own for this read.
        BytesReader reader = openFileInputStream(new SmartPath(remoteFilePath, remoteFilePath, true), 0, null);
        try {
            // A reader that could not be opened makes this return false without writing anything.
            if (!reader.isValid()) {
                return false;
            }
            // Copies in 8192-byte chunks until read returns -1. outputStream is not closed here,
            // so it stays with the caller.
            byte[] buffer = new byte[8192];
            int readCount;
            while ((readCount = reader.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readCount);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "downloadFileToStream: " + e);
            return false;
        } finally {
            // Runs on every return path, including after an early false or an I/O error.
            reader.closeFileConnection();
        }
    }

    /**
     * A session for the transfer, or null when none could be opened.
     */
    @Override
    public Object prepareForTransmitting() {
        // Sending and receiving both get a fresh session apart from the main one. The returned
        // object goes back into openFile*Stream and closeConnection.
        return prepareForReceiving();
    }

    @Override
    public Object prepareForReceiving() {
        try {
            // A refused account (connect returning null) and a failure both give null.
            return connect();
        } catch (Exception e) {
            Log.e(TAG, "prepare: " + e);
            return null;
        }
    }

    @Override
    public void closeConnection(Object connection) {
        // A null or foreign object is ignored, so closing what prepareForReceiving returned on
        // failure is harmless.
        if (mSessionClass.isInstance(connection)) {
            disconnect(mSessionClass.cast(connection));
        }
    }

    @Override
    public BytesReader openFileInputStream(SmartPath path, long offset, Object connection) {
        // The reader is always returned, even when opening fails, so callers must check it before
        // reading.
        StreamReader reader = new StreamReader();
        S session = null;
        try {
            session = sessionFor(connection);
            InputStream in = openInput(session, toPath(path), offset);
            // session is reassigned inside this method, so the lambda captures this effectively
            // final copy.
            final S own = session;
            // A caller's connection is left open for the caller to close. An own session is
            // wrapped so that closing the stream also disconnects it.
            reader.inputStream = session == connection ? in : onClose(in, () -> disconnect(own));
        } catch (Exception e) {
            Log.e(TAG, "openFileInputStream: " + e);
            // Only a session opened here is closed; the caller's connection is left alone.
            closeOwn(session, connection);
        }
        return reader;
    }

    /**
     * When appending, the bytes the file already has are skipped.
     */
    @Override
    public BytesWriter openFileOutputStream(SmartPath path, long size, boolean append, Object connection) {
        // When opening fails, the writer comes back with a null stream, so isValid reports false.
        LocalBytesWriter writer = new LocalBytesWriter();
        S session = null;
        try {
            // The existing size is looked up through the main session. For example, a 4096-byte
            // partial file gives skippedBytes 4096, so openOutput appends from there and the
            // reader starts at byte 4096. No file, or append false, gives 0 and a new file.
            AbsFile old = append ? find(path) : null;
            writer.skippedBytes = old == null ? 0 : old.getFileSize();
            session = sessionFor(connection);
            OutputStream out = openOutput(session, toPath(path), writer.skippedBytes);
            final S own = session;
            // Same ownership rule as for input: only a session opened here is tied to the stream's
            // close.
            writer.outputStream = session == connection ? out : onClose(out, () -> disconnect(own));
        } catch (Exception e) {
            Log.e(TAG, "openFileOutputStream: " + e);
            closeOwn(session, connection);
        }
        return writer;
    }

    /**
     * "uri" is the file's URL with the account in it.
     */
    @Override
    public int initVideoMessage(Map<String, String> map, AbsFile file) {
        // For a named account, user and password are percent-encoded so characters such as ':' or
        // '@' cannot break the URI. For example, user "a b" and password "p@ss" become
        // "a%20b:p%40ss@". The path is encoded with '/' left as is. The method always returns 0.
        AccountInfo account = getServer().getAccountInfo();
        String user = account.isAnonymous() ? ""
                : Uri.encode(account.getUser()) + ":" + Uri.encode(account.getPassword()) + "@";
        map.put("uri", mScheme + "://" + user + getServer().getDisplayAddress()
                + Uri.encode(file.getFullPath().namePath(), "/"));
        return 0;
    }
}
