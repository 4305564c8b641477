/*
 * Deletes one file or folder on the server: run sends an HTTP DELETE for mRemotePath, resolved
 * against the client by uri, and returns whatever runMethod makes of the answer.
 */
package com.brivivel.android.lib.resources.files;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.operations.RemoteOperation;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;

import java.io.IOException;

import org.apache.commons.httpclient.methods.DeleteMethod;

public class RemoveRemoteFileOperation extends RemoteOperation {
    private final String mRemotePath;

    public RemoveRemoteFileOperation(String remotePath) {
        mRemotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        return runMethod(client, new DeleteMethod(uri(client, mRemotePath)));
    }
}
