/*
 * Renames by moving: run builds the new path inside the old item's parent folder, then runs a
 * MoveRemoteFileOperation on the same client and returns its result.
 */
package com.brivivel.android.lib.resources.files;

import com.brivivel.android.lib.common.OwnCloudClient;
import com.brivivel.android.lib.common.operations.RemoteOperation;
import com.brivivel.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.IOException;

/** Moves the file or folder at oldRemotePath to newName in the same folder, never overwriting. */
public class RenameRemoteFileOperation extends RemoteOperation {
    private final String mOldRemotePath;
    private final String mNewName;
    private final boolean mIsFolder;

    public RenameRemoteFileOperation(String oldName, String oldRemotePath, String newName, boolean isFolder) {
        mOldRemotePath = oldRemotePath;
        mNewName = newName;
        mIsFolder = isFolder;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        // java.io.File drops a trailing "/", so "/docs/dir/" has parent "/docs"; a top-level item
        // gets parent "/", hence the check below that avoids "//".
        String parent = new File(mOldRemotePath).getParent();
        // E.g. "/docs/a.txt" with "b.txt" gives "/docs/b.txt"; as a folder, "/docs/dir/" with "d2"
        // gives "/docs/d2/".
        String newPath = (parent.endsWith("/") ? parent : parent + "/") + mNewName + (mIsFolder ? "/" : "");
        return new MoveRemoteFileOperation(mOldRemotePath, newPath, false).run(client);
    }
}
