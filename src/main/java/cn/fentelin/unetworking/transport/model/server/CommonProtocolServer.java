/*
 * Remote server described by host, port, alias, protocol type and account. A Builder checks these
 * fields and then creates the protocol object for the type. Login-related calls forward to that
 * protocol and turn an IOException into 0. saveToString writes the settings as KEY=value lines,
 * and Builder.build(HashMap) reads the same keys back, so the two must stay in step. Equality
 * compares protocol type, host, port and account.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import java.io.IOException;
import java.util.HashMap;

public class CommonProtocolServer extends AbsRemoteServer{

    private static final String TAG = "CommonProtocolServer";

    protected String host;
    protected String relativeHostPath;
    /**
     * saveToString, getDisplayUser and getServerIdentifier read credentials from mAccountInfo, not
     * from user and password.
     */
    protected String user;
    protected String password;
    protected String mAlias;
    protected AccountInfo mAccountInfo;
    protected int port;

    // For serialization
    private static final String SAVE_HOST = "HOST";
    private static final String SAVE_PORT = "PORT";
    private static final String SAVE_ALIAS = "ALIAS";
    private static final String SAVE_USER = "USER";
    private static final String SAVE_PASSWORD = "PASSWORD";
    private static final String SAVE_ANONYMOUS = "ANONYMOUS";

    /**
     * These prefixes are skipped when looking for the first slash, so the slashes of the scheme
     * are not taken as the start of a path.
     */
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    protected CommonProtocolServer(Builder builder) {
        super();
        appContext = builder.appContext;
        host = builder.host;
        relativeHostPath = builder.relativeHostPath;
        user = builder.mUser;
        password = builder.mPassword;
        mAlias = builder.mAlias;
        mAccountInfo = builder.mAccountInfo;
        mType = builder.mType;
        port = builder.port;
        // The protocol is created last, after every field is set, because it is built from mType
        // and appContext and is handed this server.
        mProtocol = IProtocol.create(appContext, mType, this);
    }

    @Override
    public boolean verifyAccount() throws IOException {
        // The account counts as verified only when login returns 1; an IOException inside login
        // becomes 0, which gives false.
        return login() == 1;
    }

    @Override
    public String getDisplayAddress() {
        // NOTE: host中带有path信息时，端口插在path之前
        StringBuilder stringBuilder = new StringBuilder();
        // Example: host h/p with port 21 gives h:21/p, and a host without a path slash gives h:21.
        int index = getHostPathSlashIndex();
        if (index < 0) {
            stringBuilder.append(host).append(":").append(port);
        } else {
            String s1 = host.substring(0, index);
            String s2 = host.substring(index);
            stringBuilder.append(s1).append(":").append(port).append(s2);
        }

        return stringBuilder.toString();
    }

    private int getHostPathSlashIndex() {
        int index;
        if (host.startsWith(HTTP_PREFIX)) {
            index = host.indexOf("/", HTTP_PREFIX.length());
        } else if (host.startsWith(HTTPS_PREFIX)) {
            index = host.indexOf("/", HTTPS_PREFIX.length());
        } else {
            index = host.indexOf("/");
        }

        return index;
    }

    @Override
    public String getDisplayUser() {
        // Anonymous accounts show a fixed label, and a null user becomes an empty string.
        String displayAccount = mAccountInfo.isAnonymous() ? "Anonymous" : mAccountInfo.getUser();
        return displayAccount == null ? "" : displayAccount;
    }

    @Override
    public AccountInfo getAccountInfos() {
        return mAccountInfo;
    }

    @Override
    public String getServerIdentifier() {
        StringBuilder stringBuilder = new StringBuilder();
        // Produces type:user@host:port, with [Anonymous] in place of the user; alias and password
        // are left out, so two aliases for the same login share one identifier.
        stringBuilder.append(IProtocol.getTypeStringByType(mType)).append(":")
                .append(getAccountInfo().isAnonymous() ? "[Anonymous]" : getAccountInfo().getUser()).append("@")
                .append(host).append(":").append(port);
        return stringBuilder.toString();
    }

    @Override
    public String saveToString() {
        // One KEY=value line per field, each ending in a newline. String concatenation writes a
        // null alias, user or password as the text null.
        String saveType = "TYPE" + "=" + IProtocol.getTypeStringByType(mType);
        String saveHost = SAVE_HOST + "=" + host;
        String savePort = SAVE_PORT + "=" + port;
        String saveAlias = SAVE_ALIAS + "=" + getAlias();
        String saveAnonymous = SAVE_ANONYMOUS + "=" + getAccountInfo().isAnonymous();
        String saveUser = SAVE_USER + "=" + getAccountInfo().getUser();
        String savePassword = SAVE_PASSWORD + "=" + getAccountInfo().getPassword();
        return saveType + "\n" + saveHost + "\n"+ savePort + "\n" + saveAlias + "\n"
                + saveAnonymous + "\n" + saveUser + "\n" + savePassword + "\n";
    }



    public void setHost(String host) {
        this.host = host;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setRelativeHostPath(String relativeHostPath) {
        this.relativeHostPath = relativeHostPath;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String mAlias) {
        this.mAlias = mAlias;
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public void changeAccount(AccountInfo accountInfo) {
        this.mAccountInfo = accountInfo;
    }

    @Override
    public int login() throws IOException {
        // The catch reports any IOException from the protocol as 0, so callers never receive the
        // declared exception from these calls.
        try {
            return mAccountInfo.isAnonymous() ? mProtocol.loginAnonymous() : mProtocol.login();
        } catch (IOException e) {
            return 0;
        }
    }

    public int loginAnonymous() throws IOException {
        try {
            return mProtocol.loginAnonymous();
        } catch (IOException e) {
            return 0;
        }
    }

    public int logout() throws IOException {
        try {
            return mProtocol.logout();
        } catch (IOException e) {
            return 0;
        }
    }

    public int switchAccount(AccountInfo accountInfo) throws IOException {
        try {
            return mProtocol.switchAccount(accountInfo);
        } catch (IOException e) {
            return 0;
        }
    }
    @Override
    public boolean equals(Object obj) {
        Log.e(TAG, "equals: " );
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        CommonProtocolServer server;
        if (obj instanceof CommonProtocolServer) {
            server = (CommonProtocolServer) obj;
        } else {
            return false;
        }
        if (server.getProtocol().getType() != getProtocol().getType()) {
            return false;
        }
        // An empty host on the other server means unequal even when this host is also empty;
        // accounts are compared with AccountInfo.equals.
        if (TextUtils.isEmpty(server.getHost())) {
            return false;
        }
        if (!server.getHost().equals(host)) {
            return false;
        }
        if (server.getPort() != port) {
            return false;
        }
        AccountInfo accountInfo = server.getAccountInfo();
        if (accountInfo == null) {
            return false;
        }
        return accountInfo.equals(mAccountInfo);
    }

    /**
     * build() creates the AccountInfo from the anonymous flag, user and password, then runs
     * checkArgument, and returns null instead of throwing when the check fails.
     */
    public static class Builder {
        protected Context appContext;

        protected String host; // 完整Host路径
        protected String relativeHostPath; // 相对Host路径
        protected String mAlias;
        protected int mType;
        protected int port;
        protected String mUser;
        protected String mPassword;

        protected boolean mIsAnonymous = false;

        protected AccountInfo mAccountInfo;


        public Builder(Context context) {
            appContext = context;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setRelativeHostPath(String relativeHostPath){
            this.relativeHostPath = relativeHostPath;
            return this;
        }

        public Builder setAlias(String alias) {
            this.mAlias = alias;
            return this;
        }

        public Builder setType(int type) {
            mType = type;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setUser(String user) {
            this.mUser = user;
            return this;
        }

        public Builder setPassword(String password) {
            this.mPassword = password;
            return this;
        }

        public Builder setAnonymous(boolean isAnonymous) {
            this.mIsAnonymous = isAnonymous;
            return this;
        }

        public CommonProtocolServer build() {
            this.mAccountInfo = new AccountInfo(mIsAnonymous, mUser, mPassword);
            if (checkArgument()) {
                return new CommonProtocolServer(this);
            } else {
                return null;
            }
        }

        /**
         * Reads the keys written by saveToString. Integer.valueOf throws NumberFormatException
         * when PORT is missing or not a number, and Boolean.valueOf gives false for anything but
         * true, ignoring case.
         */
        public CommonProtocolServer build(HashMap<String, String> saveObject) {
            setType(IProtocol.getTypeByTypeString(saveObject.get("TYPE")));
            setHost(saveObject.get(SAVE_HOST));
            setPort(Integer.valueOf(saveObject.get(SAVE_PORT)));
            setAlias(saveObject.get(SAVE_ALIAS));
            setAnonymous(Boolean.valueOf(saveObject.get(SAVE_ANONYMOUS)));
            setUser(saveObject.get(SAVE_USER));
            setPassword(saveObject.get(SAVE_PASSWORD));

            return this.build();
        }

        protected boolean checkArgument() {
            // Fails for a null host or alias, or when IProtocol.checkTypeInvalid returns false for
            // the type.
            if (host == null) {
                return false;
            }
            if (mAlias == null) {
                return false;
            }
            if (!IProtocol.checkTypeInvalid(mType)) {
                return false;
            }
            // 类型1500不要求有效的账号信息
            if (mType != 1500) {
                if (mAccountInfo == null || !mAccountInfo.isValid()) {
                    return false;
                }
            }
            return true;
        }
    }
}
