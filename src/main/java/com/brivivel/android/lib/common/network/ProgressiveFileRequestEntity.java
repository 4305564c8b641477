/*
 * Streams a local file as an HTTP request body in 8 KiB chunks, calling every listener after each
 * chunk with the chunk size, running total, file length and name. copy is static and is shared
 * with downloads, which pass the response length instead of a file length.
 */
package com.brivivel.android.lib.common.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.httpclient.methods.FileRequestEntity;

/** A PUT body read from a local file that reports every chunk sent to its listeners. */
public class ProgressiveFileRequestEntity extends FileRequestEntity {
    private final File mFile;
    private final Collection<OnDatatransferProgressListener> mListeners;

    public ProgressiveFileRequestEntity(File file, String contentType,
                                        Collection<OnDatatransferProgressListener> listeners) {
        super(file, contentType);
        mFile = file;
        mListeners = listeners;
    }

    @Override
    public void writeRequest(OutputStream out) throws IOException {
        // A fresh stream is opened on each call and closed by try-with-resources, so the body can
        // be written again if the request is resent.
        try (InputStream in = new FileInputStream(mFile)) {
            copy(in, out, mListeners, mFile.length(), mFile.getName());
        }
    }

    /** Copies in to out and returns the number of bytes copied. */
    public static long copy(InputStream in, OutputStream out, Collection<OnDatatransferProgressListener> listeners,
                            long total, String fileName) throws IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        int n;
        // read returns -1 only at the end of the stream; a 0-byte read just loops again.
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            done += n;
            for (OnDatatransferProgressListener listener : listeners) {
                // Listeners run on the copying thread between chunks; a 20000-byte file gives
                // calls with n of 8192, 8192 and 3616, and done of 8192, 16384 and 20000.
                listener.onTransferProgress(n, done, total, fileName);
            }
        }
        return done;
    }
}
