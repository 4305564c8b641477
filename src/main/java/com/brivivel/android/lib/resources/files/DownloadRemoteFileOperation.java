/*
 * Downloads a remote file by GET into a temporary .part file in the local folder, reporting
 * progress through the shared copy routine. It renames the file to the remote file's name only
 * when the body is complete. Any status other than 200 drains the body and fails, and the
 * connection is released in every case.
 */
package com.brivivel.android.lib.resources.files;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.network.OnDatatransferProgressListener;
import com.brivivel.android.lib.common.network.ProgressiveFileRequestEntity;
import com.brivivel.android.lib.common.operations.RemoteOperation;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.methods.GetMethod;

/** GET of a remote file into the local folder, under the remote file's name. */
public class DownloadRemoteFileOperation extends RemoteOperation {
    private final String mRemotePath;
    private final String mLocalFolder;
    private final Set<OnDatatransferProgressListener> mListeners = new HashSet<>();

    public DownloadRemoteFileOperation(String remotePath, String localFolder) {
        mRemotePath = remotePath;
        mLocalFolder = localFolder;
    }

    public void addDatatransferProgressListener(OnDatatransferProgressListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        GetMethod get = new GetMethod(uri(client, mRemotePath));
        try {
            int status = client.executeMethod(get);
            // Only 200 counts, so a 206 or any other 2xx is treated as a failure here.
            if (status != 200) {
                client.exhaustResponse(get.getResponseBodyAsStream());
                return new RemoteOperationResult(false, status);
            }
            File file = new File(mLocalFolder, new File(mRemotePath).getName());
            // Writing to a separate .part file keeps a partial body from taking the final name;
            // for example, report.pdf is written as report.pdf.part first.
            File tmp = new File(mLocalFolder, file.getName() + ".part");
            // This is -1 when the server sends no Content-Length, and then completeness cannot be
            // checked.
            long total = get.getResponseContentLength();
            long done;
            try (InputStream in = get.getResponseBodyAsStream(); OutputStream out = new FileOutputStream(tmp)) {
                done = ProgressiveFileRequestEntity.copy(in, out, mListeners, total, file.getName());
            } catch (IOException e) {
                // A read or write error removes the partial file before the exception goes up to
                // execute, which turns it into an ERROR result.
                tmp.delete();
                throw e;
            }
            // A body cut short is a failed download.
            boolean ok = (total < 0 || done == total) && tmp.renameTo(file);
            if (!ok) {
                tmp.delete();
            }
            // When ok is false the status is still 200, which maps to ResultCode.ERROR.
            return new RemoteOperationResult(ok, status);
        } finally {
            get.releaseConnection();
        }
    }
}
