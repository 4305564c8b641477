package cn.fentelin.ufile.util;

import android.util.Log;

import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareFile;

import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Hands a ShareFile to the player as a media source through one stream opened at construction.
 */
public class MyDescriptor implements IMediaDataSource {
    private ShareFile shareFile;
    private InputStream inputStream;

    public MyDescriptor(ShareFile shareFile) {
        this.shareFile = shareFile;
        // If this stream is null, readAt always returns -1.
        inputStream = shareFile.getInputStream();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Reads sequentially from the stream; the position is not used
        if(inputStream!=null) {
            // Passes through the stream's own result, including -1 at end of stream.
            return inputStream.read(buffer, offset, size);
        }
        Log.e("MyDescriptor", "readAt: -1" );
        return -1;
    }

    @Override
    public long getSize() throws IOException {
        Log.e("MyDescriptor", "getSize: " + shareFile.getFileSize());
        return shareFile.getFileSize();
    }

    @Override
    public void close() throws IOException {
        Log.e("MyDescriptor", "close");
        // The stream is closed on a new thread, so close() returns before the stream is actually
        // closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
