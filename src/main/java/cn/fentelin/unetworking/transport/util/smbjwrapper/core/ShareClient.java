package cn.fentelin.unetworking.transport.util.smbjwrapper.core;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One logged-in SMB session on a host (smbj). Sessions and shares are kept per host and
 * AuthenticationContext, so every ShareFile built with the same context uses the same DiskShare
 * (smbj copies server-side only between files of one DiskShare object).
 */
public class ShareClient {
    private static final SMBClient CLIENT = new SMBClient();
    private static final Map<List<Object>, Session> SESSIONS = new HashMap<>();
    private static final Map<List<Object>, DiskShare> SHARES = new HashMap<>();

    private final String host;
    private final Session session;

    public ShareClient(String host, String user, String pwd, String domain) throws IOException {
        this(host, new AuthenticationContext(user, pwd.toCharArray(), domain));
    }

    public ShareClient(String host, AuthenticationContext ac) throws IOException {
        this.host = host;
        this.session = getSession(host, ac);
    }

    public Session getSession() {
        return session;
    }

    /**
     * The host itself: its file list is the host's shares.
     */
    public ShareItem getRootShareItem() {
        return new ShareItem(host, session.getAuthenticationContext());
    }

    public void closeClient() {
        synchronized (ShareClient.class) {
            SESSIONS.values().remove(session);
            SHARES.keySet().removeIf(key -> key.get(2) == session.getAuthenticationContext());
        }
        try {
            session.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static synchronized Session getSession(String host, AuthenticationContext ac) throws IOException {
        List<Object> key = Arrays.asList(host, ac);
        Session session = SESSIONS.get(key);
        if (session == null || !session.getConnection().isConnected()) {
            session = CLIENT.connect(host).authenticate(ac);
            SESSIONS.put(key, session);
        }
        return session;
    }

    static synchronized DiskShare getDiskShare(String host, String shareName, AuthenticationContext ac) throws IOException {
        List<Object> key = Arrays.asList(host, shareName, ac);
        DiskShare share = SHARES.get(key);
        if (share == null || !share.isConnected()) {
            share = (DiskShare) getSession(host, ac).connectShare(shareName);
            SHARES.put(key, share);
        }
        return share;
    }
}
