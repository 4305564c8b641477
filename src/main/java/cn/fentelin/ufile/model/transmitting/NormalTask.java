/*
 * Builds new transfer tasks with zeroed progress and status 0. `create` takes the source server,
 * folder and file details from an `AbsFile`, and the destination from the given server and path.
 * `recreate` builds a task whose source is a file on the local host server at `localServerPath`.
 * In both, the live servers are attached, so `start` can run at once.
 */
package cn.fentelin.ufile.model.transmitting;

import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;

public class NormalTask extends MyAbsTask {
    private static final int MSG_FILE_SIZE = 10000;
    private static final String TAG = "NormalTask";

    protected NormalTask(String srcServerStr, String srcServerId, String desServerStr, String destServerId, String srcFolderNamePath, String srcFolderIdPath, String destFolderNamePath, String destFolderIdPath, String fileName, String fileId, long fileSize, boolean isDir, int direction) {
        super(srcServerStr, srcServerId, desServerStr, destServerId, srcFolderNamePath, srcFolderIdPath, destFolderNamePath, destFolderIdPath, fileName, fileId, fileSize, isDir, direction);
        // Status and progress start at 0, unlike `CompletedTask` (status 8, full sizes) or
        // `PausedTask` (status 7).
        pauseFlag = false;
        initialTime = 0;
        startTime = 0;
        finishTime = 0;
        duration = 0;
        totalTransmittedSize = 0;
        completedFilesSize = 0;
        status = 0;
        subFileToTransQueue = new ArrayDeque<>();
        pathMap = new HashMap<>();
    }

    /**
     * `srcFile` must have an attached server. That server is saved as a string and id, and is also
     * attached as the live source.
     */
    public static NormalTask create(AbsFile srcFile, AbsServer destServer, SmartPath path, int direction) {
        String srcServerStr = srcFile.getAttachedServer().saveToString();
        String srcServeId = srcFile.getAttachedServer().getServerIdentifier();
        String desServerStr = destServer.saveToString();
        String destServerId = destServer.getServerIdentifier();
        String srcFolderNamePath = srcFile.getFolder().namePath();
        String srcFolderIdPath = srcFile.getFolder().idPath();
        String destFolderNamePath = path.namePath();
        String destFolderIdPath = path.idPath();
        String fileName = srcFile.getFileName();
        String fileId = srcFile.getFileId();
        long fileSize = srcFile.getFileSize();
        boolean isDir = srcFile.isDirectory();
        NormalTask normalTask = new NormalTask(srcServerStr, srcServeId, desServerStr, destServerId, srcFolderNamePath, srcFolderIdPath, destFolderNamePath, destFolderIdPath, fileName, fileId, fileSize, isDir, direction);
        normalTask.setSrcServer(srcFile.getAttachedServer());
        normalTask.setDestServer(destServer);
        return normalTask;
    }

    /**
     * Example: `localServerPath` "/sdcard/a/b.txt" gives the folder "/sdcard/a" and the name
     * "b.txt". A path with no "/" makes `substring(0, -1)` throw
     * `StringIndexOutOfBoundsException`.
     */
    public static NormalTask recreate(String targetServerPath, String localServerPath, AbsFile srcFile, AbsServer targetServer, SmartPath path, int direction) {
        File file = new File(localServerPath);
        String fileFolderPath = localServerPath.substring(0, localServerPath.lastIndexOf("/"));
        String fileName = localServerPath.substring(localServerPath.lastIndexOf("/")+1);

        String desServerStr = targetServer.saveToString();
        String desServerId = targetServer.getServerIdentifier();
        String destFolderNamePath = targetServerPath;
        String destFolderIdPath = targetServerPath;
        // `File.length()` returns 0 when the file does not exist, so the task then records size 0.
        long fileSize = file.length();
        // From `srcFile` only the directory flag is used; its name, id and server are ignored
        // here.
        boolean isDir = srcFile.isDirectory();
        // LocalServer.SERVER_STR serves as both server string and id. The file name doubles as its
        // id, and the target path as both name and id path.
        NormalTask normalTask = new NormalTask(LocalServer.SERVER_STR, LocalServer.SERVER_STR, desServerStr, desServerId, fileFolderPath, fileFolderPath, destFolderNamePath, destFolderIdPath, fileName, fileName, fileSize, isDir, direction);
        // The source is always the `MyLocalHostServer` singleton, matching the
        // `LocalServer.SERVER_STR` strings passed above.
        normalTask.setSrcServer(MyLocalHostServer.getInstance());
        normalTask.setDestServer(targetServer);
        return normalTask;
    }

}
