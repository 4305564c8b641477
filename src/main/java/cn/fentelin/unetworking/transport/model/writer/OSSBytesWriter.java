package cn.fentelin.unetworking.transport.model.writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Collects the bytes in a cache file and uploads it as the object when closed; the cache file is
 * deleted either way.
 */
public abstract class OSSBytesWriter extends LocalBytesWriter {
    private File mCacheFile;

    public OSSBytesWriter(File cacheFile) throws IOException {
        mCacheFile = cacheFile;
        outputStream = new FileOutputStream(cacheFile);
    }

    protected abstract void upload() throws IOException;

    @Override
    public void closeFileConnection() {
        super.closeFileConnection();
        try {
            upload();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mCacheFile.delete();
        }
    }
}
