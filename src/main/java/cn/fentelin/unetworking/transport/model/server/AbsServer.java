/*
 * Shared base for server back ends that implements existence checks, breadth-first traversal and
 * copying between any two servers, using the listing, folder-creation and stream operations that
 * subclasses supply. transmit sends a task to either single-file or folder copying. Both kinds of
 * copy open a connection object on each side and write to a name carrying the temp suffix. They
 * stream bytes through doTransmission in fixed-size chunks, then ask the destination to rename the
 * temp file to its real name. Folder copying keeps a map in the task from source folder paths to
 * destination folder paths, so each file's destination parent is found or created before its bytes
 * are sent. Entries left in the task's queue act as the resume point.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.FileUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

public abstract class AbsServer implements IServer {

    private static final String TAG = "AbsServer";

    /**
     * Appended to both the name and the id of the destination path while bytes are written; the
     * file gets its real name only after the copy returns 8.
     */
    public static final String TEMP_FILE_EXTENSION = ".ufile";

    private static final int RENAME_TRAIL_TIME = 5;
    /**
     * Number of rename attempts made after a successful copy before the result becomes 108.
     */
    public static final int MAX_RETRY_TIMES = 5;
    /**
     * Chunk size for each read and write in doTransmission: 16 * 1024 = 16384 bytes.
     */
    private static final int BUFFER_SIZE = 16 * 1024;


    /**
     * Set by subclasses such as CommonProtocolServer's constructor, and passed to loadFromString
     * whenever a task's destination server is rebuilt.
     */
    protected Context appContext;

    @Override
    public Pair<String, String> createFolder(SmartPath completePath, CreateFolderCallback callback) {
        // Works on a copy because removeLast changes the path in place. The last (name, id) pair
        // is split off and that name is created inside the remaining parent. Returns null without
        // creating anything when removeLast gives no element.
        completePath = completePath.copy();
        SmartPath smartPi = completePath;
        Pair<String, String> removed = smartPi.removeLast();
        if (removed != null) {
            return createFolder(smartPi, removed.first, callback);
        }

        return null;
    }

    /**
     * 父文件夹中是否有文件名相同的文件（忽略结尾部分比较）
     * @param parentPath: 父文件夹
     * @param fileName: 文件名
     * @return: 是否存在
     */
    @Override
    public boolean fileExistsAt(SmartPath parentPath, String fileName) {
        // Any listed name that FileUtil treats as equal once endings are ignored counts as a
        // match, so the loop stops at the first hit.
        String[] allFiles = listFileNames(parentPath, null);
        for (String name : allFiles) {
            if (FileUtil.fileNameEqualsIgnoreEnding(name, fileName)) {
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param targetPath: 文件所在的路径
     * @return: 是否存在
     */
    @Override
    public boolean fileExists(SmartPath targetPath) {
        // Depth 0 returns before removeLast is called. For deeper paths a match needs both the
        // name and the id of the last element to equal those of a listed child.
        if (targetPath.getDepth() == 0) {
            return true; // 这里是根目录，自然是存在的
        }

        // Copied first so the caller's path keeps its last element.
        targetPath = targetPath.copy();
        SmartPath smartPi = targetPath;
        Pair<String, String> removed = smartPi.removeLast();
        for (AbsFile afi : listFiles(smartPi, null)) {
            if (afi.getFileName().equals(removed.first) && afi.getFileId().equals(removed.second)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Breadth-first walk with a FIFO queue: directories are expanded by listing their children,
     * and only non-directories reach the callback, in level order. If parentFile is itself a file,
     * the callback gets just that file.
     */
    @Override
    public void traverseSubFiles(AbsFile parentFile, TraverseCallback callback) {
        Queue<AbsFile> filesToTraverse = new ArrayDeque<>();
        filesToTraverse.add(parentFile);
        while(!filesToTraverse.isEmpty()) {
            AbsFile afi = filesToTraverse.remove();
            if (afi.isDirectory()) {
                filesToTraverse.addAll(Arrays.asList(listFiles(afi, null)));
            } else if (callback != null) {
                callback.onTraversedAbsFile(afi);
            }
        }
    }

    @Override
    public Queue<AbsFile> traverseSubFiles(AbsFile parentFile) {
        // Same walk as the callback version, but the files are collected into a queue whose order
        // is the visit order; no directory appears in it.
        Log.e(TAG, "traverseSubFiles: " );
        Queue<AbsFile> filesToTraverse = new ArrayDeque<>();
        filesToTraverse.add(parentFile);
        Queue<AbsFile> files = new ArrayDeque<>();
        while(!filesToTraverse.isEmpty()) {
            AbsFile afi = filesToTraverse.remove();
            if (afi.isDirectory()) {
                filesToTraverse.addAll(Arrays.asList(listFiles(afi, null)));
            } else {
                files.add(afi);
            }
        }

        return files;
    }

    @Override
    public final Queue<AbsFile> traverseSubFilesAndFolders(AbsFile parentFile) {
        Queue<AbsFile> filesToTraverse = new ArrayDeque<>();
        filesToTraverse.add(parentFile);
        Queue<AbsFile> files = new ArrayDeque<>();
        while(!filesToTraverse.isEmpty()) {
            AbsFile afi = filesToTraverse.remove();
            files.add(afi);
            if (afi.isDirectory()) {
                filesToTraverse.addAll(Arrays.asList(listFiles(afi, null)));
            }
        }

        return files;
    }


    /**
     * Starts from the folder's children rather than the folder itself, so the result holds every
     * descendant, files and directories, in breadth-first order but not the root. transmitFolder
     * depends on this order, because each directory is dequeued and created before its contents.
     */
    private Queue<AbsFile> traverseFolder(SmartPath smartPath) throws IOException {
        AbsFile[] files = listFiles(smartPath, null);
        Queue<AbsFile> filesToTraverse = new ArrayDeque<>();
        filesToTraverse.addAll(Arrays.asList(files));
        Queue<AbsFile> traversedFiles = new ArrayDeque<>();
        while (!filesToTraverse.isEmpty()) {
            AbsFile afi = filesToTraverse.remove();
            traversedFiles.add(afi);
            if (afi.isDirectory()) {
                filesToTraverse.addAll(Arrays.asList(listFiles(afi, null)));
            }
        }

        return traversedFiles;
    }

    public static AbsServer loadFromString(Context context, String str) {
        // Only the exact LocalServer.SERVER_STR maps to a local server; any other string goes to
        // AbsRemoteServer.loadFromString, and the transmit methods return 199 when the result is
        // null.
        if (str.equals(LocalServer.SERVER_STR)) {
            return new LocalServer(context);
        } else {
            return AbsRemoteServer.loadFromString(context, str);
        }
    }

    /**
     *
     * @param task
     * @param getBreakPoint: 是否读取断点
     * @return
     */
    @Override
    public int transmit(AbsTask task,
                        boolean getBreakPoint) {
        // getBreakPoint is passed on as clearTransmitFlag, where true means resume from saved
        // state. After the copy returns, the listener receives the task's status rather than the
        // returned code, and it is called after a pause or a failure as well.
        int result;
        if (task.isDir()) {
            result = transmitFolder(task, getBreakPoint);
        } else {
            result = transmitFile(task, getBreakPoint);
        }

        if (task.getProgressListener() != null) {
            task.getProgressListener().onFinished(task.getStatus());

        } else {
            Log.i(TAG, "no progress listener");
        }

        return result;
    }

    /**
     * 传输文件
     */
    protected final int transmitFile(AbsTask task, Boolean clearTransmitFlag) {
        // Source path is the task's source folder plus (name, id); the destination path is the
        // destination folder plus the name used as both name and id. The work is done by the
        // static transmitFile, with a listener that feeds task progress.
        String fileName = task.getFileName();
        String fileId = task.getFileId();
        SmartPath srcFullPath = task.getSrcFolder().appendBy(fileName, fileId, false);
        AbsServer destServer = AbsServer.loadFromString(appContext, task.getDestServerStr());
        if (destServer == null) {
            return 199;
        }
        SmartPath desFullPath = task.getDesFolder().appendBy(fileName, fileName, false);

        int ret = transmitFile(this, srcFullPath, destServer, desFullPath, task.getFileSize(),
                clearTransmitFlag, new SingleFileTransmissionListener(task));
        return ret;

    }

    /**
     * 传输文件夹
     * @return： 8完成，7暂停，199目标服务器无效，100源文件夹不存在，101目标位置不存在，
     *          104无法生成文件夹，103无法遍历源文件夹，106有文件传输失败
     */
    protected final int transmitFolder(AbsTask task, Boolean clearTransmitFlag) {
        // On a fresh run the saved queue is emptied and rebuilt from a new traversal below; on a
        // resumed run its remaining entries are the files still to send.
        if (!clearTransmitFlag) {
            task.getSubFileToTransQueue().clear();
        }

        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        // The task's file name is the source folder's name and also the name given to the folder
        // at the destination.
        String desFoldername = task.getFileName();
        AbsServer destServer = AbsServer.loadFromString(appContext, task.getDestServerStr());
        if (destServer == null) {
            return 199;
        }

        // The source check uses the name-only, ending-insensitive lookup, while the destination
        // check needs an exact path match.
        if (!fileExistsAt(srcFolder, desFoldername)) {
            return 100;
        }
        if (!destServer.fileExists(desFolder)) {
            return 101;
        }
        // Reuses a destination folder of that name or creates one; its id is needed to build every
        // deeper destination path.
        String folderId = destServer.findFolderIdOrCreate(task.getDesFolder(), task.getFileName());
        if (TextUtils.isEmpty(folderId)) {
            return 104;
        }

        // Seeds the path map with the top folder pair; every deeper destination folder is derived
        // from an entry already in the map.
        task.getPathMap().put(srcFolder.appendBy(desFoldername, task.getFileId(), false),
                desFolder.appendBy(desFoldername, folderId, false));

        // 获取所有子文件，初始化断点组
        if (!clearTransmitFlag) {
            try {
                task.calculateSize();
                Queue<AbsFile> fileToTransmit =
                        traverseFolder(srcFolder.appendBy(desFoldername, task.getFileId(), false));
                task.getSubFileToTransQueue().addAll(fileToTransmit);
            } catch (IOException e) {
                return 103;
            }

            // Only files count toward the size and directories add 0. Example: files of 10 and 20
            // bytes plus one subfolder give 30.
            long totalSize = 0;
            for (AbsFile afi : task.getSubFileToTransQueue()) {
                totalSize += afi.isFile() ? afi.getFileSize() : 0;
            }
            task.setSize(totalSize);

            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        } else {
            // A resumed run restarts the transmitted count from the bytes of files already
            // completed.
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }

        // One connection object per side serves the whole loop and is closed after it ends,
        // whether by pause or by an empty queue.
        Object srcConnection = prepareForTransmitting();
        Object desConnection = destServer.prepareForReceiving();
        Queue<AbsFile> transmitFailedList = new ArrayDeque<>();
        while (!task.getSubFileToTransQueue().isEmpty()) {
            // The head is only peeked and is removed at the end of the iteration, so a pause here
            // leaves it queued for the next resume.
            if (task.checkPauseFlag()) {
                break;
            }

            AbsFile fileToTransmit = task.getSubFileToTransQueue().element();
            SmartPath originalSmartPi = fileToTransmit.getFolder();
            String currentFileName = fileToTransmit.getFileName();
            boolean isSuccess = false;
            SmartPath desSmartPath = task.getPathMap().get(originalSmartPi);
            // 检查表中是否已经存在父文件夹路径
            if (desSmartPath == null) {
                // The parent is not mapped yet, so the loop walks up collecting names until an
                // ancestor with a known destination turns up. It rebuilds the path below that
                // ancestor, then finds or creates the parent itself. Example: parent a/b/c with
                // only a mapped gives dirNames [b], so c is looked up under mapped-a/b.
                if (originalSmartPi.getDepth() > 0) {
                    SmartPath smartPath = originalSmartPi.copy();
                    Pair<String, String> removed = smartPath.removeLast();
                    Log.e(TAG, "transmitFolder2: " + smartPath.namePath());
                    SmartPath firstPreciseDesSmartPath = task.getPathMap().get(smartPath);
                    SmartPath curSmartPath = new SmartPath();
                    List<String> dirNames = new ArrayList<>();
                    while (firstPreciseDesSmartPath == null && smartPath.getDepth() > 0) {
                        dirNames.add(smartPath.removeLast().first);
                        firstPreciseDesSmartPath = task.getPathMap().get(smartPath);
                    }

                    if (firstPreciseDesSmartPath != null) {
                        Collections.reverse(dirNames);
                        curSmartPath.appendSelf(firstPreciseDesSmartPath);
                        for (String name : dirNames) {
                            // NOTE: 需要保证文件名跟文件夹名都不会重复。
                            curSmartPath.appendSelf(name, name, false);
                        }
                        Log.e(TAG, "transmitFolder3: " + curSmartPath.namePath());
                        String newFolderId = destServer.findFolderIdOrCreate(curSmartPath, removed.first);
                        // On success the parent gets the rebuilt path plus (c, new id), so later
                        // siblings find it in the map directly. If no ancestor is mapped,
                        // desSmartPath stays null and the entry fails.
                        if (!TextUtils.isEmpty(newFolderId)) {
                            task.getPathMap().put(originalSmartPi,
                                    curSmartPath.appendSelf(removed.first, newFolderId, false));
                            desSmartPath = task.getPathMap().get(originalSmartPi);
                        }
                    }
                }
            }

            if (desSmartPath != null) {
                // A directory is created or reused under its mapped parent and its own mapping is
                // recorded, so its children, which come later in the breadth-first queue, resolve
                // their parent directly.
                if (fileToTransmit.isDirectory()) {
                    String newFolderId = destServer.findFolderIdOrCreate(desSmartPath, currentFileName);
                    if (!TextUtils.isEmpty(newFolderId)) {
                        SmartPath smartPath = desSmartPath.copy();
                        smartPath.appendSelf(currentFileName, newFolderId, false);
                        task.getPathMap().put(fileToTransmit.getFullPath(), smartPath);
                        isSuccess = true;
                    }
                } else {
                    try {
                        SmartPath currentDesSmartPi = desSmartPath.appendBy(currentFileName, currentFileName, false);

                        SmartPath originalSmartPath = fileToTransmit.getFullPath();
                        Log.i(TAG, "src:" + originalSmartPath.namePath() + " dest:" + currentDesSmartPi.namePath());

                        // 先写入带.ufile后缀的临时文件，传输完成后再改回原名
                        currentDesSmartPi = currentDesSmartPi.copy();
                        SmartPath smartPath = currentDesSmartPi;
                        Pair<String, String> removed = smartPath.removeLast();
                        smartPath.appendSelf(removed.first + TEMP_FILE_EXTENSION,
                                removed.second + TEMP_FILE_EXTENSION, false);
                        int ret = 8;
                        BytesWriter writer =
                                destServer.openFileOutputStream(smartPath,
                                        fileToTransmit.getFileSize(), clearTransmitFlag, desConnection);
                        if (writer != null) {
                            // The source is opened at the writer's skippedBytes offset, so only
                            // the bytes the destination reports as missing are read.
                            BytesReader reader = openFileInputStream(originalSmartPath, writer.skippedBytes, srcConnection);
                            ret = doTransmission(reader, writer,
                                    new FolderTransmissionListener(task));
                            if (ret == 8) {
                                // The rename is tried up to MAX_RETRY_TIMES times. The first
                                // success restores 8 and stops the loop; if every attempt fails,
                                // the result stays 108.
                                for (int i = 0; i < MAX_RETRY_TIMES; i ++) {
                                    if (destServer.replaceFileWithNewNameAtTaskEnd(smartPath, removed.first)) {
                                        ret = 8;
                                        break;
                                    }

                                    ret = 108;
                                }
                            }
                        } else {
                            throw new IOException("cannot open output stream");
                        }

                        // Any result other than 8, including 7 from a pause inside doTransmission,
                        // marks the entry failed; an IOException leaves isSuccess false in the
                        // same way.
                        isSuccess = ret == 8;
                    } catch (IOException e) {
                    }
                }
            }

            // Both branches take the entry out of the working queue, and failures are kept aside,
            // so each entry is tried at most once per call. Only files add their size to the
            // folder total.
            if (isSuccess) {
                task.getSubFileToTransQueue().remove(fileToTransmit);
                task.addFolderTransmittedSizeBy(fileToTransmit.isFile() ? fileToTransmit.getFileSize() : 0);
            } else {
                task.getSubFileToTransQueue().remove(fileToTransmit);
                transmitFailedList.add(fileToTransmit);
            }
        }


        closeConnection(srcConnection);
        destServer.closeConnection(desConnection);

        // On pause the failed entries join whatever is still queued, so the next resumed call
        // retries them. Without a pause the queue is replaced by the failures alone, and any
        // failure makes the result 106.
        if (task.checkPauseFlag()) {
            // 保存断点信息
            task.getSubFileToTransQueue().addAll(transmitFailedList);
            return 7;
        } else {
            if (transmitFailedList.isEmpty()) {
                return 8;
            } else {
                task.getSubFileToTransQueue().clear();
                task.getSubFileToTransQueue().addAll(transmitFailedList);
                return 106;
            }
        }

    }

    /**
     * 查找文件夹，不存在时创建
     * @return: folderId
     */
    private String findFolderIdOrCreate(SmartPath containingFolder, String folderName) {
        // A lookup error, or no match, leads to a creation attempt. The result is the id half of
        // the pair returned by createFolder, or null when creation fails.
        FileExistsResult fileExistsResult = fileExistsAt(containingFolder, folderName, null);
        if (!fileExistsResult.errorOccurs && fileExistsResult.targetFile != null) {
            return fileExistsResult.targetFile.getFileId();
        }

        Pair<String, String> newFolderPath = createFolder(containingFolder, folderName, null);
        if (newFolderPath != null) {
            return newFolderPath.second;
        } else {
            return null;
        }
    }

    /**
     * Copies one file between any two servers and returns 8 on success. It returns 7 if the
     * listener asks to pause and 108 when every rename fails. It returns 199 if the reader is
     * null, and 103 for any IOException, including an output stream that cannot be opened. Both
     * connections are closed in finally.
     */
    public static final int transmitFile(AbsServer srcServer, SmartPath srcPath,
                                         AbsServer destServer, SmartPath destPath,
                                         long size, boolean clearTransmitFlag,
                                         TransmissionListener listener) {
        int ret = 8;

        Object srcConnection = null;
        Object desConnection = null;
        try {
            srcConnection = srcServer.prepareForTransmitting();
            desConnection = destServer.prepareForReceiving();
            // cachePath and smartPi are the same copied object, so editing it leaves the caller's
            // destPath unchanged.
            SmartPath cachePath = destPath.copy();
            SmartPath smartPi = cachePath;
            Pair<String, String> removed = smartPi.removeLast();
            smartPi.appendSelf(removed.first + TEMP_FILE_EXTENSION, removed.second + TEMP_FILE_EXTENSION, false);

            BytesWriter writer =
                    destServer.openFileOutputStream(cachePath, size, clearTransmitFlag,
                            desConnection);
            if (writer != null) {
                BytesReader reader = srcServer.openFileInputStream(srcPath, writer.skippedBytes, srcConnection);
                ret = doTransmission(reader, writer, listener);
                if (ret == 8) {
                    for (int i = 0; i < MAX_RETRY_TIMES; i ++) {
                        Log.e(TAG, "transmitFile: " + cachePath.namePath() +"||" + removed.first);
                        if (destServer.replaceFileWithNewNameAtTaskEnd(cachePath, removed.first)) {
                            ret = 8;
                            break;
                        }

                        ret = 108;
                    }
                }
            } else {
                throw new IOException("cannot open output stream");
            }
        } catch (IOException e) {
            Log.e(TAG, "transmit File IOException: " + e.getMessage());
            // TODO: error type
            ret = 103;

        } finally {
            srcServer.closeConnection(srcConnection);
            destServer.closeConnection(desConnection);
        }

        return ret;
    }

    /**
     * Pumps bytes from reader to writer and reports offsets: onTransmit gets the offset before
     * each chunk and the chunk's length. Example: skippedBytes 100 and reads of 16384 then 50 give
     * onBegin(100), onTransmit(100,16384), onTransmit(16484,50), onFinish(16534). Both streams are
     * closed on every path after the null check.
     */
    private static int doTransmission(BytesReader reader, BytesWriter writer, TransmissionListener
            listener) throws IOException {
        int ret = 8;
        if (reader == null || writer == null) {
            ret = 199;
            if (reader != null) {
                reader.closeFileConnection();
            }
            if (writer != null) {
                writer.closeFileConnection();
            }

            return ret;
        }

        try {
            long skippedBytes = writer.skippedBytes;
            if (listener != null) {
                listener.onBegin(skippedBytes);
            }

            // Invalid streams become IOException, which the callers turn into a failed entry or
            // the code 103.
            if (!reader.isValid()) {
                throw new IOException("input error");
            }
            if (!writer.isValid()) {
                throw new IOException("output error");
            }

            int numRead;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((numRead = reader.read(buffer)) != -1) {
                if (listener != null) {
                    // The pause check runs after a chunk is read but before it is written, so that
                    // chunk is not written and onFinish is not called.
                    if (listener.onShouldPause()) {
                        return 7;
                    }
                }
                writer.write(buffer, 0, numRead);
                if (listener != null) {
                    listener.onTransmit(skippedBytes, numRead);
                }
                skippedBytes += numRead;
            }
            if (listener != null) {
                listener.onFinish(skippedBytes);
            }
        } finally {
            if (reader != null) {
                reader.closeFileConnection();
            }
            if (writer != null) {
                writer.closeFileConnection();
            }
        }

        return ret;
    }

    @Override
    public int traverseSubFiles(SmartPath containingFolder,
                                AbsFileFilter fileFilter, BreakPoint currentBreakPoint, TraverseCallback callback) {
        return 0;
    }

    @Override
    public Object prepareForReceiving() {
        return new Object();
    }

    @Override
    public Object prepareForTransmitting() {
        return new Object();
    }

    /**
     * On begin, the task's transmitted size is set to the bytes already present, so progress
     * resumes from there, and each chunk then adds its length. onFinish, reached only at end of
     * stream, sets status 102 when the final total differs from the file size.
     */
    private class SingleFileTransmissionListener implements TransmissionListener {
        private AbsTask task;

        SingleFileTransmissionListener(AbsTask task) {
            this.task = task;
        }

        @Override
        public void onBegin(long skippedBytes) {
            task.setTotalTransmittedSize(skippedBytes);
            task.startDataTransfer();
        }

        @Override
        public void onTransmit(long skippedBytes, long numRead) {
            task.addTransmittedSizeBy(numRead);
        }

        @Override
        public boolean onShouldPause() {
            return task.checkPauseFlag();
        }

        @Override
        public void onFinish(long skippedBytes) {
            if (task.getFileSize() != task.getTotalTransmittedSize()) {
                task.setStatus(102);
            }
        }
    }

    /**
     * Leaves the task's transmitted total as transmitFolder set it, so chunk lengths build up
     * across every file of the folder; onFinish does nothing.
     */
    private class FolderTransmissionListener implements TransmissionListener {

        private AbsTask task;

        FolderTransmissionListener(AbsTask task) {
            this.task = task;
        }

        @Override
        public void onBegin(long skippedBytes) {
            task.startDataTransfer();
        }

        @Override
        public void onTransmit(long skippedBytes, long numRead) {
            task.addTransmittedSizeBy(numRead);
        }

        @Override
        public boolean onShouldPause() {
            return task.checkPauseFlag();
        }

        @Override
        public void onFinish(long skippedBytes) {

        }
    }

}
