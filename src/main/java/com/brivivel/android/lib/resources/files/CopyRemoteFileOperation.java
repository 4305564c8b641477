package com.brivivel.android.lib.resources.files;

/** Like a move, but with COPY (a folder is copied whole). */
public class CopyRemoteFileOperation extends MoveRemoteFileOperation {

    public CopyRemoteFileOperation(String srcRemotePath, String targetRemotePath, boolean overwrite) {
        super("COPY", srcRemotePath, targetRemotePath, overwrite);
    }
}
