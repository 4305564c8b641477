/*
 * Streams a task's local source file as an upload body and feeds the byte count of each
 * transferred chunk back into the task.
 */
package cn.fentelin.unetworking.transport.model.entity.webdav;

import cn.fentelin.unetworking.transport.transmit.AbsTask;

import com.brivivel.android.lib.common.network.OnDatatransferProgressListener;
import com.brivivel.android.lib.common.network.ProgressiveFileRequestEntity;

import java.io.File;
import java.util.Collections;

/**
 * The PUT body of a task's local file; every chunk sent is added to the task's transmitted size.
 */
public class TransmitTaskRequestEntity extends ProgressiveFileRequestEntity {

    public TransmitTaskRequestEntity(final AbsTask task, String contentType) {
        // The file is the source folder's name path plus the file name, e.g. folder "/a/b" and
        // name "c.txt" give "/a/b/c.txt". Only progressRate is used; the running totals and the
        // name are ignored.
        super(new File(task.getSrcFolder().appendPath(task.getFileName())), contentType,
                Collections.<OnDatatransferProgressListener>singleton(new OnDatatransferProgressListener() {
                    @Override
                    public void onTransferProgress(long progressRate, long totalTransferredSoFar,
                                                   long totalToTransfer, String fileName) {
                        task.addTransmittedSizeBy(progressRate);
                    }
                }));
    }
}
