package cn.fentelin.unetworking.transport.model.reader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from an InputStream, which stays null when the source could not be opened.
 */
public class StreamReader extends BytesReader {
    public InputStream inputStream;

    @Override
    public int read(byte[] buffer) throws IOException {
        return inputStream.read(buffer);
    }

    @Override
    public void closeFileConnection() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isValid() {
        return inputStream != null;
    }
}
