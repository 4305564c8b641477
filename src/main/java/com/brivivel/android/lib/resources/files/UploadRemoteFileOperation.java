/*
 * Uploads one local file by PUT: run resolves the remote path through uri, adds the modification
 * time header, streams the file through a ProgressiveFileRequestEntity that carries the registered
 * listeners, and returns runMethod's result.
 */
package com.brivivel.android.lib.resources.files;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.network.OnDatatransferProgressListener;
import com.brivivel.android.lib.common.network.ProgressiveFileRequestEntity;
import com.brivivel.android.lib.common.operations.RemoteOperation;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.methods.PutMethod;

/** PUT of a local file; the modification time (seconds) goes in the X-OC-Mtime header. */
public class UploadRemoteFileOperation extends RemoteOperation {
    private final String mLocalPath;
    private final String mRemotePath;
    private final String mMimeType;
    private final String mLastModTimestamp;
    /**
     * A set, so adding the same listener twice registers it once; this same set object is passed
     * to the request entity in run.
     */
    private final Set<OnDatatransferProgressListener> mListeners = new HashSet<>();

    public UploadRemoteFileOperation(String localPath, String remotePath, String mimeType, String lastModTimestamp) {
        mLocalPath = localPath;
        mRemotePath = remotePath;
        mMimeType = mimeType;
        mLastModTimestamp = lastModTimestamp;
    }

    public void addDatatransferProgressListener(OnDatatransferProgressListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        PutMethod put = new PutMethod(uri(client, mRemotePath));
        // The value is sent exactly as given, so the caller must already have it as seconds in
        // text form.
        put.addRequestHeader("X-OC-Mtime", mLastModTimestamp);
        put.setRequestEntity(new ProgressiveFileRequestEntity(new File(mLocalPath), mMimeType, mListeners));
        return runMethod(client, put);
    }
}
