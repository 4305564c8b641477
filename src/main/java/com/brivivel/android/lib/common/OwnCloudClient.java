package com.brivivel.android.lib.common;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * An HttpClient bound to the WebDAV base URL the user entered. Paths of the operations are
 * appended to that URL as they are.
 */
public class OwnCloudClient extends HttpClient {
    private final Uri mBaseUri;
    private final boolean mFollowRedirects;

    public OwnCloudClient(Uri baseUri, boolean followRedirects) {
        mBaseUri = baseUri;
        mFollowRedirects = followRedirects;
    }

    public Uri getWebdavUri() {
        return mBaseUri;
    }

    public void setDefaultTimeouts(int soTimeout, int connectionTimeout) {
        getParams().setSoTimeout(soTimeout);
        getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
    }

    /**
     * Basic credentials are sent with every request (preemptive), so a streamed PUT body is never
     * answered by a 401 challenge it could not replay. Null removes them.
     */
    public void setCredentials(OwnCloudCredentials credentials) {
        getState().clearCredentials();
        getParams().setAuthenticationPreemptive(credentials != null);
        if (credentials != null) {
            getState().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(credentials.mUser, credentials.mPassword));
        }
    }

    @Override
    public int executeMethod(HttpMethod method) throws IOException {
        // Only a GET may follow redirects; commons-httpclient refuses it for methods with a body.
        if (method instanceof GetMethod) {
            method.setFollowRedirects(mFollowRedirects);
        }
        return super.executeMethod(method);
    }

    /** Reads a response body to its end and closes it, so the connection can be reused. */
    public void exhaustResponse(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            byte[] buf = new byte[8192];
            while (stream.read(buf) >= 0) {
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
