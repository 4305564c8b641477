package cn.fentelin.ufile.util;

import android.util.Log;

import cn.fentelin.unetworking.transport.util.smbjwrapper.core.ShareFile;

import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Hands a ShareFile to the player as a media source through a stream opened at construction and
 * reopened when the player reads from a different position.
 */
public class SmbMediaDataSource implements IMediaDataSource {
    private ShareFile shareFile;
    private InputStream inputStream;
    private long streamPosition;

    public SmbMediaDataSource(ShareFile shareFile) {
        this.shareFile = shareFile;
        // If this stream is null, readAt returns -1 until another position is requested.
        inputStream = shareFile.getInputStream();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Reopens the stream and skips ahead when the requested position is not the current one
        if (position != streamPosition) {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = shareFile.getInputStream();
            streamPosition = 0;
            while (inputStream != null && streamPosition < position) {
                long skipped = inputStream.skip(position - streamPosition);
                if (skipped <= 0) {
                    break;
                }
                streamPosition += skipped;
            }
            if (streamPosition != position) {
                Log.e("SmbMediaDataSource", "readAt: -1" );
                return -1;
            }
        }
        if(inputStream!=null) {
            // Passes through the stream's own result, including -1 at end of stream.
            int read = inputStream.read(buffer, offset, size);
            if (read > 0) {
                streamPosition += read;
            }
            return read;
        }
        Log.e("SmbMediaDataSource", "readAt: -1" );
        return -1;
    }

    @Override
    public long getSize() throws IOException {
        Log.e("SmbMediaDataSource", "getSize: " + shareFile.getFileSize());
        return shareFile.getFileSize();
    }

    @Override
    public void close() throws IOException {
        Log.e("SmbMediaDataSource", "close");
        // The stream is closed on a new thread, so close() returns before the stream is actually
        // closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
