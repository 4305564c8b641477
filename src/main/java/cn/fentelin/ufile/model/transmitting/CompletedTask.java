/*
 * Records a transfer that has already finished. The full `create` builds a task whose transmitted
 * and completed sizes both equal the file size. It gives that task status 8, no servers, an empty
 * sub-file queue and an empty path map. The copy `create` wraps another task through the
 * `MyAbsTask` copy constructor. `reset` clears progress and status back to 0.
 */
package cn.fentelin.ufile.model.transmitting;

import java.util.ArrayDeque;
import java.util.HashMap;

public class CompletedTask extends MyAbsTask{

    protected CompletedTask(String srcServerStr, String srcServerId, String desServerStr, String destServerId, String srcFolderNamePath, String srcFolderIdPath, String destinationFolderNamePath, String destinationFolderIdPath, String fileName, String fileId, long fileSize, long finishedTime, boolean isDir, int direction) {
        super(srcServerStr, srcServerId, desServerStr, destServerId, srcFolderNamePath, srcFolderIdPath, destinationFolderNamePath,
                destinationFolderIdPath, fileName, fileId, fileSize, isDir, direction);
        // The parent constructor takes no finish time, so it is stored here. `create` then writes
        // the same value again.
        finishTime = finishedTime;
    }

    protected CompletedTask(MyAbsTask task) {
        super(task);
    }

    public static CompletedTask create(String srcServerStr, String srcServerId, String desServerStr, String destServerId, String srcFolderNamePath, String srcFolderIdPath, String destFolderNamePath, String destFolderIdPath, String fileName, String fileId, long fileSize, long finishTime, boolean isDir, int direction) {
        CompletedTask task = new CompletedTask(srcServerStr, srcServerId, desServerStr, destServerId, srcFolderNamePath, srcFolderIdPath, destFolderNamePath, destFolderIdPath, fileName, fileId, fileSize, finishTime, isDir, direction);
        task.pauseFlag = false;
        task.direction = direction;
        task.initialTime = 0;
        task.startTime = 0;
        task.finishTime = finishTime;
        task.duration = 0;
        task.totalTransmittedSize = fileSize;
        task.completedFilesSize = fileSize;
        // 8 is one of the three status codes at which `dotransmit` stops retrying.
        task.status = 8;
        // With both servers null, an inherited `start` sets status 105 and returns until
        // `setSrcServer` and `setDestServer` are called.
        task.srcServer = null;
        task.destServer = null;
        task.subFileToTransQueue = new ArrayDeque<>();
        task.pathMap = new HashMap<>();
        return task;
    }

    /**
     * The copy constructor copies identity, folders, direction and servers only. Progress fields,
     * status and finish time are not taken from `task`.
     */
    public static CompletedTask create(MyAbsTask task) {
        return new CompletedTask(task);
    }

    @Override
    public void reset() {
        pauseFlag = false;
        initialTime = 0;
        startTime = 0;
        finishTime = 0;
        duration = 0;
        totalTransmittedSize = 0;
        completedFilesSize = 0;
        status = 0;
    }
}
