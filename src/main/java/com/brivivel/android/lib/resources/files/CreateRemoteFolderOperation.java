/*
 * Creates a remote folder with MKCOL. If the full path is wanted and the server answers 409
 * Conflict, it recursively creates the parent first and then retries once.
 */
package com.brivivel.android.lib.resources.files;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.operations.RemoteOperation;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.IOException;

/** MKCOL; with createFullPath a missing parent (409) is made first, then the folder again. */
public class CreateRemoteFolderOperation extends RemoteOperation {
    private final String mRemotePath;
    private final boolean mCreateFullPath;

    public CreateRemoteFolderOperation(String remotePath, boolean createFullPath) {
        mRemotePath = remotePath;
        mCreateFullPath = createFullPath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        RemoteOperationResult result = runMethod(client, new DavMethod("MKCOL", client, mRemotePath));
        // Recursion climbs one parent per level: creating /a/b/c with /a missing tries c, then b,
        // then a, and then makes b and c on the way back. A failed parent leaves the first 409
        // result.
        if (mCreateFullPath && result.getCode() == RemoteOperationResult.ResultCode.CONFLICT
                && new CreateRemoteFolderOperation(new File(mRemotePath).getParent(), true).run(client).isSuccess()) {
            result = runMethod(client, new DavMethod("MKCOL", client, mRemotePath));
        }
        return result;
    }
}
