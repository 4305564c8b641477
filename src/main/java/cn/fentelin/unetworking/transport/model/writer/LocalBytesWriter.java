/*
 * Wraps a plain OutputStream as a BytesWriter: write forwards each block unchanged,
 * closeFileConnection closes the stream and only logs a failed close, and isValid tells whether a
 * stream was ever set.
 */
package cn.fentelin.unetworking.transport.model.writer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a local file; outputStream stays null when the file could not be opened.
 */
public class LocalBytesWriter extends BytesWriter {
    /**
     * Set by whoever opens the destination; it must be non-null before write is called.
     */
    public OutputStream outputStream;

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        outputStream.write(buffer, offset, length);
    }

    @Override
    public void closeFileConnection() {
        // Closing a writer whose stream was never opened does nothing.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isValid() {
        return outputStream != null;
    }
}
