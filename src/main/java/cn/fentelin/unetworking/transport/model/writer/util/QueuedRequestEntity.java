/*
 * Streams a request body of known length from byte chunks that another thread hands over through a
 * queue. While writeRequest runs on the sending thread, a producer supplies chunks one at a time,
 * and each is written out until the declared length is reached.
 */
package cn.fentelin.unetworking.transport.model.writer.util;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.methods.RequestEntity;

public class QueuedRequestEntity implements RequestEntity {
    /**
     * The queue holds nothing itself, so a producer's put blocks until writeRequest takes that
     * chunk.
     */
    public final SynchronousQueue<byte[]> blockingQueue = new SynchronousQueue<>();
    private static final String TAG = "QueuedRequestEntity";
    private long bodyLength;

    public QueuedRequestEntity(long bodyLength) {
        this.bodyLength = bodyLength;
    }


    @Override
    public boolean isRepeatable() {
        // Chunks are consumed as they are written, so the body cannot be sent a second time.
        return false;
    }

    @Override
    public void writeRequest(OutputStream outputStream) throws IOException {
        long count = 0;
        // The loop stops once the count reaches or passes bodyLength, so a last chunk longer than
        // what remains is still written whole.
        while (count < bodyLength) {
            try {
                byte[] buffer = blockingQueue.poll(30 * 1000, TimeUnit.MILLISECONDS);
                // A null result means no chunk arrived within 30 seconds, and the write then
                // fails.
                if (null == buffer) {
                    throw new IOException("data not set");
                }
                outputStream.write(buffer, 0, buffer.length);
                count += buffer.length;
            } catch (InterruptedException e) {
                Log.i(TAG, "block take error");
                // Interruption is reported as an IOException, the only checked exception this
                // method declares.
                throw new IOException("blocking queue interrupted");
            }
        }
    }

    @Override
    public long getContentLength() {
        return bodyLength;
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }
}
