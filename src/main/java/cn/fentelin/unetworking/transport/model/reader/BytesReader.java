package cn.fentelin.unetworking.transport.model.reader;

import java.io.IOException;

/**
 * Source side of a transfer, opened by a server's openFileInputStream.
 */
public abstract class BytesReader {
    /**
     * @return the number of bytes read, or -1 at the end of the data
     */
    public abstract int read(byte[] buffer) throws IOException;

    public abstract void closeFileConnection();

    public abstract boolean isValid();
}
