/*
 * Checks whether a remote path exists with a depth-0 PROPFIND. It returns the plain result, or,
 * when successIfAbsent is set, a result that succeeds only on 404.
 */
package com.brivivel.android.lib.resources.files;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.operations.RemoteOperation;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;

import java.io.IOException;

/** PROPFIND with depth 0; succeeds when the path exists, or when it is absent if so asked. */
public class ExistenceCheckRemoteOperation extends RemoteOperation {
    private final String mRemotePath;
    private final boolean mSuccessIfAbsent;

    public ExistenceCheckRemoteOperation(String remotePath, boolean successIfAbsent) {
        mRemotePath = remotePath;
        mSuccessIfAbsent = successIfAbsent;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        DavMethod propfind = new DavMethod("PROPFIND", client, mRemotePath);
        // Depth 0 asks only about the path itself, not about its children.
        propfind.setRequestHeader("Depth", "0");
        RemoteOperationResult result = runMethod(client, propfind);
        if (!mSuccessIfAbsent) {
            return result;
        }
        // runMethod has already released the connection, but the status code stays readable; a 207
        // here gives a failed result coded ERROR.
        return new RemoteOperationResult(propfind.getStatusCode() == 404, propfind.getStatusCode());
    }
}
