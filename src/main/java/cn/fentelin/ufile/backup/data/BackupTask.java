/*
 * An upload task that sends one AbsFile into a folder on a remote server, built on NormalTask. The
 * constructor hands the source and destination server strings, identifiers, folder paths and file
 * facts to the parent. It then zeroes the timers, sizes and status and gives the task an empty
 * subfile queue and path map. start() stamps initialTime, calls prepare() and stores the status
 * that srcServer.transmit returns.
 */
package cn.fentelin.ufile.backup.data;

import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayDeque;
import java.util.HashMap;

public class BackupTask extends NormalTask {

    public BackupTask(AbsFile file, AbsRemoteServer remoteServer, SmartPath remoteFolderPath) {
        super(
                file.getAttachedServer().saveToString(),
                file.getAttachedServer().getServerIdentifier(),
                remoteServer.saveToString(),
                remoteServer.getServerIdentifier(),
                file.getFolder().namePath(),
                file.getFolder().idPath(),
                remoteFolderPath.namePath(),
                remoteFolderPath.idPath(),
                file.getFileName(), file.getFileId(), file.getFileSize(), file.isDirectory(),
                0);
        pauseFlag = false;
        direction = 0;

        initialTime = 0;
        startTime = 0;
        finishTime = 0;
        duration = 0;
        totalTransmittedSize = 0;
        completedFilesSize = 0;

        status = 0;

        srcServer = file.getAttachedServer();
        destServer = remoteServer;

        subFileToTransQueue = new ArrayDeque<>();
        pathMap = new HashMap<>();
    }

    @Override
    public void start() {
        if(srcServer == null || destServer == null) {
            setStatus(105);
        }
        initialTime = System.currentTimeMillis();
        prepare();
        setStatus(srcServer.transmit(this, false));
    }

    @Override
    public boolean checkPauseFlag() {
        // The task counts as paused whenever NetworkUtil says transmitting is not allowed right
        // now, so pausing follows network state rather than pauseFlag.
        return !NetworkUtil.shouldAllowTransmit();
    }
}
