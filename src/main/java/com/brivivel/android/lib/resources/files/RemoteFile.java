package com.brivivel.android.lib.resources.files;

/** A file or folder on the server; the path is below the base URL and a folder's ends in "/". */
public class RemoteFile {
    private final String mRemotePath;
    private final long mLength;
    private final long mModifiedTimestamp;
    private final String mMimeType;

    public RemoteFile(String remotePath, long length, long modifiedTimestamp, String mimeType) {
        mRemotePath = remotePath;
        mLength = length;
        mModifiedTimestamp = modifiedTimestamp;
        mMimeType = mimeType;
    }

    public String getRemotePath() {
        return mRemotePath;
    }

    public long getLength() {
        return mLength;
    }

    /** Milliseconds since the epoch, 0 when the server gave none. */
    public long getModifiedTimestamp() {
        return mModifiedTimestamp;
    }

    /** "DIR" for a folder. */
    public String getMimeType() {
        return mMimeType;
    }
}
