package com.brivivel.android.lib.common.operations;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.network.WebdavUtils;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;

/** A WebDAV request on a path below the client's base URL. */
public abstract class RemoteOperation {

    /** Never throws: a failure before any reply gives a result with ResultCode.ERROR. */
    public RemoteOperationResult execute(OwnCloudClient client) {
        try {
            return run(client);
        } catch (Exception e) {
            e.printStackTrace();
            return new RemoteOperationResult(e);
        }
    }

    protected abstract RemoteOperationResult run(OwnCloudClient client) throws Exception;

    /** Sends the method, drains and releases it; any 2xx status is success. */
    protected RemoteOperationResult runMethod(OwnCloudClient client, HttpMethodBase method) throws IOException {
        try {
            int status = client.executeMethod(method);
            client.exhaustResponse(method.getResponseBodyAsStream());
            return new RemoteOperationResult(status / 100 == 2, status);
        } finally {
            method.releaseConnection();
        }
    }

    /** An empty path is the base folder itself, asked for with a trailing "/" as a collection. */
    protected static String uri(OwnCloudClient client, String remotePath) {
        return client.getWebdavUri() + WebdavUtils.encodePath(remotePath.isEmpty() ? "/" : remotePath);
    }

    /** PROPFIND, MKCOL, MOVE and COPY, which commons-httpclient 3.1 lacks; sent without a body. */
    protected static class DavMethod extends HttpMethodBase {
        private final String mName;

        public DavMethod(String name, OwnCloudClient client, String remotePath) {
            super(uri(client, remotePath));
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }
    }
}
