package com.brivivel.android.lib.common.network;

public interface OnDatatransferProgressListener {

    /**
     * Called after each chunk: its size, the bytes moved so far and the total (-1 when unknown),
     * and the local file's name.
     */
    void onTransferProgress(long progressRate, long totalTransferredSoFar, long totalToTransfer, String fileName);
}
