/*
 * Sends a WebDAV MOVE from one remote path to another, or, through the package-private
 * constructor, another method such as COPY. Both paths become full encoded URLs, and the Overwrite
 * header is T or F.
 */
package com.brivivel.android.lib.resources.files;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.operations.RemoteOperation;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;

import java.io.IOException;

public class MoveRemoteFileOperation extends RemoteOperation {
    private final String mMethod;
    private final String mSrcRemotePath;
    private final String mTargetRemotePath;
    private final boolean mOverwrite;

    public MoveRemoteFileOperation(String srcRemotePath, String targetRemotePath, boolean overwrite) {
        this("MOVE", srcRemotePath, targetRemotePath, overwrite);
    }

    /**
     * Package-private so that a subclass can change the method name while reusing the headers and
     * run.
     */
    MoveRemoteFileOperation(String method, String srcRemotePath, String targetRemotePath, boolean overwrite) {
        mMethod = method;
        mSrcRemotePath = srcRemotePath;
        mTargetRemotePath = targetRemotePath;
        mOverwrite = overwrite;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        DavMethod method = new DavMethod(mMethod, client, mSrcRemotePath);
        // Destination must be an absolute URL, so the target is built with the same base and
        // encoding as the source.
        method.setRequestHeader("Destination", uri(client, mTargetRemotePath));
        method.setRequestHeader("Overwrite", mOverwrite ? "T" : "F");
        // Any 2xx, such as 201 or 204, is success, and 409 becomes CONFLICT.
        return runMethod(client, method);
    }
}
