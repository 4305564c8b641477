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
 * One logged-in SMB session on a host (smbj). Sessions and shares are kept per host and account
 * (user, password, domain), so every ShareFile of one account uses the same DiskShare (smbj copies
 * server-side only between files of one DiskShare object), whichever login built it.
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

    /**
     * Leaves the pooled session open: SAMBAProtocol.login closes its client before it opens the next
     * one on the same account, while files listed earlier and other threads (a transfer, a backup)
     * still work on the session's shares.
     */
    public void closeClient() {
    }

    static synchronized Session getSession(String host, AuthenticationContext ac) throws IOException {
        List<Object> key = Arrays.asList(host, ac.getUsername(), new String(ac.getPassword()), ac.getDomain());
        Session session = SESSIONS.get(key);
        if (session == null || !session.getConnection().isConnected()) {
            session = CLIENT.connect(host).authenticate(ac);
            SESSIONS.put(key, session);
        }
        return session;
    }

    static synchronized DiskShare getDiskShare(String host, String shareName, AuthenticationContext ac) throws IOException {
        List<Object> key = Arrays.asList(host, shareName, ac.getUsername(), new String(ac.getPassword()), ac.getDomain());
        DiskShare share = SHARES.get(key);
        if (share == null || !share.isConnected()) {
            share = (DiskShare) getSession(host, ac).connectShare(shareName);
            SHARES.put(key, share);
        }
        return share;
    }
}
