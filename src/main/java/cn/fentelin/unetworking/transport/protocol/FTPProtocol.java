/*
 * Supplies the path-protocol primitives over commons-net FTPClient. connect picks a plain or TLS
 * client by type code, logs in, and switches to passive binary transfers. Listing, folder
 * creation, rename and removal each map to FTP commands, and check() turns a false result into an
 * IOException carrying the server's last reply. The transfer streams are wrapped so that closing
 * one reads the server's final transfer reply and fails if that reply is not a success.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Log;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP (1100), FTP with explicit TLS (1101, AUTH TLS) and with implicit TLS (1102, usually port 990)
 * through commons-net, passive and binary. The server's certificate is taken without checking its
 * issuer, as NAS certificates are mostly self-signed.
 */
public class FTPProtocol extends AbsPathProtocol<FTPClient> {
    private static final String TAG = "FTPProtocol";

    private final int mType;

    public FTPProtocol(Context context, AbsRemoteServer server, int type) {
        // Only 1100 uses the "ftp" scheme; 1101 and 1102 both put "ftps" in the player URI.
        super(context, server, FTPClient.class, type == 1100 ? "ftp" : "ftps");
        mType = type;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getTypeString() {
        return IProtocol.getTypeStringByType(mType);
    }

    /**
     * Carries the reply text as the exception message, so a failure reports what the server
     * answered.
     */
    private static void check(FTPClient client, boolean ok) throws IOException {
        if (!ok) {
            throw new IOException(client.getReplyString());
        }
    }

    @Override
    protected FTPClient connect() throws IOException {
        // The FTPSClient flag asks for implicit TLS, which is true only for 1102. 1101 gets the
        // explicit form.
        FTPClient client = mType == 1100 ? new FTPClient() : new FTPSClient(mType == 1102);
        // The encoding is set before connecting so file names with non-ASCII characters are sent
        // as UTF-8.
        client.setControlEncoding("UTF-8");
        client.setConnectTimeout(TIMEOUT);
        AccountInfo account = getServer().getAccountInfo();
        try {
            client.connect(getServer().getHost(), getServer().getPort());
            // An anonymous account logs in as "anonymous" with the stored password. A rejected
            // login closes the socket and returns null, which AbsPathProtocol treats as a refused
            // account.
            if (!client.login(account.isAnonymous() ? "anonymous" : account.getUser(), account.getPassword())) {
                disconnect(client);
                return null;
            }
            // PBSZ 0 has to come before PROT P, and both have to come after login.
            if (client instanceof FTPSClient) {
                // the data connections are encrypted too
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            // Passive mode and binary type are set once per session, so the data connections are
            // opened by the client and the bytes arrive unchanged.
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            return client;
        } catch (IOException e) {
            // A failed connect or handshake closes the socket before rethrowing, so nothing
            // half-open is left.
            disconnect(client);
            throw e;
        }
    }

    @Override
    protected void disconnect(FTPClient client) {
        // Drops the connection without sending QUIT, and only logs a failure.
        try {
            client.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "disconnect: " + e);
        }
    }

    /**
     * LIST runs inside the folder, as servers read a path given to LIST differently.
     */
    @Override
    protected List<AbsFile> listDir(FTPClient client, SmartPath dir) throws IOException {
        check(client, client.changeWorkingDirectory(toPath(dir)));
        List<AbsFile> files = new ArrayList<>();
        for (FTPFile file : client.listFiles()) {
            // Null entries and the "." and ".." entries are skipped. A missing timestamp is given
            // as 0.
            if (file != null && !file.getName().equals(".") && !file.getName().equals("..")) {
                files.add(entry(dir, file.getName(), file.isDirectory(), file.getSize(),
                        file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis()));
            }
        }
        // The final reply is checked so that a failed LIST becomes an error rather than an empty
        // folder.
        check(client, FTPReply.isPositiveCompletion(client.getReplyCode()));
        return files;
    }

    @Override
    protected void mkdir(FTPClient client, String path) throws IOException {
        check(client, client.makeDirectory(path));
    }

    @Override
    protected void rename(FTPClient client, String from, String to) throws IOException {
        check(client, client.rename(from, to));
    }

    /**
     * A folder is left first, as servers may not remove their working folder.
     */
    @Override
    protected void remove(FTPClient client, String path, boolean isDirectory) throws IOException {
        // Because of &&, the removal is not tried if moving to "/" fails. Paths are absolute, so
        // changing the working folder does not change which folder is meant.
        check(client, isDirectory ? client.changeWorkingDirectory("/") && client.removeDirectory(path)
                : client.deleteFile(path));
    }

    @Override
    protected InputStream openInput(final FTPClient client, String path, long offset) throws IOException {
        // The restart offset applies to the next transfer, so 0 reads from the start.
        client.setRestartOffset(offset);
        InputStream in = client.retrieveFileStream(path);
        // A null stream means the server refused to open the transfer.
        check(client, in != null);
        // The transfer's final reply has to be read before the control connection can take another
        // command, and that happens when the stream is closed. A negative reply makes close throw.
        return onClose(in, () -> check(client, client.completePendingCommand()));
    }

    @Override
    protected OutputStream openOutput(final FTPClient client, String path, long offset) throws IOException {
        // Any positive offset switches from store, which replaces the file, to append. The offset
        // itself is not sent, so appending relies on the remote file already holding exactly that
        // many bytes.
        OutputStream out = offset > 0 ? client.appendFileStream(path) : client.storeFileStream(path);
        check(client, out != null);
        return onClose(out, () -> check(client, client.completePendingCommand()));
    }
}
