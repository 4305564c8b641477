/*
 * Connects to one NFSv3 export and maps the transfer layer's path operations onto Nfs3File calls.
 * connect splits the server host into address and export and returns an Nfs3 handle, which each of
 * the other hooks receives; disconnect has nothing to release. Listing turns each child into an
 * entry, reads stream from an offset, and writes either replace the file or continue it at an
 * offset.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.emc.ecs.nfsclient.nfs.NfsWriteRequest;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * NFSv3 (1500) through the ECS NFS client, without account (AUTH_SYS as uid 0, which servers
 * mostly squash). The host is "address/exported path"; the mount and NFS ports come from the
 * server's portmapper. A session is a mount, with nothing to close.
 */
public class NFSProtocol extends AbsPathProtocol<Nfs3> {
    /**
     * Buffer size in bytes handed to each NfsFileInputStream that openInput creates.
     */
    private static final int READ_BUFFER = 64 * 1024;

    public NFSProtocol(Context context, AbsRemoteServer server) {
        super(context, server, Nfs3.class, "nfs");
    }

    @Override
    public int getType() {
        return 1500;
    }

    @Override
    public String getTypeString() {
        return "NFS";
    }

    @Override
    protected Nfs3 connect() throws IOException {
        String host = getServer().getHost();
        int slash = host.indexOf('/');
        if (slash < 0) {
            throw new IOException("host has no exported path: " + host);
        }
        // The split is at the first slash, which stays in the export: "server/srv/share" gives
        // address "server" and export "/srv/share". A host with no slash fails above, before any
        // network request.
        return new Nfs3(host.substring(0, slash), host.substring(slash), new CredentialUnix(), 3);
    }

    @Override
    protected void disconnect(Nfs3 nfs) {
    }

    @Override
    protected List<AbsFile> listDir(Nfs3 nfs, SmartPath dir) throws IOException {
        List<AbsFile> files = new ArrayList<>();
        for (Nfs3File file : nfs.newFile(toPath(dir)).listFiles()) {
            files.add(entry(dir, file.getName(), file.isDirectory(), file.length(), file.lastModified()));
        }
        return files;
    }

    @Override
    protected void mkdir(Nfs3 nfs, String path) throws IOException {
        nfs.newFile(path).mkdir();
    }

    @Override
    protected void rename(Nfs3 nfs, String from, String to) throws IOException {
        // renameTo reports failure by returning false, so that is turned into an exception naming
        // the source path.
        if (!nfs.newFile(from).renameTo(nfs.newFile(to))) {
            throw new IOException("cannot rename " + from);
        }
    }

    @Override
    protected void remove(Nfs3 nfs, String path, boolean isDirectory) throws IOException {
        // Files and folders take the same delete call; isDirectory is not consulted.
        nfs.newFile(path).delete();
    }

    @Override
    protected InputStream openInput(Nfs3 nfs, String path, long offset) throws IOException {
        return new NfsFileInputStream(nfs.newFile(path), offset, READ_BUFFER);
    }

    /**
     * A new file replaces an old one, as writing does not shorten it.
     */
    @Override
    protected OutputStream openOutput(Nfs3 nfs, String path, long offset) throws IOException {
        Nfs3File file = nfs.newFile(path);
        if (offset == 0 && file.exists()) {
            file.delete();
        }
        // With a positive offset the existing file is kept and writing continues at that offset,
        // which resumes an upload. FILE_SYNC asks the server to commit each write to stable
        // storage before replying.
        return new NfsFileOutputStream(file, offset, NfsWriteRequest.FILE_SYNC);
    }
}
