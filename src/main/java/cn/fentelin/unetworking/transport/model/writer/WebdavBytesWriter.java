/*
 * Streams upload bytes to an HTTP PUT whose request entity takes chunks from a queue while the
 * sending side runs the request. Each write copies the slice, hands it to the entity's queue and
 * adds it to the count. Once the count reaches the entity's content length, or the sender has
 * reported completion, write blocks until uploadFinished is set and throws if uploadSucceeded is
 * false. closeFileConnection drains the response body through the client before releasing the
 * method's connection.
 */
package cn.fentelin.unetworking.transport.model.writer;

import cn.fentelin.unetworking.transport.model.writer.util.QueuedRequestEntity;

import com.brivivel.android.lib.common.OwnCloudClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.methods.PutMethod;

/**
 * Feeds an HTTP PUT body by handing chunks to the entity's queue. The sending side sets
 * uploadFinished and uploadSucceeded, which is why they are volatile.
 */
public class WebdavBytesWriter extends BytesWriter
{
    private static final String TAG = "WebdavBytesWriter";
    public volatile boolean uploadFinished=false;
    public long transmittedBytes=0L;
    public OwnCloudClient client;
    public PutMethod method;
    public QueuedRequestEntity entity;
    public final SynchronousQueue<Boolean> blockingQueue=new SynchronousQueue<>();
    private long finishPollMillis=5000L;
    public volatile boolean uploadSucceeded =false;

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // copyOfRange gives the queue its own array, so the caller reusing b after write returns
        // cannot alter a queued chunk. Its end index is off+len.
        offerChunk(Arrays.copyOfRange(b,off,len+off));
        // offerChunk restores the interrupt flag and returns when interrupted, so this check turns
        // that into an InterruptedIOException before the byte count moves.
        if(Thread.currentThread().isInterrupted())
        {
            throw new InterruptedIOException("write interrupted");
        }
        transmittedBytes+=len;
        // With a content length of 1000 and writes of 400, 400 and 200, the third write brings
        // transmittedBytes to 1000 and then waits for the upload result.
        if(transmittedBytes>=entity.getContentLength()||uploadFinished)
        {
            awaitUploadResult();
        }
    }

    public boolean allBytesWritten() {
        return transmittedBytes>=entity.getContentLength();
    }

    /**
     * Polls every 5 seconds. Returns only after uploadFinished is set, and throws if the upload
     * did not succeed.
     */
    private void awaitUploadResult() throws IOException {
        while(!uploadFinished)
        {
            try {
                Thread.sleep(finishPollMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("upload wait interrupted");
            }
        }
        if(!uploadSucceeded)
        {
            throw new IOException("upload failed");
        }
    }

    private void offerChunk(byte[] b) {
        Boolean offered=false;
        // Retries 60-second offers until the entity's queue accepts the chunk. If the upload
        // finishes first, the loop ends and the chunk is not delivered.
        while(offered==false&&(!uploadFinished)) {
            try {
                offered = entity.blockingQueue.offer(b, 60000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public boolean isValid() {
        // All three fields must be set before the response can be drained in closeFileConnection.
        return client!=null && method!=null && entity!=null;
    }

    @Override
    public void closeFileConnection() {
        if(isValid())
        {
            try
            {
                // The response body is read to its end here, before the connection is released
                // below.
                client.exhaustResponse(this.method.getResponseBodyAsStream());
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        // Release runs whenever a method exists, even if client or entity is missing and the drain
        // was skipped.
        if(method!=null)method.releaseConnection();
    }
}
