/*
 * Gives path operations over SFTP with JSch: connect opens a password session and an sftp channel,
 * which each of the other hooks receives, and disconnect closes the session behind it. Listing
 * drops the "." and ".." entries; reads start at an offset, and writes either overwrite or append.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Log;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SFTP (1200) through JSch with a password. A phone keeps no known hosts, so the host key is taken
 * as it comes.
 */
public class SFTPProtocol extends AbsPathProtocol<ChannelSftp> {
    private static final String TAG = "SFTPProtocol";

    public SFTPProtocol(Context context, AbsRemoteServer server) {
        super(context, server, ChannelSftp.class, "sftp");
    }

    @Override
    public int getType() {
        return 1200;
    }

    @Override
    public String getTypeString() {
        return "SFTP";
    }

    @Override
    protected ChannelSftp connect() throws JSchException {
        Session session = new JSch().getSession(getServer().getAccountInfo().getUser(), getServer().getHost(),
                getServer().getPort());
        session.setPassword(getServer().getAccountInfo().getPassword());
        session.setConfig("StrictHostKeyChecking", "no");
        try {
            // JSch reads TIMEOUT as milliseconds; the channel connect below uses the same limit.
            session.connect(TIMEOUT);
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT);
            return channel;
        } catch (JSchException e) {
            // Any failure closes the session, so none is left open without a channel.
            session.disconnect();
            // "Auth fail ..." or "Auth cancel"
            if (String.valueOf(e.getMessage()).startsWith("Auth")) {
                return null;
            }
            throw e;
        }
    }

    @Override
    protected void disconnect(ChannelSftp channel) {
        try {
            // The session is closed rather than only the channel, since connect opens one session
            // for each channel.
            channel.getSession().disconnect();
        } catch (JSchException e) {
            Log.e(TAG, "disconnect: " + e);
        }
    }

    @Override
    protected List<AbsFile> listDir(ChannelSftp channel, SmartPath dir) throws SftpException {
        List<AbsFile> files = new ArrayList<>();
        for (ChannelSftp.LsEntry file : channel.ls(toPath(dir))) {
            if (!file.getFilename().equals(".") && !file.getFilename().equals("..")) {
                files.add(entry(dir, file.getFilename(), file.getAttrs().isDir(), file.getAttrs().getSize(),
                        file.getAttrs().getMTime() * 1000L));
            }
        }
        return files;
    }

    @Override
    protected void mkdir(ChannelSftp channel, String path) throws SftpException {
        channel.mkdir(path);
    }

    @Override
    protected void rename(ChannelSftp channel, String from, String to) throws SftpException {
        channel.rename(from, to);
    }

    @Override
    protected void remove(ChannelSftp channel, String path, boolean isDirectory) throws SftpException {
        // SFTP has separate remove requests for folders and files, so the flag picks rmdir or rm.
        if (isDirectory) {
            channel.rmdir(path);
        } else {
            channel.rm(path);
        }
    }

    @Override
    protected InputStream openInput(ChannelSftp channel, String path, long offset) throws SftpException {
        // The null monitor means no progress callbacks; the stream begins offset bytes into the
        // file.
        return channel.get(path, null, offset);
    }

    @Override
    protected OutputStream openOutput(ChannelSftp channel, String path, long offset) throws SftpException {
        // OVERWRITE truncates for a fresh upload; APPEND writes at the current end of the remote
        // file, so a resume relies on that end matching offset, whose value is not otherwise used.
        return channel.put(path, offset > 0 ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
    }
}
