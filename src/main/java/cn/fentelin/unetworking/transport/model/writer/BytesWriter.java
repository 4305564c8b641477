package cn.fentelin.unetworking.transport.model.writer;

import java.io.IOException;

/**
 * Destination side of a transfer. skippedBytes is how much of the file is already there, so the
 * reader starts at that offset.
 */
public abstract class BytesWriter {
    public long skippedBytes = 0L;

    public abstract void write(byte[] buffer, int offset, int length) throws IOException;

    public abstract void closeFileConnection();

    public abstract boolean isValid();
}
